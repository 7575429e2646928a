/*
 * Binds camera rows from a cursor into list rows in one of two layouts chosen by layout ID: a text
 * row for camera_item, or a radio button row for any other layout. The description and _id column
 * indexes are read once from the constructor's cursor and handed to every row holder, which reuses
 * them for each row it binds. Tapping a radio button stores that camera's ID as the selected
 * camera, rebinds the list so each button is rechecked against the stored selection, then tells
 * the optional callback.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.DBModels.Settings;

public class CameraAdapter extends CursorAdapter implements
        View.OnClickListener {
		public INotifyEvent callback = null;
		private int layoutID;
		private LayoutInflater inflater;
		private int descIndex;
		private int idIndex;

		/**
		 * The context must be an Activity because of the cast below, and the cursor must be
		 * non-null since its column indexes are read here.
		 */
		public CameraAdapter(Context context, Cursor cursor, int flags, int layoutID) {
				super(context, cursor, flags);

				//Get the inflater from activity so the correct theme is used
				inflater = ((Activity) context).getLayoutInflater();

				this.layoutID = layoutID;
				descIndex = cursor.getColumnIndex("description");
				idIndex = cursor.getColumnIndex("_id");

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = inflater.inflate(layoutID, parent, false);
				RowHolder holder = new RowHolder(view, layoutID, descIndex, idIndex);
				view.setTag(holder);

				return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
				RowHolder holder = (RowHolder) view.getTag();
				holder.populateRow(cursor, this);

		}

		private static class RowHolder {

				TextView tvCameraDesc;
				RadioButton rbCamera;
				Context context;
				int layoutID;
				int descIndex;
				int idIndex;

				public RowHolder(View view, int layoutID, int descIndex, int idIndex) {
						this.layoutID = layoutID;
						this.descIndex = descIndex;
						this.idIndex = idIndex;

						context = view.getContext();
						if (layoutID == R.layout.camera_item)
								tvCameraDesc = (TextView) view.findViewById(R.id.tvCameraDesc);
						else
						{
								rbCamera = (RadioButton) view.findViewById(R.id.rbCamera);
						}
				}

				public void populateRow(Cursor cursor, CameraAdapter adapter) {
						if (layoutID == R.layout.camera_item) {
								// A row with description "Barn" and _id 3 shows "Barn - 3".
								tvCameraDesc.setText(cursor.getString(descIndex) + " - " + String.valueOf(cursor.getInt(idIndex)));
						}
						else {
								rbCamera.setText(cursor.getString(descIndex) + " - " + String.valueOf(cursor.getInt(idIndex)));
								// Checked only when this row's _id equals the stored selection;
								// the tag keeps the ID for onClick.
								boolean selected = Settings.getSelectedCameraID() == cursor.getInt(idIndex);

								rbCamera.setChecked(selected);
								rbCamera.setTag(cursor.getInt(idIndex));
								rbCamera.setOnClickListener(adapter);
						}
				}
		}

		@Override
		public void onClick(View view) {
				// Only radio buttons get this listener, and populateRow set their tag to an
				// Integer camera ID.
				int selectedCameraID = (Integer) view.getTag();
				Settings.setSelectedCameraID(selectedCameraID);

				// Rebinding the rows unchecks the previously selected button, since each button's
				// state comes from the stored selection.
				notifyDataSetInvalidated();
				if (callback != null)
						callback.onNotify(selectedCameraID);

		}
}

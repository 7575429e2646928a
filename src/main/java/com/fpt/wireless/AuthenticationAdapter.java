/*
 * Binds rows of an access-code cursor to authentication_item views and remembers one chosen row by
 * its _id. bindView reads the acct_id, access_code and status columns and turns status into Valid,
 * Invalid or Pending text, with Invalid in its own colour. It also paints the background of the
 * row whose _id matches selectedID. selectRow stores a new _id and redraws the list, which clears
 * the old highlight and shows the new one.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fpt.wireless.DBModels.AccessCodes;

// Shows a row per access code: account ID, access code and status; the chosen row is highlighted
public class AuthenticationAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * -1 starts with no row highlighted, as long as no row has that _id; a row is tracked by _id
     * rather than by position.
     */
    private long selectedID = -1;

    public AuthenticationAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.authentication_item, parent, false);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
        ((TextView) row.findViewById(R.id.tvAcctID)).setText(cursor.getString(cursor.getColumnIndex("acct_id")));
        ((TextView) row.findViewById(R.id.tvAccessCode)).setText(cursor.getString(cursor.getColumnIndex("access_code")));

        // Any status that is neither valid nor invalid, including unknown codes, shows as Pending.
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        if (status == AccessCodes.STATUS_VALID) {
            tvStatus.setText("Valid");
        } else if (status == AccessCodes.STATUS_INVALID) {
            tvStatus.setText("Invalid");
        } else {
            tvStatus.setText("Pending");
        }
        tvStatus.setTextColor(context.getResources().getColor(status == AccessCodes.STATUS_INVALID ? R.color.InvalidItem : R.color.Black));
        boolean selected = cursor.getLong(cursor.getColumnIndex("_id")) == selectedID;
        // Every row's background is set, highlighted or transparent, because a recycled view may
        // still carry the colour of the row it showed before.
        row.setBackgroundColor(selected ? context.getResources().getColor(R.color.PhotoSelect) : Color.TRANSPARENT);
    }

    public void selectRow(View row, Cursor cursor) {
        // The cursor must already be positioned on the chosen row.
        selectedID = cursor.getLong(cursor.getColumnIndex("_id"));
        notifyDataSetChanged();
    }
}

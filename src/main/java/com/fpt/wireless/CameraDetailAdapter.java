/*
 * Binds each camera cursor row to a list item with description, model and ID, voltage, battery and
 * signal icons and up to five recent photo thumbnails, and turns taps on those views into action
 * codes sent to an onActionClickListener. Each clickable view carries its camera ID as its tag.
 * The popup button records its camera in selectedCameraID and builds a menu from a resource plus
 * one item per offered SMS-command feature. It keeps the feature cursor open in features until an
 * item is chosen or the menu closes, since onMenuItemClick reads feature values back from it by
 * position.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.BackgroundImageLoader;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.CameraFeatures;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Photos;

public class CameraDetailAdapter  extends CursorAdapter
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    /**
     * Action codes passed to onActionClicked; onClick and onMenuItemClick treat 0 as "no action",
     * so none of these codes may be 0.
     */
    public final static int ACTION_VIEW_PHOTO = 1;
    public final static int ACTION_STATUS_RPT = 2;
    public final static int ACTION_SETTINGS = 3;
    public final static int ACTION_TAKE_PHOTO = 4;
    public final static int ACTION_DOWNLOAD_PHOTOS = 5;
    public final static int ACTION_MARK_AS_VIEWED = 6;

    /**
     * Sent for menu items built from camera features, together with that feature's description,
     * SMS value and API action.
     */
    public final static int ACTION_CAMERA_FEATURE = 100;


    /**
     * Feature cursor behind the open popup's extra items; item IDs map back to its row positions,
     * so it has to stay open while the popup is showing.
     */
    private Cursor features;
    /**
     * Stored when the popup opens, because menu item callbacks receive no view whose tag could
     * name the camera.
     */
    private int selectedCameraID;

    private Context ctx;
    private LayoutInflater inflater;
    private onActionClickListener acl;
    private int layoutID;

    /**
     * Column positions looked up once from the constructor's cursor and reused for every row, so
     * any cursor swapped in later needs the same column layout; a missing column gives -1.
     */
    public int descIndex;
    public int idIndex;

    public CameraDetailAdapter(Context context, Cursor c, onActionClickListener oacl, int layout) {
        super(context, c, 0);
        ctx = context;
        acl = oacl;
        // The context has to be an Activity, or this cast throws.
        inflater = ((Activity)context).getLayoutInflater();
        layoutID = layout;

        descIndex = c.getColumnIndex("description");
        idIndex = c.getColumnIndex("_id");
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // attachToRoot is false because the list adds the returned row to parent itself.
        View mLoadItemView = inflater.inflate(layoutID, parent, false);

        // The holder caches the row's child views in the tag, so bindView, which runs again each
        // time the row is recycled, does not search the layout again.
        RowHolder rowHolder = new RowHolder(mLoadItemView);
        mLoadItemView.setTag(rowHolder);

        return mLoadItemView;
    }

    public void bindView(View mLoadItemView, Context context, Cursor cursor) {
        // Obtain RowHolder object
        RowHolder rowHolder =(RowHolder)mLoadItemView.getTag();
        // Populate the row
        rowHolder.populateRow(cursor, this, descIndex, idIndex);
    }

    /*********************************** EVENT HANDLERS **********************************/
    public interface onActionClickListener {
        void onActionClicked(int cameraID, int action, String actionDesc, String smsValue, int apiAction);
    }

    /**
     * Photo, battery and signal views report their action at once, using the camera ID from their
     * tag; the popup button only opens a menu, and the choice made there is reported later by
     * onMenuItemClick.
     */
    public void onClick(View view) {
        int action = 0;

        switch (view.getId()) {
            case R.id.ivRecentPhoto1:
            case R.id.ivRecentPhoto2:
            case R.id.ivRecentPhoto3:
            case R.id.ivRecentPhoto4:
            case R.id.ivRecentPhoto5:
                action = ACTION_VIEW_PHOTO;
                break;
            case R.id.ivBattery:
                action = ACTION_STATUS_RPT;
                break;
            case R.id.ivSignal:
                action = ACTION_STATUS_RPT;
                break;
            case R.id.ibPopupMenu:
                // populateRow sets this tag to the camera ID.
                selectedCameraID = (Integer)view.getTag();
                boolean canAdmin = Cameras.canAdmin(selectedCameraID);

                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(this.ctx, view);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.main_camera_popup, popup.getMenu());

                // Cameras the user cannot administer lose the take-photo item.
                if (!canAdmin) {
                    MenuItem takePhoto = popup.getMenu().findItem(R.id.takePhotoNow);
                    if (takePhoto != null) {
                        takePhoto.setVisible(false);
                    }
                }

                // Closes the cursor left by any earlier popup before replacing it.
                if (features != null) {
                    features.close();
                }
                features = CameraFeatures.getFeatures(selectedCameraID, CameraFeatures.FEATURE_TYPE_SMS_COMMAND, canAdmin);
                if (features != null) {
                    // Rewinds so the first moveToNext lands on the first row.
                    features.moveToPosition(-1);
                    // Each feature gets order 1001, 1002 and so on, so feature items keep their
                    // cursor order among themselves.
                    int order = 1000;
                    while (features.moveToNext()) {
                        // Feature menu items are identified by 5000 + cursor position
                        int popupId = 5000 + features.getPosition();
                        order++;

                        String description = features.getString(features.getColumnIndex("description"));
                        int api_action = features.getInt(features.getColumnIndex("api_action"));

                        // A feature is offered if it runs through the API (api_action above 0), or
                        // if SMS can be sent and this camera has SMS sending on. A skipped row
                        // leaves a gap in item IDs, but every shown ID still maps to its own
                        // cursor position.
                        if (api_action > 0 || (Utilities.CanSendSMS() && Cameras.getSendSMS(selectedCameraID))) {
                            popup.getMenu().add(0, popupId, order, description);
                        }
                    }
                }

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(this);
                popup.setOnDismissListener(this);
                popup.show();//showing popup menu
                break;
        }

        // Only the direct-view cases reach here with a nonzero action; the popup case leaves
        // action at 0.
        if (action != 0) {
            int iCameraID = (int) view.getTag();
            acl.onActionClicked(iCameraID, action, "", "", 0);
        }

    }

    /**
     * Resource items give a fixed action with an empty description, an empty SMS value and API
     * action 0; IDs of 5000 or more give ACTION_CAMERA_FEATURE with that feature row's values. All
     * go to selectedCameraID, and the method always returns true to mark the click as handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int action = 0;
        String action_desc = "";
        String sms_action = "";
        int api_action = 0;

        switch (item.getItemId()) {
            case R.id.cameraSettings:
                action = ACTION_SETTINGS;
                break;
            case R.id.statusReport:
                action = ACTION_STATUS_RPT;
                break;
            case R.id.viewPhotos:
                action = ACTION_VIEW_PHOTO;
                break;
            case R.id.takePhotoNow:
                action = ACTION_TAKE_PHOTO;
                break;
            case R.id.downloadPhotos:
                action = ACTION_DOWNLOAD_PHOTOS;
                break;
            case R.id.markAllAsViewed:
                action = ACTION_MARK_AS_VIEWED;
                break;
            default:
                int id = item.getItemId();

                // Example: item ID 5002 reads cursor position 2, the third feature row the query
                // returned.
                if (id >= 5000) {
                    if (features != null) {
                        int featureidx = id - 5000;
                        features.moveToPosition(featureidx);

                        action_desc = features.getString(features.getColumnIndex("description"));
                        sms_action = features.getString(features.getColumnIndex("sms_value"));
                        api_action = features.getInt(features.getColumnIndex("api_action"));

                        action = ACTION_CAMERA_FEATURE;
                        features.close();
                    }
                }
                break;
        }

        // IDs below 5000 that match no resource item leave action at 0, and nothing is sent.
        if (action != 0) {
            acl.onActionClicked(selectedCameraID, action, action_desc, sms_action, api_action);
        }

        return true;
    }

    /**
     * Releases the feature cursor when the popup closes, whether or not an item was chosen.
     */
    public void onDismiss(PopupMenu menu) {
        if (features != null) {
            features.close();
        }
    }

    /*********************************** PRIVATE CLASS **********************************/
    private static class RowHolder {
        private Context context;
        private TextView tvCameraDesc;
        private TextView tvCameraInfo;
        private ImageView[] aImages;
        private TextView tvVolts;
        private ImageView ivBattery;
        private ImageView ivSignal;
        private ImageButton ibPopupMenu;
        private RelativeLayout rlCameraDetails;

        /**
         * Each child view is looked up once; populateRow checks for null only in the photo slots.
         */
        public RowHolder(View mView) {
            // Save the context
            context = mView.getContext();
            // Initialize views
            tvCameraDesc = (TextView)mView.findViewById(R.id.tvCameraDesc);
            tvCameraInfo = (TextView)mView.findViewById(R.id.tvCameraInfo);
            // Five slots, matching the five recent photos requested in populateRow.
            aImages = new ImageView[5];
            aImages[0] = (ImageView)mView.findViewById(R.id.ivRecentPhoto1);
            aImages[1] = (ImageView)mView.findViewById(R.id.ivRecentPhoto2);
            aImages[2] = (ImageView)mView.findViewById(R.id.ivRecentPhoto3);
            aImages[3] = (ImageView)mView.findViewById(R.id.ivRecentPhoto4);
            aImages[4] = (ImageView)mView.findViewById(R.id.ivRecentPhoto5);
            tvVolts = (TextView)mView.findViewById(R.id.tvVolts);
            ivBattery = (ImageView)mView.findViewById(R.id.ivBattery);
            ivSignal = (ImageView)mView.findViewById(R.id.ivSignal);
            ibPopupMenu = (ImageButton) mView.findViewById(R.id.ibPopupMenu);
        }

        /**
         * Fills the row from the cursor's current position and wires every clickable view to
         * clickListener, with the camera ID as the view's tag.
         */
        public void populateRow(Cursor cursor, View.OnClickListener clickListener, int descIndex, int idIndex) {
            int cameraID = cursor.getInt(idIndex);
            //noinspection ConstantConditions
            tvCameraDesc.setText(cursor.getString(descIndex));
            tvCameraInfo.setText(cursor.getString(cursor.getColumnIndex("model")) + " - " + String.valueOf(cameraID));

            // Requests at most five recent photos of this camera; the loop below walks this cursor
            // in step with the image slots.
            Cursor cs = Photos.getMostRecentPhotos(cameraID, 5);

            for (int i=0;i<5;i++) {
                if (aImages[i] != null) {
                    aImages[i].setTag(cameraID);
                    aImages[i].setOnClickListener(clickListener);
                    // Each filled slot starts a load for the current photo and moves one row on;
                    // slots past the last photo show no_photo. Example: with two photos, slots 0
                    // and 1 load photos and slots 2 to 4 show no_photo.
                    if (cs != null && !cs.isAfterLast()) {
                        // Continue as long as we have photos
                        // Retrieve the photo for this camera
                        //noinspection ConstantConditions
                        BackgroundImageLoader task = new BackgroundImageLoader(cameraID,
                                cs.getInt(cs.getColumnIndex("_id")),
                                cs.getInt(cs.getColumnIndex("hi_res")) == 1,
                                cs.getInt(cs.getColumnIndex("new")) == 1,
                                cs.getInt(cs.getColumnIndex("archive")) == 1,
                                aImages[i],
                                2);
                        task.execute();
                        cs.moveToNext();
                    } else {
                        aImages[i].setImageResource(R.drawable.no_photo);
                    }
                }
            }
            // The photo cursor is only needed while binding, so it is closed here.
            if (cs != null) {
                cs.close();
            }
            //noinspection ConstantConditions
            tvVolts.setText(String.format("%.1f", cursor.getDouble(cursor.getColumnIndex("voltage"))) + "v");

            ivBattery.setTag(cameraID);
            ivBattery.setOnClickListener(clickListener);
            // Levels 1 to 5 pick the matching icon; any other value, including 0, shows the
            // level-1 icon.
            switch (cursor.getInt(cursor.getColumnIndex("battery"))) {
                case 1:
                    ivBattery.setImageResource(R.drawable.battery1);
                    break;
                case 2:
                    ivBattery.setImageResource(R.drawable.battery2);
                    break;
                case 3:
                    ivBattery.setImageResource(R.drawable.battery3);
                    break;
                case 4:
                    ivBattery.setImageResource(R.drawable.battery4);
                    break;
                case 5:
                    ivBattery.setImageResource(R.drawable.battery5);
                    break;
                default:
                    ivBattery.setImageResource(R.drawable.battery1);
                    break;
            }

            ivSignal.setTag(cameraID);
            ivSignal.setOnClickListener(clickListener);
            // Unlike the battery, any signal value outside 1 to 5 shows the signal0 icon.
            switch (cursor.getInt(cursor.getColumnIndex("signal"))) {
                case 1:
                    ivSignal.setImageResource(R.drawable.signal1);
                    break;
                case 2:
                    ivSignal.setImageResource(R.drawable.signal2);
                    break;
                case 3:
                    ivSignal.setImageResource(R.drawable.signal3);
                    break;
                case 4:
                    ivSignal.setImageResource(R.drawable.signal4);
                    break;
                case 5:
                    ivSignal.setImageResource(R.drawable.signal5);
                    break;
                default:
                    ivSignal.setImageResource(R.drawable.signal0);
                    break;
            }

            // onClick reads this tag to set selectedCameraID before building the popup.
            ibPopupMenu.setTag(cameraID);
            ibPopupMenu.setOnClickListener(clickListener);
        }
    }
}

/*
 * Loads a stored photo's bitmap through StorageAccess on a background thread and sets it into the
 * given ImageView on the main thread, or sets the no_photo drawable when nothing was loaded. The
 * view's layout size is read in the constructor, on the creating thread, and serves as the
 * thumbnail size.
 */
package com.fpt.wireless.CommonCode;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fpt.wireless.R;

// Loads a photo off the main thread: mode 1 fits the screen, mode 2 is a thumbnail the size of the view
public class BackgroundImageLoader extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Any other mode value takes the thumbnail path.
     */
    private static final int MODE_SCREEN = 1;

    private int cameraID, photoID, mode, width, height;
    private boolean hiRes, newImage, saved;
    private ImageView view;

    public BackgroundImageLoader(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean saved, ImageView view, int mode) {
        this.cameraID = cameraID;
        this.photoID = photoID;
        this.hiRes = hiRes;
        this.newImage = newImage;
        this.saved = saved;
        this.view = view;
        this.mode = mode;
        // With no layout params, or with MATCH_PARENT or WRAP_CONTENT, which are negative, the
        // stored size is not positive.
        width = view.getLayoutParams() == null ? 0 : view.getLayoutParams().width;
        height = view.getLayoutParams() == null ? 0 : view.getLayoutParams().height;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (mode == MODE_SCREEN) {
            return StorageAccess.loadPhotoScaledToScreenSize(cameraID, photoID, hiRes, newImage, saved);
        } else if (width > 0 && height > 0) {
            return StorageAccess.loadPhotoScaledTiny(cameraID, photoID, hiRes, newImage, saved, width, height);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(R.drawable.no_photo);
        }
    }
}

/*
 * Runs off the main thread and deletes every photo that Photos.getPhotosForPurging returns for a
 * cutoff date. It does this at most once per calendar day and only when the auto-purge setting is
 * above zero, then records today as the last purge date.
 */
package com.fpt.wireless.CommonCode;

import android.database.Cursor;
import android.os.AsyncTask;

import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

// Deletes the photos older than the auto-purge days, once a day; saved photos are kept
public class AutoPurgePhotos_Task extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        int days = Settings.getAutoPurgeDays();
        int today = Utilities.getCurrentJDate();

        // Days of 0 or less turn purging off, and the stored date makes a second run on the same
        // day do nothing.
        if (days > 0 && Settings.getLastAutoPurgeDate() != today) {
            // The cutoff is the day number that many days before today; a setting of 30 gives
            // today minus 30.
            Cursor photos = Photos.getPhotosForPurging(Utilities.getTodayPlusDaysJDate(-days));
            try {
                // Assumes the returned cursor is already on its first row; an empty cursor is
                // after-last at once, so nothing is deleted.
                while (!photos.isAfterLast()) {
                    Photos.delete(photos.getInt(photos.getColumnIndex("camera_id")), photos.getInt(photos.getColumnIndex("_id")));
                    photos.moveToNext();
                }
            } finally {
                photos.close();
            }
            // Reached only after the loop completes; if a delete throws, the date is not recorded
            // and the next run tries again.
            Settings.setLastAutoPurgeDate(today);
        }
        return null;
    }
}

/*
 * Manages camera photos on shared external storage under Pictures/<applicationID>/<cameraID>/.
 * Each photo is stored as <photoID>.jpg or <photoID>.enc, and a reduced JPEG thumbnail lives in a
 * .tiny subfolder. The path builders feed the create, list, load and delete methods. The loaders
 * decode with a power-of-two sample size from calculateInSampleSize, redraw the result to fit a
 * target area and paint optional badges over it. Thumbnails are made lazily: loadPhotoScaledTiny
 * calls createTinyPhoto when the .tiny file is missing. If createPhotoFile cannot create a folder,
 * it reports this through static error fields on FPTApplication and a dialog that is broadcast
 * only once.
 */
package com.fpt.wireless.CommonCode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.FPTApplication;
import com.fpt.wireless.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class StorageAccess {
    /**
     * Name of the per-camera thumbnail subfolder; the methods below also write the same name
     * inline.
     */
    public static final String TINY_FOLDER = ".tiny";

    /**
     * Only the fully mounted state counts as writable, so a read-only mount returns false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the plain .jpg path, which is the one every loader and deletePhoto use.
     */
    public static String getPhotoFileName(int cameraID, int photoID) {
        return getPhotoFileName(cameraID, photoID, false);
    }

    public static long getFreeSpaceForPhotos() {
        long freeBytes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getFreeSpace();
        return freeBytes;
    }

    /**
     * Thresholds mix 1024 and 1000. For example, 512000 bytes is below 1024*1000, so it shows
     * 512000/1024 = "500.00K". 2048000 bytes falls in the next band and shows 2048000/(1024*1000)
     * = "2.00MB".
     */
    public static String getFreeSpaceString() {
        long fs = getFreeSpaceForPhotos();
        String sfs = "";
        if (fs < (1024)) {
            sfs = String.valueOf(fs) + " bytes";
        } else if (fs < (1024*1000)) {
            double d = (double)fs / 1024;
            sfs = String.format("%.2f", d) + "K";
        } else if (fs < (1024*1000*1000)) {
            double d = (double)fs / (1024 * 1000);
            sfs = String.format("%.2f", d) + "MB";
        } else {
            double d = (double)fs / (1024 * 1000 * 1000);
            sfs = String.format("%.2f", d) + "GB";
        }
        return sfs;
    }

    /**
     * Only builds the string and does not create any folder, unlike the subfolder overload below.
     */
    public static String getPhotoFileName(int cameraID, int photoID, boolean encrypted) {
        String s = encrypted ? ".enc" : ".jpg";
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                "/" +FPTApplication.applicationID + "/" + String.valueOf(cameraID) + "/" +
                String.valueOf(photoID) + s;
    }

    /**
     * Creates the subfolder as a side effect, so callers can write the returned path straight
     * away. Any mkdirs failure is ignored here.
     */
    public static String getPhotoFileName(int cameraID, int photoID, String subFolder) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID
                + "/" + String.valueOf(cameraID) + "/" + subFolder + "/";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        path += String.valueOf(photoID) + ".jpg";
        return path;
    }

    /**
     * Returns a new empty file for the photo, first deleting any old file with the same name, or
     * null on any failure.
     */
    public static File createPhotoFile(int cameraID, int photoID, boolean encrypted) {
        String path =   Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID
                     + "/" + String.valueOf(cameraID);
        File folder = new File(path);
        if (!folder.exists()) {
            // When mkdirs fails, the fatal fields are set but execution still reaches the file
            // step. A failure there is caught below and yields null.
            if (!folder.mkdirs()) {
                FPTApplication.fatalException = true;
                FPTApplication.fatalTitle = "SD Card Error";
                FPTApplication.fatalLastError = "Error 502: Unable to write to external storage. \nUnable to create directory: " + path;
                FPTLog.error("StorageAccess.createPhotoFile: " + "Unable to create directory: " + path);

                // The hasShownAccessError flag keeps repeated failures from raising more than one
                // dialog per application state.
                if (!FPTApplication.hasShownAccessError) {
                    FPTApplication.hasShownAccessError = true;
                    Utilities.broadcastDialogMessage(FPTApplication.getAppContext(),
                            "SD Card Error",
                            "Error 502: Unable to write to external storage. \nUnable to create directory: " + path);
                }
            }
        }
        String ext = encrypted ? ".enc" : ".jpg";
        File photoFile = new File(folder, String.valueOf(photoID) + ext);
        try {
            if (photoFile.exists()) {
                // An old file that cannot be deleted yields null rather than handing back stale
                // contents.
                if (!photoFile.delete()) photoFile = null;
            }
            if (photoFile != null && !photoFile.exists()) {
                if (!photoFile.createNewFile()) photoFile = null;
            }


        }  catch (Exception e) {
            FPTLog.error("StorageAccess.createPhotoFile: " + e.getMessage());
            photoFile = null;
        }
        return photoFile;
    }

    /**
     * Lists only .jpg entries, so .enc files and the .tiny subfolder are left out. The result is
     * null when the folder does not exist.
     */
    public static File[] getPhotoList(int cameraID) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID
                + "/" + String.valueOf(cameraID);
        File folder = new File(path);

        File[] dir_contents = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.endsWith(".jpg"));
            }
        });

        return dir_contents;
    }

    /**
     * Decodes at full resolution in ARGB_8888. Returns null when the file is missing or cannot be
     * decoded.
     */
    public static Bitmap loadPhoto(int cameraID, int photoID) {
        Bitmap bitmap = null;
        String fileName = getPhotoFileName(cameraID, photoID);
        File imagefile = new File(fileName);
        if (imagefile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(fileName, opts);
        }
        return bitmap;
    }

    /**
     * The sampled decode keeps memory near screen size, and the redraw then fits the screen
     * exactly.
     */
    public static Bitmap loadPhotoScaledToScreenSize(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean saved) {
        Display display = ((WindowManager) FPTApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Bitmap bitmap = loadPhotoScaled(cameraID, photoID, size.x, size.y);

        if (bitmap == null) return null;

        int newWidth, newHeight;
        // Fits along the side with less slack. For a 1080x1920 screen and a 2000x1500 bitmap,
        // 1080-2000 = -920 and 1920-1500 = 420. Width wins, so the result is 1080 wide and
        // round(1080/1.333) = 810 high.
        if (size.x - bitmap.getWidth() <= size.y - bitmap.getHeight()) {
            newWidth = size.x;
            newHeight = Math.round(newWidth / ((float)bitmap.getWidth() / bitmap.getHeight()));
        } else {
            newHeight = size.y;
            newWidth = Math.round(newHeight / ((float)bitmap.getHeight() / bitmap.getWidth()));
        }
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        if (newBitmap == null) return null;

        Resources r = FPTApplication.getAppContext().getResources();
        Canvas canvas = new Canvas(newBitmap);
        Rect srcRect = new Rect();
        Rect destRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = bitmap.getWidth();
        srcRect.bottom = bitmap.getHeight();
        destRect.left = 0;
        destRect.top = 0;
        destRect.right = newWidth;
        destRect.bottom = newHeight;

        // The photo is drawn first so the badges below sit on top: HD at top-left, the new banner
        // at top-right and the saved mark at bottom-right.
        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        if (hiRes) {
            Drawable hd = r.getDrawable(R.drawable.hd);
            hd.setBounds(0, 0, 40, 32);
            hd.draw(canvas);
        }
        if (newImage) {
            Drawable nw = r.getDrawable(R.drawable.new_banner);
            nw.setBounds(newWidth - 100, 0, newWidth, 100);
            nw.draw(canvas);
        }
        if (saved) {
            Drawable dSaved = r.getDrawable(R.drawable.saved);
            dSaved.setBounds(newWidth - 64, newHeight - 64, newWidth, newHeight);
            dSaved.draw(canvas);
        }

        // Frees the intermediate decode; the caller owns only the returned bitmap.
        bitmap.recycle();

        return newBitmap;
    }


    /**
     * Same fitting and badging as the screen-size loader, but the source is the thumbnail and the
     * target is the given display size, with smaller badges.
     */
    public static Bitmap loadPhotoScaledTiny(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean saved, int displayWidth, int displayHeight) {
        Bitmap bitmap = null;

        // Requesting the .tiny path also makes sure the thumbnail folder exists before
        // createTinyPhoto writes into it.
        String fileName = getPhotoFileName(cameraID, photoID, ".tiny");
        File imagefile = new File(fileName);
        if (!imagefile.exists()) {
            createTinyPhoto(cameraID, photoID);
        }

        // Checked again because createTinyPhoto can fail silently, for example when the source
        // .jpg is missing. In that case the method returns null.
        if (imagefile.exists()) {
            Bitmap tinyBitmap = BitmapFactory.decodeFile(fileName);

            if (tinyBitmap == null) return null;

            int newWidth, newHeight;
            if (displayWidth - tinyBitmap.getWidth() <= displayHeight - tinyBitmap.getHeight()) {
                newWidth = displayWidth;
                newHeight = Math.round(newWidth / ((float)tinyBitmap.getWidth() / tinyBitmap.getHeight()));
            } else {
                newHeight = displayHeight;
                newWidth = Math.round(newHeight / ((float)tinyBitmap.getHeight() / tinyBitmap.getWidth()));
            }
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) return null;

            Resources r = FPTApplication.getAppContext().getResources();
            Canvas canvas = new Canvas(bitmap);
            Rect srcRect = new Rect();
            Rect destRect = new Rect();
            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.right = tinyBitmap.getWidth();
            srcRect.bottom = tinyBitmap.getHeight();
            destRect.left = 0;
            destRect.top = 0;
            destRect.right = newWidth;
            destRect.bottom = newHeight;

            canvas.drawBitmap(tinyBitmap, srcRect, destRect, null);
            if (hiRes) {
                Drawable hd = r.getDrawable(R.drawable.hd);
                hd.setBounds(0, 0, 40, 32);
                hd.draw(canvas);
            }
            if (newImage) {
                Drawable nw = r.getDrawable(R.drawable.new_banner_tiny);
                nw.setBounds(newWidth - 70, 0, newWidth, 70);
                nw.draw(canvas);
            }
            if (saved) {
                Drawable dSaved = r.getDrawable(R.drawable.saved_tiny);
                dSaved.setBounds(newWidth - 32, newHeight - 32, newWidth, newHeight);
                dSaved.draw(canvas);
            }
            tinyBitmap.recycle();
        }
        return bitmap;
    }

    // It converts the jpg photo into a low-resolution, low-quality version for fast thumbnail display
    public static void createTinyPhoto(int cameraID, int photoID) {
        String filename = getPhotoFileName(cameraID, photoID);
        File photoFile = new File(filename);
        if (!photoFile.exists()) return;
        String tinyFilename = getPhotoFileName(cameraID, photoID, ".tiny");

        // The thumbnail is sized in density-independent units, so it has the same on-screen width
        // across displays.
        final int MAX_WIDTH = Utilities.DIPtoPixels(180);
        Bitmap bmp = loadFitWidthPhoto(cameraID, photoID, MAX_WIDTH);

        if (bmp == null) {
            FPTLog.error("Error reading photo: " + filename);
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(tinyFilename);
                // Quality 60 trades detail for small thumbnail files.
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                FPTLog.error("StorageAccess.createTinyPhoto: File not found: " + e.getMessage());
            } catch (IOException e) {
                FPTLog.error("StorageAccess.createTinyPhoto: Error accessing file: " + e.getMessage());
            }
        }
    }

    public static Bitmap loadFitWidthPhoto(int cameraID, int photoID, int maxWidth) {
        // A bounding box twice the target width keeps enough detail for the exact resize below.
        Bitmap bmp = loadPhotoScaled(cameraID, photoID, maxWidth * 2, maxWidth * 2); // maxWidth * 2 ensures we get a pretty good resolution photo, but we'll have to resize it
        if (bmp == null) return null;
        int width, height;
        float ratio;
        // Scales to exactly maxWidth, keeping the aspect ratio. For maxWidth 360, a 4000x3000
        // photo decodes at sample 4 to 1000x750. The ratio is 2.78, so the result is 360x270. A
        // narrower decode would be scaled up.
        ratio = (float)bmp.getWidth() / maxWidth;
        width = maxWidth;
        height = Math.round(bmp.getHeight() / ratio);
        bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        return bmp;
    }


    public static Bitmap loadPhotoScaled(int cameraID, int photoID, int toWidth, int toHeight) {
        Bitmap bitmap = null;
        String fileName = getPhotoFileName(cameraID, photoID);
        File imagefile = new File(fileName);
        if (imagefile.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options, without allocating pixels, so
            // the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inSampleSize = calculateInSampleSize(options, toWidth, toHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(fileName, options);
        }
        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For a 4000x3000 image and a 1080x1920 request, the halves are 2000x1500. 2000/1 > 1080
     * doubles the size to 2, and at 2 neither 1000 > 1080 nor 750 > 1920 holds, so it returns 2.
     * Any image already within the request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestWidth, int requestHeight) {
        final int currHeight = options.outHeight;
        final int currWidth = options.outWidth;
        int inSampleSize = 1;

        if (currHeight > requestHeight || currWidth > requestWidth) {
            final int halfHeight = currHeight / 2;
            final int halfWidth = currWidth / 2;

            while ((halfHeight / inSampleSize) > requestHeight || (halfWidth / inSampleSize) > requestWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Removes the .jpg and its thumbnail and ignores delete results; an .enc file with the same ID
     * is not touched.
     */
    public static void deletePhoto(int cameraID, int photoID) {
        String filename = getPhotoFileName(cameraID, photoID);
        File photoFile = new File(filename);
        if (photoFile.exists()) {
            photoFile.delete();
        }
        filename = getPhotoFileName(cameraID, photoID, ".tiny");
        File tinyFile = new File(filename);
        if (tinyFile.exists()) {
            tinyFile.delete();
        }
    }

    /**
     * Moves a legacy "tiny" folder to the dot-prefixed ".tiny" name the loaders use. It returns
     * true when there is nothing to move, otherwise the result of renameTo.
     */
    public static boolean renameTinyFolder(int cameraID) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID
                + "/" + String.valueOf(cameraID) + "/" + "tiny";
        File folder = new File(path);
        if (folder.exists()) {
            String newPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID
                    + "/" + String.valueOf(cameraID) + "/" + ".tiny";
            File newFolder = new File(newPath);
            return folder.renameTo(newFolder);
        } else {
            return true;
        }
    }
}

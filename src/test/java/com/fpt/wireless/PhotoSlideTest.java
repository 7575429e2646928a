/*
 * Drives the full-screen photo pager that opens from a camera's photo grid, using grid item
 * clicks, pager moves and menu items, and then checks the photos table and the portal. Each test
 * goes through openSlide: it starts the app with account 1001 authenticated, selects camera 11,
 * shows the photo grid and taps one cell, so the pager starts on that cell's photo. photoColumn
 * reads the photos the start-up downloaded for camera 11. Timed slideshow steps are moved on with
 * the main looper's clock, not with real time.
 */
package com.fpt.wireless;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.Controls.TouchImageView;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoSlideTest extends WithPortal {

    /**
     * The view is looked up again on each call, so it is whatever pager currently fills the
     * screen; a test that must check a pager after leaving keeps its own reference.
     */
    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.vpPhotos);
    }

    private void openSlide(int position) {
        startApp("1001", "hunt2026");
        // The grid shown next is expected to list camera 11's photos, and the photo ids and counts
        // asserted below rely on that.
        Settings.setSelectedCameraID(11);
        show(NavigationDrawerData.idViewPhotos);
        tap(position);
    }

    private void tap(int position) {
        android.widget.GridView grid = (android.widget.GridView) activity.findViewById(R.id.gridView);
        // A null view still fires the grid's item-click listener for this position and adapter id,
        // as a tap would; settling then lets the slide fragment replace the grid.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        AppHost.settle();
    }

    private void doubleTap(TouchImageView photo) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point (50,50) and 100 ms apart make a double tap; each up
        // comes 50 ms after its down.
        for (long at : new long[]{t, t + 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
    }

    @Test
    public void swipingAndTheSlideshowMarkPhotosViewed() {
        openSlide(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoSlideFragment);
        assertEquals(1, pager().getCurrentItem());
        // Opening at position 1 marks photo 102 as viewed (new = 0), while photo 101 stays new
        // until the pager reaches it.
        assertEquals(0, photoColumn(102, "new"));
        assertEquals(1, photoColumn(101, "new"));

        // Moving to position 2 shows photo 101, which is then marked viewed.
        pager().setCurrentItem(2);
        AppHost.settle();
        assertEquals(0, photoColumn(101, "new"));

        shadowOf(activity).clickMenuItem(R.id.playSlideShow);
        // Play moves the pager to item 0 at once; 3.5 s of looper time later it is one page on,
        // and after Stop a further 3.5 s leaves it in place.
        assertEquals(0, pager().getCurrentItem());
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, pager().getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.stopSlideShow);
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, pager().getCurrentItem());

        activity.onBackPressed();
        AppHost.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGridFragment);

        // Leaving the page while the slideshow plays ends the slideshow
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.playSlideShow);
        // This pager object is kept so it can still be checked after the Home screen has replaced
        // the slide fragment.
        ViewPager slides = pager();
        assertEquals(2, slides.getCurrentItem());
        show(NavigationDrawerData.idHome);
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, slides.getCurrentItem());
    }

    @Test
    public void doubleTapZoomsThePhoto() {
        openSlide(0);
        // The pager's first child is the view of the photo at position 0, the one openSlide(0)
        // shows.
        TouchImageView photo = (TouchImageView) pager().getChildAt(0);
        doubleTap(photo);
        assertTrue(photo.isZoomed());
        // The first double tap is also recorded in the settings.
        assertTrue(Settings.getUserHasDoubleTappedPhoto());

        // A photo that is still loading has nothing to zoom
        TouchImageView loading = new TouchImageView(activity);
        doubleTap(loading);
        assertFalse(loading.isZoomed());
    }

    @Test
    public void saveShareRequestHDAndDeleteTheShownPhoto() {
        // Turned on before opening, so Request HD asks for confirmation, which the test answers
        // with Yes.
        Settings.setSinglePhotoConfirmHiResRequest(true);
        openSlide(2);

        shadowOf(activity).clickMenuItem(R.id.save);
        // Position 2 shows photo 101, so Save sets that photo's archive column to 1.
        assertEquals(1, photoColumn(101, "archive"));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser whose wrapped intent streams the shown file, a path ending in
        // camera id 11 and photo id 101.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/11/101.jpg"));

        shadowOf(activity).clickMenuItem(R.id.requestHiRes);
        clickYes();
        // A CameraAction call with "inq" for action 6 on camera 11 is expected to return 1,
        // showing that the confirmed request reached the portal.
        assertEquals(1, WirelessAPI.CameraAction(11, "MOD0011", 6, "inq", 0, true, false));

        shadowOf(activity).clickMenuItem(R.id.delete);
        clickYes();
        assertFalse(Photos.exists(101));
        // Camera 11 had three photos, so two are left in the pager after deleting photo 101.
        assertEquals(2, pager().getAdapter().getCount());

        // With the last photo deleted, Delete again, Share and a new menu find no photo to act on
        for (int i = 0; i < 3; i++) {
            // Two of these deletes remove the remaining photos; the third finds none left to
            // delete.
            shadowOf(activity).clickMenuItem(R.id.delete);
            clickYes();
        }
        assertEquals(0, Photos.getCount(11));
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no photo shown, Share starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Rebuilding the options menu with no photo left is expected to hide Save.
        activity.invalidateOptionsMenu();
        AppHost.settle();
        assertFalse(visible(R.id.save));
    }
}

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoSlideTest extends WithPortal {

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.vpPhotos);
    }

    private void openSlide(int position) {
        startApp("1001", "hunt2026");
        Settings.setSelectedCameraID(11);
        show(NavigationDrawerData.idViewPhotos);
        android.widget.GridView grid = (android.widget.GridView) activity.findViewById(R.id.gridView);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        AppHost.settle();
    }

    @Test
    public void swipingAndTheSlideshowMarkPhotosViewed() {
        openSlide(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoSlideFragment);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(0, photoColumn(102, "new"));
        assertEquals(1, photoColumn(101, "new"));

        pager().setCurrentItem(2);
        AppHost.settle();
        assertEquals(0, photoColumn(101, "new"));

        shadowOf(activity).clickMenuItem(R.id.playSlideShow);
        assertEquals(0, pager().getCurrentItem());
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, pager().getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.stopSlideShow);
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, pager().getCurrentItem());

        activity.onBackPressed();
        AppHost.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoGridFragment);
    }

    @Test
    public void doubleTapZoomsThePhoto() {
        openSlide(0);
        TouchImageView photo = (TouchImageView) pager().getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertTrue(photo.isZoomed());
        assertTrue(Settings.getUserHasDoubleTappedPhoto());
    }

    @Test
    public void saveShareRequestHDAndDeleteTheShownPhoto() {
        Settings.setSinglePhotoConfirmHiResRequest(true);
        openSlide(2);

        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(1, photoColumn(101, "archive"));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/11/101.jpg"));

        shadowOf(activity).clickMenuItem(R.id.requestHiRes);
        clickYes();
        assertEquals(1, WirelessAPI.CameraAction(11, "MOD0011", 6, "inq", 0, true, false));

        shadowOf(activity).clickMenuItem(R.id.delete);
        clickYes();
        assertFalse(Photos.exists(101));
        assertEquals(2, pager().getAdapter().getCount());
    }
}

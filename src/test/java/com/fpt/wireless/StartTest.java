package com.fpt.wireless;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithHomeAndDrawerWhenNoPortalAnswers() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        FPTApplication.API_URL = "http://localhost:" + socket.getLocalPort();
        socket.close();
        AppHost.mountSDCard();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());
        ListView drawer = (ListView) ((ViewGroup) activity.mNavigationDrawerFragment.getView()).getChildAt(0);
        assertEquals(NavigationDrawerData.getData().size(), drawer.getAdapter().getCount());
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            assertEquals(NavigationDrawerData.getData().get(i).Caption,
                    ((NavigationDrawerData) drawer.getAdapter().getItem(i)).Caption);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("/v1/token"));
        assertEquals(0, FPTApplication.mobileID);
    }
}

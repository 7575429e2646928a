/*
 * Holds the drawer's ListView and the id of the selected page, and every page change goes through
 * selectItemByID. That method checks the row, tells the host activity through
 * NavigationDrawerCallbacks and closes the drawer. The host must implement that interface and call
 * setUp with the drawer container and DrawerLayout. openDrawer needs the layout that setUp stores,
 * while closeDrawer and isDrawerOpen work without it. The selected id survives recreation through
 * the saved state, and the learned flag is kept in shared preferences.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/*
    Lists the pages of the app in the navigation drawer and tells the activity which one
    the user selected. The drawer opens by itself until the user has learned it.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Bundle key for the selected page id, read back in onCreate.
     */
    private static final String STATE_SELECTED_ID = "selected_navigation_drawer_id";
    /**
     * Preference key; once it is true, the drawer no longer opens by itself at start.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    public interface NavigationDrawerCallbacks {
        boolean onNavigationDrawerItemSelected(int position, int id);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private NavigationDrawerAdapter mAdapter;
    private ListView mDrawerListView;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Holds a page id, not a list position; the adapter maps ids to positions.
     */
    private int mCurrentSelectedID = NavigationDrawerData.idHome;
    /**
     * Set after recreation, so that setUp does not open the drawer again, for example after a
     * rotation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives presses of the home icon.
        setHasOptionsMenu(true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedID = savedInstanceState.getInt(STATE_SELECTED_ID);
            mFromSavedInstanceState = true;
        }
        // The adapter must exist before the selection below, which looks up the position. That
        // selection already reaches the activity's callback, set in onAttach, before any view
        // exists, so the list is still null and the row is checked later in onCreateView.
        mAdapter = new NavigationDrawerAdapter(getActivity(), R.layout.navigation_drawer_item, NavigationDrawerData.getData());
        // Select Home, or the page shown before the activity was recreated
        selectItemByID(mCurrentSelectedID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single choice keeps exactly one row shown as checked.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemID = mAdapter.getID(position);
                // A negative id from the adapter marks a row that selects no page, and the click
                // is ignored.
                if (itemID >= 0) {
                    selectItemByID(itemID);
                }
            }
        });
        // Checks the row for the id chosen in onCreate, because the list did not exist at that
        // time.
        mDrawerListView.setItemChecked(mAdapter.getPosition(mCurrentSelectedID), true);
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This container view is the drawer that openDrawer, closeDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The drawer opens by itself only on a fresh start for a user who has never opened it.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            openDrawer();
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
        // The first open, automatic or by hand, marks the drawer as learned; apply writes the
        // preference in the background.
        if (!mUserLearnedDrawer) {
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }
        // Asks the activity to rebuild its options menu for the new drawer state.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            // Rebuild the menu once the drawer has closed, after the selected page has attached
            final FragmentActivity activity = getActivity();
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    activity.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    // Ids not in the list (photos, status report, camera settings) are passed on with position -1
    public void selectItemByID(int id) {
        // The id is stored even when it is not in the list, so onSaveInstanceState keeps it.
        int position = mAdapter.getPosition(id);
        mCurrentSelectedID = id;
        // Before onCreateView the list is null, and the row is checked there instead.
        if (mDrawerListView != null && position >= 0) {
            mDrawerListView.setItemChecked(position, true);
        }
        mCallbacks.onNavigationDrawerItemSelected(position, id);
        // Runs on every selection, including the one from onCreate, where it has no effect because
        // setUp has not run yet.
        closeDrawer();
    }

    // The home/app icon opens and closes the drawer
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home are left to the default handling.
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_ID, mCurrentSelectedID);
    }
}

/*
 * Builds the drawer's item list, reports each pick to the hosting activity, and ties the drawer to
 * the action bar's toggle. The host must implement NavigationDrawerCallbacks and call setUp once
 * the view exists. Until setUp runs, drawerLayout and drawerToggle are null, so close,
 * isDrawerOpen and syncDrawerToggleState do nothing, and onOptionsItemSelected relies on the
 * toggle that setUp creates. Every selection goes through selectItem, which records the position,
 * checks the row, closes the drawer and calls back.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Navigation drawer. Its items stand in the order of MainActivity's *_POSITION constants; the
 * last reads Sign in or Sign out by the account state. Home is selected when it is created.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(NavigationDrawerFragment fragment, int position);
    }

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;
    private ArrayAdapter<String> adapter;
    private int currentSelectedPosition = MainActivity.HOME_POSITION;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement the callbacks,
        // so only such hosts can attach this fragment.
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This runs after onAttach has set callbacks, so the host hears the Home position at once.
        // The list view does not exist yet, so onCreateView sets the check mark later from
        // currentSelectedPosition.
        selectItem(currentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // The items are copied into an ArrayList because the Arrays.asList view cannot grow or
        // shrink, and setAccountItem removes and inserts its last item. The account title depends
        // on whether the connector holds an AuthMeta.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, new ArrayList<>(Arrays.asList(
                        getString(R.string.title_home),
                        getString(R.string.title_my_account),
                        getString(R.string.title_server_list),
                        getString(R.string.title_support),
                        getString(R.string.title_privacy_policy),
                        getString(App.getInstance().getServerConnector().getAuthMeta() == null
                                ? R.string.title_sign_in : R.string.title_sign_out))));
        drawerListView.setAdapter(adapter);
        // Restores the check mark for the position chosen before the view existed or before it was
        // recreated.
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return drawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer so its icon follows opening and closing, and syncState
        // matches the icon to the drawer's present state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void close() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    /**
     * Puts the drawer indicator back in place of the up arrow that another screen has set.
     */
    public void syncDrawerToggleState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void setStateNoAccount() {
        setAccountItem(R.string.title_sign_in);
    }

    public void setStateSignedIn() {
        setAccountItem(R.string.title_sign_out);
    }

    private void setAccountItem(int titleId) {
        if (adapter != null) {
            // Removing and then inserting at ACCOUNT_POSITION swaps the label in place.
            // ArrayAdapter notifies its list by default, so the row redraws without a further
            // call.
            adapter.remove(adapter.getItem(MainActivity.ACCOUNT_POSITION));
            adapter.insert(getString(titleId), MainActivity.ACCOUNT_POSITION);
        }
    }

    /**
     * This may run from onCreate before the view exists, or before setUp, hence the null checks.
     * The callback fires even when the position is already selected.
     */
    public void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        close();
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(this, position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap to open or close the drawer, and any other item
        // falls through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the connector's servers with flags, loads and the preferred one marked, loading the list
 * first when the connector has none. A tap stores the new preferred index in the connector, moves
 * the adapter's mark and tells the hosting activity, which must implement
 * OnServerSelectedListener. The listener is cleared on detach, so a later tap only updates the
 * connector.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;

/**
 * Lists the servers that the connector holds; a tap makes that server the preferred one.
 */
public class ServerListFragment extends BaseFragment implements GambleServerConnector.ResultCallback {

    public interface OnServerSelectedListener {
        void onServerSelected(int serverIndex);
    }

    private OnServerSelectedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnServerSelectedListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no list loaded yet, it is loaded first and shown in onFinish.
        if (App.getInstance().getServerConnector().getCountryList() == null) {
            // The fragment passes itself as the ResultCallback, so the loaded list is shown from
            // onFinish.
            App.getInstance().getServerConnector().readVpnServerList(this);
        } else {
            fillList();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onFinish(int status) {
        // getView is null once the view is gone, so an answer landing after the user left is
        // dropped rather than touching a missing list. A failed load leaves the list unfilled.
        if (status == GambleServerConnector.STATUS_SUCCESS && getView() != null) {
            fillList();
        }
    }

    private void fillList() {
        final GambleServerConnector connector = App.getInstance().getServerConnector();
        // The country, flag and load lists are read from the connector at this moment and handed
        // to the adapter with the preferred index. A row's position is used directly as the server
        // index.
        final CountryArrayAdapter adapter = new CountryArrayAdapter(getActivity(), connector.getCountryList(),
                connector.getFlagUrlList(), connector.getPreferredServerIndex(), connector.getServerListLoad());
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connector.setPreferredServerIndex(position);
                adapter.setIndex(position);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onServerSelected(position);
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_server_list);
    }
}

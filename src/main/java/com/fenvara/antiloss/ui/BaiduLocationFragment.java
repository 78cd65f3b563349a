package com.fenvara.antiloss.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvara.antiloss.adapter.SwipeLocationAdapter;
import com.fenvara.antiloss.adapter.SwipeLostAdapter;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.ContactDetail;
import com.fenvara.antiloss.model.ContactInfo;
import com.fenvara.antiloss.view.SwipeListView;
import com.fenvara.antiloss.view.TopTitleBar;
import com.fenvara.eTracker.R;

import java.util.List;

/**
 * Location tab while Baidu location is chosen: the recorded locations and the lost records,
 * newest first. Sliding a row to the left shows its delete view; a tap on it deletes the record.
 * The lists are read again each time the tab is shown and when a lost record is saved.
 */
public class BaiduLocationFragment extends Fragment {

    private SwipeListView locationList;
    private SwipeListView lostList;
    private List<ContactInfo> locations;
    private List<ContactDetail> lostRecords;
    /**
     * Width in pixels of a row's delete view.
     */
    private int rightWidth;

    private BroadcastReceiver lostSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location, container, false);
        TopTitleBar titleBar = (TopTitleBar) rootView.findViewById(R.id.top_title_bar);
        titleBar.setTitle(R.string.tab_location);
        titleBar.setActionButton(View.GONE, null, null);
        locationList = (SwipeListView) rootView.findViewById(R.id.location_list);
        lostList = (SwipeListView) rootView.findViewById(R.id.lost_list);
        rightWidth = (int) (80 * getResources().getDisplayMetrics().density);
        return rootView;
    }

    /**
     * Listens only while shown; the tab is detached when another tab is chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(lostSavedReceiver, new IntentFilter(DeviceConfig.ACTION_LOST_LOCATION_SAVED));
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(lostSavedReceiver);
    }

    /**
     * New adapters each time, so no row keeps its delete view open after a reload.
     */
    private void reload() {
        locations = DeviceConfig.getLocations();
        lostRecords = DeviceConfig.getLostRecords();
        locationList.setAdapter(new SwipeLocationAdapter(getActivity(), locations, rightWidth,
                new SwipeLocationAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        DeviceConfig.deleteLocation(locations.get(position).getId());
                        reload();
                    }
                }));
        lostList.setAdapter(new SwipeLostAdapter(getActivity(), lostRecords, rightWidth,
                new SwipeLostAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        DeviceConfig.deleteLost(lostRecords.get(position).getId());
                        reload();
                    }
                }));
    }
}

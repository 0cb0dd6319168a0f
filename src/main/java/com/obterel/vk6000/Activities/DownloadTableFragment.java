package com.obterel.vk6000.Activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.obterel.vk6000.R;

/**
 * The result pane of DownloadActivity: the boxes found, each with its viewers to tick, and the
 * download button. DownloadActivity reads both views in onStart and fills the list.
 */
public class DownloadTableFragment extends Fragment {
    /**
     * Both stay null until onCreateView has run. DownloadActivity reads them in onStart, after the
     * fragment's view has been created.
     */
    public Button downloadBtn;
    public ExpandableListView downloadViewerListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_table, container, false);
        downloadBtn = (Button) view.findViewById(R.id.downloadBtn);
        downloadViewerListView = (ExpandableListView) view.findViewById(R.id.downloadViewerListView);
        return view;
    }
}

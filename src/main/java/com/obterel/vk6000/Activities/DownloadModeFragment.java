package com.obterel.vk6000.Activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obterel.vk6000.R;

/**
 * The search pane of DownloadActivity: discovery on the LAN, or a manual IP or domain in ipText.
 * DownloadActivity reads the buttons in onStart and attaches their listeners.
 */
public class DownloadModeFragment extends Fragment {
    /**
     * Both stay null until onCreateView has run, so DownloadActivity may only read them once the
     * fragment's view exists, as it does in onStart.
     */
    public Button discoveryBtn;
    public Button ipCheckBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_mode, container, false);
        discoveryBtn = (Button) view.findViewById(R.id.discoveryBtn);
        ipCheckBtn = (Button) view.findViewById(R.id.ipCheckBtn);
        return view;
    }
}

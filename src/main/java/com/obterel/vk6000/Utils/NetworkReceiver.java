package com.obterel.vk6000.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obterel.vk6000.Activities.DownloadActivity;
import com.obterel.vk6000.Activities.ViewerActivity;

/**
 * Registered for connectivity changes by the screens that talk to boxes; the screens that have a
 * network check run it, and it reacts to a lost network (the viewer disconnects, the download
 * screen alerts).
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof ViewerActivity)
            ((ViewerActivity) context).isNetworkAlive();
        else if (context instanceof DownloadActivity)
            ((DownloadActivity) context).isNetworkAlive();
    }
}

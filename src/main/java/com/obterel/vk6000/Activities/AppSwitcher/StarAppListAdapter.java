/*
 * Lists installed apps that have a launch intent, each with a star icon, and lights the star for
 * the app whose package name equals startAppPackageName. The constructor fills the parallel
 * appName and packageName lists once, so index i of one always matches index i of the other.
 * getCount and getView rely on that pairing. startAppPackageName and currentPackageName both start
 * as the passed package name, and the star follows only startAppPackageName.
 */
package com.obterel.vk6000.Activities.AppSwitcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.AppLaunchers;

import java.util.ArrayList;
import java.util.List;

public class StarAppListAdapter extends BaseAdapter {
    public final ArrayList<String> appName = new ArrayList<>();
    public final ArrayList<String> packageName = new ArrayList<>();
    Context context;
    public String currentPackageName = "";

    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
    }
    public String startAppPackageName = "";
    public StarAppListAdapter(Context context, String startPackageName) {
        this.context = context;
        AppLaunchers appLauncher = new AppLaunchers();
        List<PackageInfo> list = appLauncher.getAppList(context.getApplicationContext(), true);
        for (PackageInfo packInfo : list) {
            String appName;
            // Any failure while looking up the label falls back to "Unknown" rather than dropping
            // the app. Only the launch-intent check below drops an app.
            try {
                appName = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packInfo.packageName, 0x00000080));
            } catch (final Exception e) {
                appName = "Unknown";
            }

            // Apps with no launch intent are skipped before either list is touched, so both lists
            // grow together and keep the same length.
            if (context.getPackageManager().getLaunchIntentForPackage(packInfo.packageName) == null) {
                continue;
            }
            this.appName.add(appName);
            this.packageName.add(packInfo.packageName);
        }
        // If the start package is not among the launchable apps kept above, no row matches it and
        // every star stays gray.
        startAppPackageName = startPackageName;
        currentPackageName = startPackageName;
    }

    @Override
    public int getCount() {
        return packageName.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StarAppListAdapter.ViewHolder holder;

        // A recycled row already carries its ViewHolder in the view tag, so only new rows are
        // inflated and searched.
        if (convertView == null) {
            holder = new StarAppListAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.single_list_item, parent, false);
            holder.txtName = convertView.findViewById(R.id.aNametxt);
            holder.icon = convertView.findViewById(R.id.appIconIV);
            convertView.setTag(holder);
        } else {
            holder = (StarAppListAdapter.ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(appName.get(position));

        // compareTo equal to 0 means exact string equality. With an empty start package no real
        // package name matches, so every row gets the gray star.
        if(this.packageName.get(position).compareTo(this.startAppPackageName) == 0) {
            holder.icon.setImageResource(R.drawable.star_light);
        } else {
            holder.icon.setImageResource(R.drawable.star_gray);
        }
        return convertView;
    }
}

/*
 * Builds list rows for every app in one list, each marked with an eye icon that shows whether the
 * same app also appears in a second list. The constructor merges the two lists once into
 * appInfoViews. getView then reads that merged list by position. Later changes to the input lists
 * are not seen, since they are not kept. appInfoViews is public, and its bVisible flags decide the
 * icon on each redraw.
 */
package com.obterel.vk6000.Activities.AppSwitcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterel.vk6000.R;

import java.util.ArrayList;

public class EyeAppListAdapter extends BaseAdapter {
    Context context;
    public ArrayList<AppInfoView> appInfoViews = new ArrayList<AppInfoView>();

    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
    }

    public EyeAppListAdapter(Context context,  ArrayList<AppInfo> appInfo, ArrayList<AppInfo> visibleAppInfo) {
        this.context = context;
        // Rows keep the order of appInfo. An app counts as visible only if both label and package
        // name match an entry, so the same package under another label stays invisible. Duplicates
        // in visibleAppInfo do no harm because the flag is only ever set to true.
        for (AppInfo app : appInfo) {
            boolean visible = false;
            for (AppInfo appInfoVisible : visibleAppInfo) {
                if(app.appName.equals(appInfoVisible.appName) && app.packageName.equals(appInfoVisible.packageName)){
                    visible = true;
                }
            }
            appInfoViews.add(new AppInfoView(app.appName, app.packageName, visible));
        }
    }

    @Override
    public int getCount() {
        return appInfoViews.size();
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
        ViewHolder holder;

        // A recycled row already carries its ViewHolder in the view tag, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.single_list_item, parent, false);
            holder.txtName = convertView.findViewById(R.id.aNametxt);
            holder.icon = convertView.findViewById(R.id.appIconIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(appInfoViews.get(position).appName);

        AppInfoView appInfoView = appInfoViews.get(position);
        // The drawable id is also stored as the icon's tag, so the shown state can be read back
        // from the view without comparing images.
        if(appInfoView.bVisible){
            holder.icon.setTag(R.drawable.eye_visible);
            holder.icon.setImageResource(R.drawable.eye_visible);
        } else {
            holder.icon.setTag(R.drawable.eye_invisible);
            holder.icon.setImageResource(R.drawable.eye_invisible);
        }
        return convertView;
    }
}

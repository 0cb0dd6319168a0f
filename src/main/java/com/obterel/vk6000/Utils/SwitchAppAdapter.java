/*
 * Backs the app-switcher list. The constructor parses the visible-app preference, a JSON array of
 * objects with appName and packageName, into appInfo. getView shows each name as a row; tapping it
 * launches that package through AppLaunchers and then dismisses the dialog that owns the list.
 */
package com.obterel.vk6000.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obterel.vk6000.Activities.AppSwitcher.AppInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchAppAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView txtName;
    }

    /**
     * Filled once in the constructor and read by position in getCount and getView.
     */
    public final ArrayList<AppInfo> appInfo = new ArrayList<AppInfo>();

    public final ArrayList<Integer> imageList = new ArrayList<Integer>();

    Context mContext;

    /**
     * Closed after an app is launched from a row.
     */
    Dialog mParent;

    public SwitchAppAdapter(Context c, Dialog parent){
        mContext = c;
        mParent = parent;

        try {
            VKPreferenceManager  vk = VKPreferenceManager.getInstance();
            String strAppInfo = vk.getPreference(VKPreferenceManager.VISIBLE_APP_IDX);

            // Any JSON failure is swallowed and keeps the entries added before it. For example, a
            // bad element at index 2 leaves entries 0 and 1 in the list, and unparseable text
            // leaves it empty.
            try {
                JSONArray arr = new JSONArray(strAppInfo);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    
                    appInfo.add(
                        new AppInfo(
                            obj.getString("appName"),
                            obj.getString("packageName") 
                        )
                    );
                }
                
            } catch (Exception e) {
            }
        }
        catch(FileIntegrityException e){
            // A failed preference read shows an alert built by the exception and leaves the list
            // empty.
            e.createBackToStartPageAlert(c).show();
        }
    }

    @Override
    public int getCount() {
        return appInfo.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the AppInfo; callers needing the app must index
        // appInfo.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the name view only for new rows; recycled rows reuse the ViewHolder
        // stored in the tag.
        if (convertView == null) {
            // Creates a ViewHolder and stores a reference to the child view
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.app_single_list_item, parent, false);
            holder.txtName = (TextView) convertView.findViewById(R.id.appName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(appInfo.get(position).appName);
        // The listener is set again on each bind because a recycled view may have shown another
        // position; the final position is captured for the click.
        holder.txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches with the application context, which outlives the dialog being dismissed
                // right after.
                AppLaunchers.openApp(mContext.getApplicationContext(), appInfo.get(position).appName, appInfo.get(position).packageName);
                mParent.dismiss();
            }
        });

        return convertView;
    }
}

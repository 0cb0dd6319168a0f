/*
 * Shows saved log files as an expandable list in which each subdirectory of the hosting
 * LoadLogActivity's mPath is a group and each file inside it whose name contains ".vklog" is a
 * child. prepareFileList refills the shared groups and childs lists, orders the directories by
 * numeric name, highest first, and installs a new FileViewAdapter over those same lists. The
 * adapter shows group names reformatted as dates and child rows with each file's last-modified
 * time. Tapping a child passes the file's full path to loadLogToView, and the export button calls
 * sendLog. onCreateView must run before prepareFileList, because it sets mActivity and
 * logFileListView.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadLogFileListFragment extends Fragment {
    /**
     * groups holds one map per directory, keyed "group" with the directory name. childs holds, at
     * the same index, that directory's log entries keyed "child". The two lists must keep the same
     * length and order, or a group's header and its children stop matching.
     */
    List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
    List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
    /**
     * Reads groups and childs only by position. It keeps its own references to the lists it is
     * given, which prepareFileList passes as the fragment's lists.
     */
    class FileViewAdapter extends BaseExpandableListAdapter
    {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child and group id is 0 and hasStableIds returns false, so the list cannot use
            // ids to tell rows apart.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            Map<String, String> child = (Map<String, String>)getChild(groupPosition, childPosition);
            String childString = child.get("child");
            RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.log_child, null);
            TextView tv = (TextView)layout.findViewById(R.id.logChild);
            tv.setText(childString);
            Map<String, String> parentMap = groups.get(groupPosition);
            String parentString = parentMap.get("group");
            String item = childs.get(groupPosition).get(childPosition).get("child");
            final StringBuilder sb = new StringBuilder();
            // Builds the path <mPath>/<group directory>/<child file name>. The same path is used
            // for the timestamp and for the click handler.
            sb.append(((LoadLogActivity) mActivity).mPath.getAbsolutePath()).append(File.separator).append(parentString).append(File.separator).append(item);
            File file = new File(sb.toString());
            Date modifiedDate = new Date(file.lastModified());
            // "kk" gives hours 1 to 24, so a file saved just after midnight shows hour 24 rather
            // than 00.
            SimpleDateFormat modifiedDateFormat = new SimpleDateFormat("yyyyMMdd kk:mm:ss");
            String modifiedDateString = modifiedDateFormat.format(modifiedDate);
            TextView savedTime = (TextView)layout.findViewById(R.id.logSavedTime);
            savedTime.setText(modifiedDateString);
            // Only the name text view is clickable. The final StringBuilder lets the listener keep
            // the path built for this row.
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    ((LoadLogActivity)mActivity).loadLogToView(sb.toString());
                }
            });
            // Copies the selected state of the view being recycled onto the new layout, because
            // the old view itself is discarded.
            if(convertView != null)
                layout.setSelected(convertView.isSelected());
            return layout;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }


        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group name is parsed as yyyyMMdd and shown as "EEE, d MMM yyyy". If parsing
            // fails, the stack trace is printed and the header text stays empty.
            Map<String, String> groupMap = groups.get(groupPosition);
            String date = groupMap.get("group");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date formatedDate = null;
            String newDateString = "";
            try {
                formatedDate = formatter.parse(date);
                SimpleDateFormat newDateFormatter = new SimpleDateFormat("EEE, d MMM yyyy");
                newDateString = newDateFormatter.format(formatedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Uses the context passed to the constructor, whereas child rows use mActivity's
            // inflater.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.log_group, null);
            TextView tv = (TextView)layout.findViewById(R.id.logParent);
            tv.setText(newDateString);
            return layout;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        private Context context;

        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;

        public FileViewAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childs)
        {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }


    }

    protected ExpandableListView logFileListView;
    protected ImageButton exportBtn;
    private Activity mActivity;

    /**
     * Clears both lists first, so calling this again does not duplicate entries. If mPath does not
     * exist or cannot be listed, the lists are left empty and no new adapter is installed.
     */
    public void prepareFileList()
    {
        groups.clear();
        childs.clear();
        if(((LoadLogActivity)mActivity).mPath.exists())
        {
            File[] fileList = ((LoadLogActivity)mActivity).mPath.listFiles();
            if(fileList == null)
            {
                return;
            }
            // Newest (highest numbered) folders first
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Subtracts the parsed numbers in reverse order so that the larger name sorts
                    // first. For names "20" and "3", 3 - 20 = -17, which puts "20" before "3".
                    return extractNumber(f2.getName()) - extractNumber(f1.getName());
                }
                // Any name that Integer.parseInt rejects, including numbers beyond int range,
                // counts as 0 and so sorts after every positive-numbered directory.
                private int extractNumber(String name) {
                    int i = 0;
                    try {
                        i = Integer.parseInt(name);
                    } catch (Exception e) {
                        i = 0;
                    }
                    return i;
                }
            });
            for(File file: fileList)
            {
                // Plain files directly under mPath are skipped; only directories become groups.
                if(file.isDirectory())
                {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("group", file.getName());
                    groups.add(map);
                    List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
                    // Children keep the order returned by listFiles and are not sorted.
                    for(File fileChild: file.listFiles())
                    {
                        // Uses contains rather than endsWith, so a name such as "a.vklog.bak" is
                        // listed too.
                        if(fileChild.getName().contains(".vklog"))
                        {
                            Map<String, String> subMap = new HashMap<String, String>();
                            subMap.put("child", fileChild.getName());
                            childList.add(subMap);
                        }

                    }
                    // The child list is added even when it is empty, so a directory with no logs
                    // still shows as a group with zero children and the indexes stay aligned.
                    childs.add(childList);
                }
            }
            FileViewAdapter adapter = new FileViewAdapter(mActivity, groups, childs);
            logFileListView.setAdapter(adapter);
            // When a row is selected, for example by key navigation, its view is marked as
            // selected.
            logFileListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    arg1.setSelected(true);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the list and the export button, and stores getActivity() in mActivity, which the
        // adapter and the click handlers cast to LoadLogActivity.
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);
        logFileListView = (ExpandableListView)view.findViewById(R.id.logFileListView);
        exportBtn = (ImageButton)view.findViewById(R.id.exportBtn);
        VKSettingButtonOnTouchListener touchListener = new VKSettingButtonOnTouchListener();
        touchListener.setResources(getResources());
        exportBtn.setOnTouchListener(touchListener);
        mActivity = getActivity();
        exportBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                ((LoadLogActivity)mActivity).sendLog();
            }
        });
        return view;
    }
}

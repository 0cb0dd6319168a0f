package com.obterel.vk6000.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obterel.vk6000.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download list: one group per box (key "group") with its viewers as checkable children (key
 * "child"). Groups are always expanded. The list's multiple choice mode checks a child row, and
 * the row records that state here, where the download button reads it.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<Map<String, String>> groups;
    private List<List<Map<String, String>>> children;
    /**
     * Group index to one checked flag per child, filled for every group when the adapter is built.
     */
    private HashMap<Integer, boolean[]> mChildCheckStates = new HashMap<>();

    /**
     * children must hold a list for every group index. Each group gets one false flag per child,
     * so nothing starts checked.
     */
    public ExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        for (int i = 0; i < groups.size(); i++) {
            mChildCheckStates.put(i, new boolean[children.get(i).size()]);
        }
    }

    /**
     * Returns the live map rather than a copy: checks made later show up in what the download
     * button reads.
     */
    public HashMap<Integer, boolean[]> getChildCheckStates() {
        return mChildCheckStates;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat from group to group, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The activity blocks group clicks, so the groups are opened here and stay open.
        if (!isExpanded) {
            ((ExpandableListView) parent).expandGroup(groupPosition);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.download_group, parent, false);
        ((TextView) view.findViewById(R.id.groupText)).setText(groups.get(groupPosition).get("group"));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is built on every call and convertView is never reused. The row captures
        // groupPosition and childPosition, so a recycled row would record its check under the
        // wrong child.
        EditCheckableLayout row = new EditCheckableLayout(context, null, R.layout.download_child) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                // Storing the state here keeps the check when the list rebuilds the row.
                mChildCheckStates.get(groupPosition)[childPosition] = checked;
            }
        };
        ((TextView) row.findViewById(R.id.childText)).setText(children.get(groupPosition).get(childPosition).get("child"));
        // Restoring from the map also passes through the override above, which writes the same
        // value back.
        row.setChecked(mChildCheckStates.get(groupPosition)[childPosition]);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

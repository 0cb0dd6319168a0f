/*
 * Feeds an ExpandableListView with one group row per controller record and one child row per
 * mapped device under it. Each entry in groups is a map whose "group" key holds an
 * IpMappingRecord, and every getter looks that record up by position, so each map must carry that
 * key. A group row compares the record's LAN and WAN IPs with the first box ControlBoxBook returns
 * for the controller ID, then shows that box IP or the offline string. The expand icon is replaced
 * by a warning when the controller is offline or when any entry in groupResults matches its IPs. A
 * child row shows the device name, passed through StringTransformer, and the device IP.
 */
package com.obterel.vk6000.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ExpandableMappingTableAdapter extends BaseExpandableListAdapter {

	/**
	 * setGroups swaps this list without calling notifyDataSetChanged, so a caller must request the
	 * refresh itself.
	 */
	List<Map<String,IpMappingRecord>> groups;
	private Context context;
	/**
	 * Iterated on every group render, so it must not be null; an empty list simply flags no group.
	 */
	ArrayList<CGIResult> groupResults;

	public ExpandableMappingTableAdapter(Context context,
			List<Map<String, IpMappingRecord>> groups,ArrayList<CGIResult> results) {
		this.groups = groups;
		this.context = context;
		this.groupResults = results;
	}

	public void setGroups(List<Map<String, IpMappingRecord>> groups) {
		this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		IpMappingRecord controllerRecord = groups.get(groupPosition).get("group");
		MappingData mappingData=controllerRecord.getMappingDatas().get(childPosition);
		return mappingData;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is consistent with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		IpMappingRecord controllerRecord = groups.get(groupPosition).get("group");
		MappingData mappingData=controllerRecord.getMappingDatas().get(childPosition);
		//传入二级标签布局
		RelativeLayout relativeLayout = (RelativeLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lan_child, null);
		//设置二级标签中文本内容
		TextView nameView = (TextView)relativeLayout.findViewById(R.id.lanDeviceName);
		// The raw device name is passed through hexToStringUnicode before display; the IP below is
		// shown as stored.
		StringTransformer transformer = new StringTransformer();
		String deviceName = transformer.hexToStringUnicode(mappingData.getDeviceName());
		nameView.setText(deviceName);
		
		TextView ipView = (TextView)relativeLayout.findViewById(R.id.lanDeviceIP);
		ipView.setText(mappingData.getIp());

		return relativeLayout;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		IpMappingRecord controllerRecord = groups.get(groupPosition).get("group");
		return controllerRecord.getMappingDatas().size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		//groups保存一级标签的显示内容
		return groups.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return groups.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		
		IpMappingRecord controllerRecord = groups.get(groupPosition).get("group");
		//传入一级标签布局
		RelativeLayout relativeLayout = (RelativeLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.controller_record, null);
		//设置一级标签中文本内容
		TextView nameView = (TextView)relativeLayout.findViewById(R.id.controllerName);
		nameView.setText(controllerRecord.getControllerName());
		
		TextView ipView=(TextView)relativeLayout.findViewById(R.id.controllerIp);
		
		ControlBoxBook mBook = ControlBoxBook.getInstance();
		// Only the first returned box is used; an empty result means the controller is treated as
		// offline.
		ArrayList<ControlBox> arrayList=mBook.getBoxByDid(controllerRecord.getControllerId(), 2);
		String ipStr;
		//控制器不在线
		if(arrayList.isEmpty())
			ipStr=MainApplication.getContext().getResources().getString(R.string.offline);
		//控制器在线
		else
		{
			if(controllerRecord.getLanIp().equals(arrayList.get(0).getIp())||controllerRecord.getWanIp().equals(arrayList.get(0).getIp()))
				ipStr=arrayList.get(0).getIp();
			else
				ipStr=MainApplication.getContext().getResources().getString(R.string.offline);
		}
		ipView.setText(ipStr);

		ImageView iconView=(ImageView)relativeLayout.findViewById(R.id.iconView);
		// The drawable names run opposite to the state: an expanded group gets the collapsed
		// image.
		if (isExpanded) 
			iconView.setBackgroundResource(R.drawable.collapsed);
		else
			iconView.setBackgroundResource(R.drawable.expanded);
		iconView.setClickable(true);
		// The position is kept in the tag so the listener reads it from the clicked view rather
		// than from the render call.
		iconView.setTag(groupPosition);

		// Captured at render time, so a click collapses a group drawn expanded and expands one
		// drawn collapsed; the list redraws the row afterwards with the new state.
		final boolean groupExpanded=isExpanded;
		final ExpandableListView parentListView=(ExpandableListView)parent;
		
		iconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ImageView imView=(ImageView)view;
				int groupPosition=(Integer)imView.getTag();
				
				if (groupExpanded) 
					parentListView.collapseGroup(groupPosition);
				else
					parentListView.expandGroup(groupPosition);
			}
		});
		
		// A warning replaces the expand/collapse image set above, although the icon stays
		// clickable and still toggles the group.
		for(CGIResult result : groupResults)
		{
			if(result.getIp().equals(controllerRecord.getLanIp())||
					result.getIp().equals(controllerRecord.getWanIp()))
				iconView.setBackgroundResource(R.drawable.warning);
		}
		
		// Offline is detected by comparing text with the same offline resource used above, so both
		// must come from R.string.offline.
		if(ipStr.equals(MainApplication.getContext().getResources().getString(R.string.offline)))
			iconView.setBackgroundResource(R.drawable.warning);

		
		return relativeLayout;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

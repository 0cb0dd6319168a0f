/*
 * An ArrayAdapter that shows each LogItem as a row containing its time and its text. getItem reads
 * from the list reference kept by the constructor, which is the same list given to the base
 * adapter. getView wraps the inflated resource in a new LinearLayout only when there is no view to
 * recycle.
 */
package com.obterel.vk6000.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterel.vk6000.Model.LogItem;
import com.obterel.vk6000.R;

import java.util.List;

public class LogItemAdapter extends ArrayAdapter<LogItem>{
	private List<LogItem> logItemList;
	private int resource;
	public LogItemAdapter(Context context, int resource, List<LogItem> objects)
	{
		super(context, resource, objects);
		this.logItemList = objects;
		this.resource = resource;
	}
	@Override
	public LogItem getItem(int position)
	{
		return this.logItemList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;
		final LogItem item = getItem(position);
		if(convertView == null)
		{
			// The resource is inflated as a child of a new LinearLayout (attachToRoot true). A
			// recycled convertView is assumed to be such a wrapper and is cast back to
			// LinearLayout.
			view = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater p = (LayoutInflater)getContext().getSystemService(inflater);
			p.inflate(this.resource, (LinearLayout)view, true);
		}
		else
		{
			view = (LinearLayout)convertView;
		}
		TextView logTime = (TextView)view.findViewById(R.id.logTimeView);
		logTime.setText(item.getLogTime());
		TextView logText = (TextView)view.findViewById(R.id.logTextView);
		logText.setText(item.getLogString());
		
		return view;
	}
	
}

/*
 * Displays one log file as a list of LogItem rows. loadLogToView reads the file line by line,
 * splits each line into a fixed-length timestamp and a message, and hands the list to
 * LogItemAdapter. It must be hosted by LoadLogActivity, whose mSpinner it shows during the load
 * and dismisses once the file is read or fails to open.
 */
package com.obterel.vk6000.Activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obterel.vk6000.Model.LogItem;
import com.obterel.vk6000.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoadLogContentFragment extends Fragment {
    private TextView logFileName;
    protected ListView logListView;
    private LoadLogActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_log, container, false);
        logListView = (ListView) view.findViewById(R.id.logListView);

        logFileName = (TextView) view.findViewById(R.id.subTitle);
        view.setVisibility(View.VISIBLE);
        // The cast ties this fragment to LoadLogActivity; any other host makes it throw
        // ClassCastException here.
        mActivity = (LoadLogActivity) getActivity();
        return view;
    }

    public void loadLogToView(String filePath){
        if(!mActivity.mSpinner.isShowing()){
            mActivity.mSpinner.show();
        }
        BufferedReader br = null;
        File logFile = new File(filePath);
        logFileName.setText(logFile.getName());
        try
        {
            br = new BufferedReader(new FileReader(logFile));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if(mActivity.mSpinner!=null && mActivity.mSpinner.isShowing()) {
                mActivity.mSpinner.dismiss();
            }
            // A missing file leaves the previous list on screen under the new file name and stops
            // without any message.
            return;
        }

        List<LogItem> logs = new ArrayList<>();
        String line;
        // Only used for the length of the timestamp prefix on each log line
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSS");
        // Formatting now with the pattern yields 23 characters (4-digit year, two dashes, space,
        // kk:mm:ss, colon, 3-digit millis); any line of 23 characters or fewer is skipped.
        String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
        try
        {
            while ((line = br.readLine()) != null)
            {
                if(line.length()>currentDateAndTime.length()){
                    String timestamp = line.substring(0, currentDateAndTime.length());
                    // The message starts one character after the timestamp, skipping the
                    // separator, so a 24-character line gives an empty message.
                    String message = line.substring(currentDateAndTime.length()+1, line.length());
                    LogItem tmpItem = new LogItem(message, timestamp);
                    logs.add(tmpItem);
                }
            }
            br.close();
            LogItemAdapter logItemAdapter = new LogItemAdapter(mActivity, R.layout.log_item_layout, logs);
            logListView.setAdapter(logItemAdapter);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after success and after a read failure alike; on IOException no adapter is set,
            // so the previous list stays.
            if(mActivity.mSpinner!=null && mActivity.mSpinner.isShowing()){
                mActivity.mSpinner.dismiss();
            }
        }
    }
}

/*
 * Shows the app's log files in two fragment panes, a file list and the content of one file, and
 * can zip the whole log folder and share it through a chooser. initializeUI runs on every onStart:
 * it sets mPath to the VK6KLogs folder under the external files directory and asks the list
 * fragment to fill itself. loadLogToView picks which panes are visible and forwards the path to
 * LoadLogContentFragment, which shares mSpinner with this activity. On phones the panes act as
 * pages: loadLogToView swaps to the content pane and onBackPressed swaps back before leaving.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoadLogActivity extends Activity {
    /**
     * Log folder, set in initializeUI and zipped as a whole by sendLog; it stays null until the
     * first onStart.
     */
    public File mPath;
    private TextView logView;
    private TextView logFileName;
    private String mFilePath;
    private LoadLogFileListFragment logFileListFragment;
    private LoadLogContentFragment logContentFragment;

    /**
     * Shared with LoadLogContentFragment, which shows and dismisses it around each file load; not
     * cancelable.
     */
    public ProgressDialog mSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!getResources().getBoolean(R.bool.isTablet)){
            Configuration config = getResources().getConfiguration();
            if(config.orientation==Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }

        setContentView(R.layout.activity_load_log);
        Intent intent = getIntent();
        // The extra is cast to String, so a caller that puts any other Serializable under
        // LogFilePath makes this cast throw.
        mFilePath = (String) intent.getSerializableExtra("LogFilePath");

        ImageButton backToLogFileBtn = (ImageButton) findViewById(R.id.backToLogBtn);
        // Routes the on-screen back button through onBackPressed so that on phones it first
        // returns from the content pane to the file list.
        backToLogFileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        VKSettingButtonOnTouchListener onTouchListener = new VKSettingButtonOnTouchListener();
        onTouchListener.setResources(getResources());
        backToLogFileBtn.setOnTouchListener(onTouchListener);

        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String loadingMsg = getString(R.string.IDS_LOADING);
        mSpinner.setMessage(loadingMsg);
        mSpinner.setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initializeUI();
    }

    public void initializeUI(){
        // Recomputed on every onStart; this line only builds the path and does not create the
        // folder.
        mPath = new File(MainApplication.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator+"VK6KLogs");
        Window window = this.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.BLACK);

        // On phones each start resets to the list pane, so returning to the activity shows the
        // file list even if a file was open.
        if(!getResources().getBoolean(R.bool.isTablet)){
            RelativeLayout leftPart = findViewById(R.id.logFileListFragment);
            RelativeLayout rightPart = findViewById(R.id.logContentFragment);
            leftPart.setVisibility(View.VISIBLE);
            rightPart.setVisibility(View.GONE);
        }
        logFileListFragment = (LoadLogFileListFragment) getFragmentManager().findFragmentById(R.id.logFileListFragment);
        logContentFragment = (LoadLogContentFragment) getFragmentManager().findFragmentById(R.id.logContentFragment);
        // prepareFileList runs on every start, so files added while the activity was stopped show
        // up on return.
        logFileListFragment.prepareFileList();
    }

    /**
     * Phones show only the content pane; tablets show both side by side. The file itself is then
     * read by the content fragment.
     */
    public void loadLogToView(String filePath){
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        RelativeLayout leftPart = findViewById(R.id.logFileListFragment);
        RelativeLayout rightPart = findViewById(R.id.logContentFragment);
        if(!isTablet){
            leftPart.setVisibility(View.GONE);
            rightPart.setVisibility(View.VISIBLE);
        }
        else{
            leftPart.setVisibility(View.VISIBLE);
            rightPart.setVisibility(View.VISIBLE);
        }
        logContentFragment.loadLogToView(filePath);
    }

    @Override
    public void onBackPressed() {
        if(!getResources().getBoolean(R.bool.isTablet)){
            RelativeLayout leftPart = findViewById(R.id.logFileListFragment);
            RelativeLayout rightPart = findViewById(R.id.logContentFragment);
            // Back swaps panes only while the content pane is the one showing; from the list it
            // leaves the activity as usual.
            if(leftPart.getVisibility() == View.GONE && rightPart.getVisibility() == View.VISIBLE){
                leftPart.setVisibility(View.VISIBLE);
                rightPart.setVisibility(View.GONE);
            }
            else{
                super.onBackPressed();
            }
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Zips mPath into a yyyyMMdd_logs.zip file in the external files directory; a second send on
     * the same day overwrites it, since FileOutputStream truncates the file. If zipping fails,
     * nothing is sent and no message is shown.
     */
    public void sendLog(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDateAndTime = sdf.format(new Date());
        String zipFilePath = MainApplication.getContext().getExternalFilesDir(null) + File.separator + currentDateAndTime +"_logs.zip";
        if(zipFileAtPath(mPath.getAbsolutePath(), zipFilePath)){
            File zipFile = new File(zipFilePath);
            // The authority is the package name plus .provider; getUriForFile throws unless a
            // FileProvider with that authority covers this file.
            Uri path = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", zipFile);
            Intent email = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the chooser to mail-capable apps; the body carries device
            // model, SDK level, app version and checksum for whoever reads the logs.
            email.setType("message/rfc822");
            StringBuilder sb = new StringBuilder();
            sb.append("Device model = ");
            sb.append(DeviceInfo.getDeviceName());
            sb.append("\n");
            sb.append("Android version = ");
            sb.append(Build.VERSION.SDK_INT);
            sb.append("\n");
            sb.append("App version = 4.0.393");
            sb.append("\n");
            sb.append("App checksum = ");
            sb.append(MainApplication.getChecksum());
            email.putExtra(Intent.EXTRA_TEXT, sb.toString());
            email.putExtra(Intent.EXTRA_STREAM, path);
            email.putExtra(Intent.EXTRA_SUBJECT, "VK Logs Android Viewer: 4.0.393");
            startActivity(Intent.createChooser(email, "Send VK Log"));
        }
    }

    /**
     * Returns false if any exception occurs while writing, true otherwise. A directory source is
     * walked by zipSubFolder; a single file becomes one entry named after the file.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;
        File sourceFile = new File(sourcePath);
        try{
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                // Passing the parent path length keeps the folder's own name in every entry: for
                // parent /a/files and file /a/files/VK6KLogs/x.txt the entry name is
                // /VK6KLogs/x.txt, with the leading separator.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(sourceFile.getName());
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            }
            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // wrapped file stream; without it the zip would not be readable.
            out.close();
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Recurses depth first with the same basePathLength, so nested files keep their full path
     * below the parent; empty folders add no entry.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input is closed right after its bytes are copied, before the next entry
                // starts.
                origin.close();
            }
        }
    }
}

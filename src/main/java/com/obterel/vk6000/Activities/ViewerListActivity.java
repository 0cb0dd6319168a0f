package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.DownloadBoxInfo;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * The hub after the welcome screen: lists the downloaded viewers (the demo viewers in the assets
 * in demo mode) and opens the one tapped in ViewerActivity. Its buttons open the screens whose Back
 * returns here.
 */
public class ViewerListActivity extends Activity {
    /**
     * Asset folder that holds one folder per demo viewer, laid out like a downloaded viewer:
     * GUI/<x>_<room> and Resource/.
     */
    static final String DEMO_ASSET_DIR = "demo";
    /**
     * Set in onCreate and never cleared here. It is null until the first onCreate.
     */
    private static ViewerListActivity instance = null;
    /**
     * The flat list of every box's viewers, in the order ViewerActivity.prepareViewerList builds
     * it, so a position here is the CurrentViewIdx ViewerActivity expects.
     */
    private ArrayList<ViewerInfo> mViewerInfos = new ArrayList<>();
    private ViewerInfo mSelectedViewerInfo;
    private ListView mViewerListView;

    public static synchronized ViewerListActivity getInstance() {
        return instance;
    }

    public ViewerInfo getSelectedViewerInfo() {
        return mSelectedViewerInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_viewer_list);
        mViewerListView = (ListView) findViewById(R.id.viewerListView);
        mViewerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                openViewer(pos);
            }
        });

        findViewById(R.id.editViewerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewerListActivity.this, EditViewerActivity.class);
                // EditViewerActivity gets a copy of the list, so later rebuilds of mViewerInfos do
                // not change what it received.
                intent.putExtra("ViewerList", new ArrayList<>(mViewerInfos));
                startActivity(intent);
            }
        });
        openOnClick(R.id.ipManageBtn, IpManagementActivity.class);
        openOnClick(R.id.settingBtn, PasswordActivity.class);
        openOnClick(R.id.logBtn, LoadLogActivity.class);
        openOnClick(R.id.aboutBtn, LicenseAppInfoActivity.class);
    }

    private void openOnClick(int buttonId, final Class<?> target) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ViewerListActivity.this, target));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // StartActivity reopens this screen on the next launch when pref 1 holds its class.
            if (!MainApplication.isDemo()) {
                VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.START_VIEW_IDX, ViewerListActivity.class.toString());
            }
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(this).show();
            return;
        }
        // If no boxes are downloaded, this opens DownloadActivity but still falls through and
        // shows an empty list underneath.
        prepareViewerList();

        StringTransformer transformer = new StringTransformer();
        ArrayList<String> names = new ArrayList<>();
        for (ViewerInfo info : mViewerInfos) {
            // Viewer names are <idx>_<hex UTF-16 name>[_GUI]; the second field is shown, as in
            // EditViewerActivity.
            StringTokenizer tokenizer = new StringTokenizer(info.getViewerName(), "_");
            String showViewerName = "";
            // A name with fewer than two "_" fields is shown as an empty row, which keeps the row
            // positions aligned with mViewerInfos.
            if (tokenizer.countTokens() >= 2) {
                tokenizer.nextToken();
                showViewerName = transformer.hexToStringUnicode(tokenizer.nextToken());
            }
            names.add(showViewerName);
        }
        mViewerListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Rebuilds mViewerInfos. With no downloaded boxes the download screen is opened instead.
     */
    public void prepareViewerList() {
        mViewerInfos.clear();
        if (MainApplication.isDemo()) {
            mViewerInfos.addAll(loadDemoViewers());
            return;
        }
        try {
            // After a read failure, the list goes on with whatever boxList already holds.
            DownloadViewerBook.loadViewerListFromFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This check runs on every onStart, so returning here with no boxes opens the download
        // screen again.
        if (DownloadViewerBook.boxList.isEmpty()) {
            startActivity(new Intent(this, DownloadActivity.class));
        } else {
            for (DownloadBoxInfo downloadBoxInfo : DownloadViewerBook.boxList) {
                mViewerInfos.addAll(downloadBoxInfo.getViewerInfos());
            }
        }
    }

    /**
     * One ViewerInfo per folder under DEMO_ASSET_DIR, with asset-relative paths: ViewerActivity
     * reads the GUI file from the assets and copies the GUI folder into the files directory.
     */
    private ArrayList<ViewerInfo> loadDemoViewers() {
        ArrayList<ViewerInfo> list = new ArrayList<>();
        try {
            LinkedHashSet<String> viewers = new LinkedHashSet<>();
            for (String entry : getAssets().list(DEMO_ASSET_DIR)) {
                // An asset manager may also name the files inside the folders ("<viewer>/GUI/...").
                viewers.add(entry.split("/")[0]);
            }
            for (String viewer : viewers) {
                String viewerPath = DEMO_ASSET_DIR + "/" + viewer;
                String[] guiFiles = getAssets().list(viewerPath + "/" + DownloadTask.XML_DIR);
                // A folder with no GUI files is skipped, so list positions count only the viewers
                // that can be opened.
                if (guiFiles == null || guiFiles.length == 0) {
                    continue;
                }
                ViewerInfo info = new ViewerInfo();
                info.setViewerName(viewer);
                info.setViewerPath(viewerPath);
                info.setXmlPath(viewerPath + "/" + DownloadTask.XML_DIR + "/" + guiFiles[0]);
                info.setResPath(viewerPath + "/" + DownloadTask.RES_DIR);
                // Only the first GUI file is used. Its second "_" field becomes the room name:
                // "3_Lobby" gives "Lobby". With no "_", no room is set.
                StringTokenizer token = new StringTokenizer(guiFiles[0], "_");
                token.nextToken();
                if (token.hasMoreTokens()) {
                    info.setRoomName(token.nextToken());
                }
                list.add(info);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Opens ViewerActivity on the viewer at pos. Outside demo mode it passes the controllers' LAN
     * and WAN addresses from the IP mapping table, LAN first, as ViewerActivity.prepareConnectIp
     * orders them.
     */
    public void openViewer(int pos) {
        // pos indexes mViewerInfos directly, which matches because the list rows were built from
        // it in the same order.
        mSelectedViewerInfo = mViewerInfos.get(pos);
        Intent intent = new Intent(this, ViewerActivity.class);
        intent.putExtra("CurrentView", mSelectedViewerInfo);
        intent.putExtra("CurrentViewIdx", pos);
        if (MainApplication.isDemo()) {
            intent.putExtra("AssetXmlPath", mSelectedViewerInfo.getXmlPath());
        } else {
            Queue<String> connectQ = new LinkedList<>();
            if (mSelectedViewerInfo.getConnectionList() != null) {
                IpMappingTable table = IpMappingTable.getInstance();
                for (ControllerInfo cInfo : mSelectedViewerInfo.getConnectionList()) {
                    // A controller with no mapping record adds no address.
                    IpMappingRecord record = table.getMappingRecord(cInfo.getDid());
                    if (record == null) {
                        continue;
                    }
                    // Empty addresses and ones already queued are skipped. Two controllers behind
                    // the same LAN address give a single entry.
                    if (!record.getLanIp().isEmpty() && !connectQ.contains(record.getLanIp())) {
                        connectQ.add(record.getLanIp());
                    }
                    if (!record.getWanIp().isEmpty() && !connectQ.contains(record.getWanIp())) {
                        connectQ.add(record.getWanIp());
                    }
                }
            }
            // toArray yields an Object[], which is Serializable. With no controllers, or no
            // records found, an empty array is passed.
            intent.putExtra("ConnectQ", (Serializable) connectQ.toArray());
        }
        startActivity(intent);
    }
}

/*
 * Lists downloaded viewers in a grid and lets the user inspect, delete or re-download each one,
 * and set a custom background image. Tile 0 is an inserted add-viewer tile that opens
 * DownloadActivity. An update runs GetInfoTask for one viewer's IP, and DiscoveryMessageHandler
 * sorts the reply into the no-key and with-key maps, then starts DownloadTask or asks for an
 * access key through createAccessKeyDialog. onTaskCompleted, which is given to each DownloadTask,
 * shows success once viewerNotCompleted is empty and otherwise prompts for the key again. The
 * background is a copy stored as bg_img in the app files directory and cached in
 * MainApplication.mLruCache.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class EditViewerActivity extends Activity {
    /**
     * The value is in milliseconds. The grid click listener compares it with lastClickTime, so a
     * second tap on tile 0 less than one second after a launch does not open DownloadActivity
     * again.
     */
    static private final int FAST_CLICK_DELAY_TIME = 1000;//on-click diff time threshold for fast-click avoidance
    /**
     * Assigned in onCreate to the most recently created activity and returned by getInstance.
     */
    private static EditViewerActivity instance = null;
    /**
     * Filled from the "ViewerList" intent extra, with the add-viewer placeholder at index 0. Grid
     * positions, adapter array indices and this list's indices line up, which deleteAlert relies
     * on when it removes by position.
     */
    private ArrayList<ViewerInfo> mViewerInfos = new ArrayList<>();
    private GridView mGridView ;
    /**
     * Viewer whose name, path and MAC the message handler checks against the control box.
     * updateViewerByIdx sets it, but getView also assigns it for every non-placeholder tile it
     * binds, so it holds whichever of those calls ran last.
     */
    private ViewerInfo mSelectedViewerInfo;
    private GridViewCustomAdapter mAdapter;
    private Button mDoneBtn;
    /**
     * Horizontal progress dialog handed to every DownloadTask. It is created cancelable, and
     * updateViewerByIdx makes it non-cancelable before a download can start.
     */
    ProgressDialog mProgressDialog;
    /**
     * Non-cancelable spinner shown while GetInfoTask queries the box. It is dismissed on
     * GET_INFO_DONE or when the access-key dialog is cancelled.
     */
    ProgressDialog mSpinner;
    /**
     * Maps a box IP to the viewer names to update at that IP. updateViewerByIdx resets it to a
     * single entry before each query.
     */
    Map<String, ArrayList<String>> selectedViewerInfoList = new HashMap<>();
    /**
     * IPs whose box needs no access key and whose viewer was found in DownloadViewerBook. These
     * are downloaded at once, with the current accessKey.
     */
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey = new HashMap<>();
    /**
     * IPs whose box reports access-key type 2 or 3. They are moved into viewerNotCompleted and
     * downloaded only after the user enters a key.
     */
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey = new HashMap<>();
    /**
     * Entries still waiting for a key-protected download. It is passed as the second argument to
     * DownloadTask and checked in onTaskCompleted to choose between the success dialog and another
     * key prompt.
     */
    Map<String, ArrayList<String>> viewerNotCompleted = new HashMap<>();
    /**
     * Set by the handler just before the first download of an update. Until then onTaskCompleted
     * ignores every callback.
     */
    boolean bTryAccessKey = false;
    /**
     * Last key typed in the access-key dialog. It starts empty, and that empty value is what the
     * first no-key DownloadTask receives.
     */
    private String accessKey = "";
    OnTaskCompleted onTaskCompleted;
    /**
     * Shared buffer where the handler collects error text. Any text in it stops the download, and
     * after the text is shown the buffer is replaced with a new empty one.
     */
    StringBuffer alertMsg = new StringBuffer();
    NetworkReceiver mReceiver = null;
    private long lastClickTime = 0;
    private AlertDialog mAccessKeyDialog;
    /**
     * mPos records the last tapped grid position. m_gridIdx records the tile whose update button
     * was pressed and is passed to DownloadTask.setViewerIdx.
     */
    int mPos=0;
    int m_gridIdx=0;

    public static synchronized EditViewerActivity getInstance() {
        return instance;
    }
    public GridViewCustomAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Builds, without showing, the key prompt whose message is upgradeInfo, a newline, then the
     * standard access-key text. OK snapshots viewerNotCompleted, empties it and reruns
     * DownloadTask with the snapshot as input and the emptied map for entries still pending.
     * Cancel drops the three selection maps and the spinner.
     */
    private AlertDialog createAccessKeyDialog(String upgradeInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_access_key, null);

        // The length hint is only ever made visible. No listener in this dialog hides it again.
        final TextView exceedLenMsg = (TextView)dialogView.findViewById(R.id.accessKeyOutOfRangeHint);

        // The maximum key length comes from a resource, so the limit can change without touching
        // this code.
        int accessKeyLen = getResources().getInteger(R.integer.access_key_length);

        StringBuffer sb = new StringBuffer();

        sb.append(upgradeInfo.toString()).append("\n").append(getString(R.string.IDALERT_ACCESS_ALERT_MESSAGE));
        TextView accessKeyMsg = (TextView) dialogView.findViewById(R.id.accessKeyMsg);
        accessKeyMsg.setText(sb.toString());

        final EditText accessKeyField = (EditText) dialogView.findViewById(R.id.accessKeyField);
        // This filter array is replaced by the setFilters call below, which keeps the same length
        // limit and adds the character check.
        accessKeyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(accessKeyLen)});

        accessKeyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text before the edit. The hint therefore appears when
                // the field already holds the full length and another key is pressed, not when the
                // last allowed character is typed.
                if (s.length() >= accessKeyLen) {
                    exceedLenMsg.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Filters run in order: the length filter trims the insertion, then the character filter
        // accepts or rejects the whole inserted chunk. Pasting "ab-c" inserts nothing because '-'
        // is outside the allowed set, while "ab_c" goes in unchanged.
        accessKeyField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(accessKeyLen),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Deletions arrive with an empty source and are passed through unchanged.
                        // The regex with + would not match an empty string.
                        if(source.equals("")){ // for backspace
                            return source;
                        }
                        if(source.toString().matches("[a-zA-Z0-9@#_. ]+")){
                            return source;
                        }
                        return "";
                    }
                }
        });
        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress dialog is shown before the task starts. The typed key is
                        // kept in accessKey so later downloads from the handler reuse it.
                        mProgressDialog.show();
                        TextView accessKeyField = (TextView) dialogView.findViewById(R.id.accessKeyField);
                        accessKey = accessKeyField.getText().toString();

                        DownloadTask downloadTask = new DownloadTask(EditViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);
                        // The task needs a copy because viewerNotCompleted is emptied next and
                        // handed over as the map where the task records what is still pending.
                        // onTaskCompleted then reads that map to decide whether to prompt again.
                        Map<String, ArrayList<String>> viewAccessNoKey = new HashMap<>();
                        viewAccessNoKey.putAll(viewerNotCompleted);
                        viewerNotCompleted.clear();
                        downloadTask.execute(viewAccessNoKey, viewerNotCompleted);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling abandons the current update. viewerNotCompleted keeps its
                        // entries until the handler clears it at the start of the next download.
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();
                        dialog.dismiss();
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                    }
                });
        // Replacing the shared buffer means the handler's alert check, which runs right after this
        // dialog is built, finds no text and shows no second dialog.
        alertMsg = new StringBuffer();
        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Use portrait for phone
        if (!getResources().getBoolean(R.bool.isTablet) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        setContentView(R.layout.activity_edit_viewer);
        mGridView = (GridView) findViewById(R.id.editViewerGridView);
        // The extra must hold an ArrayList of ViewerInfo. An empty list gets no add tile and
        // produces an empty grid.
        mViewerInfos = (ArrayList<ViewerInfo>)getIntent().getSerializableExtra("ViewerList");
        // The placeholder is inserted only if the first entry is not already the add label,
        // compared ignoring case, so a list that already carries it is not doubled. For example,
        // [A, B] becomes [Add, A, B].
        if(!mViewerInfos.isEmpty() && !mViewerInfos.get(0).getViewerName().equalsIgnoreCase(getResources().getString(R.string.IDS_ADD_VIEWER))) {
            ViewerInfo tmpAddBtn = new ViewerInfo();
            tmpAddBtn.setViewerName(getResources().getString(R.string.IDS_ADD_VIEWER));
            mViewerInfos.add(0, tmpAddBtn);
        }
        mDoneBtn = (Button)findViewById(R.id.editDoneButton);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Cancelable at first. updateViewerByIdx turns cancel off before any download can show
        // this dialog.
        mProgressDialog = new ProgressDialog(this, R.style.Theme_Aten_Dialog_Alert);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

        // DownloadTask reports here with its message. When all key-protected entries are done, the
        // selections are cleared and a success dialog is shown. Otherwise the key prompt is
        // reopened, using the task's message as its header.
        onTaskCompleted = new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String alertMsg) {
                if (bTryAccessKey) {
                    if (viewerNotCompleted.isEmpty()) {
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditViewerActivity.this);
                        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                        TextView alertMsgField = (TextView) dialogView.findViewById(R.id.alertMsg);
                        alertMsgField.setText(getResources().getString(R.string.IDS_DOWNLOAD_SUCCESS));
                        builder.setView(dialogView)
                                // Add action buttons
                                .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dlgSuccess = builder.create();

                        dlgSuccess.setCanceledOnTouchOutside(false);
                        dlgSuccess.setCancelable(false);
                        dlgSuccess.show();
                    } else {
                        mAccessKeyDialog = createAccessKeyDialog(alertMsg);
                        mAccessKeyDialog.setCanceledOnTouchOutside(false);
                        mAccessKeyDialog.setCancelable(false);
                        mAccessKeyDialog.show();
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity receiver is registered on every resume outside demo mode and
        // unregistered in onPause.
        if(!MainApplication.isDemo()) {
            mReceiver = new NetworkReceiver();
            registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onPause() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        // Dropping the drawable releases the background bitmap while the activity is paused.
        // loadBackground in onStart sets it again when the activity comes back through onStart.
        ImageView iv = (ImageView) this.findViewById(R.id.bgImgView);
        iv.setImageDrawable(null);
        System.gc();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Open dialogs are dismissed before destruction so that no dialog window outlives the
        // activity.
        if (mSpinner != null && mSpinner.isShowing())
            mSpinner.dismiss();
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (mAccessKeyDialog != null && mAccessKeyDialog.isShowing())
            mAccessKeyDialog.dismiss();

        super.onDestroy();
    }
    /**
     * Overlap Quit Demo button on GridViewCustomAdapter
     */
    public void attachQuitDemoButton(FrameLayout layout)
    {
        // get Image Size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the image size is read, without allocating a bitmap.
        // outWidth and outHeight then size the button.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.demo_quit, options);

        ImageButton quit_button = new ImageButton(MainApplication.getContext());
        // specify position
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(options.outWidth, options.outHeight);
        // Only horizontal gravity is set, so within the FrameLayout the button sits at the
        // top-right corner over the grid.
        lp.gravity = Gravity.RIGHT;
        quit_button.setBackground(getResources().getDrawable(R.drawable.demo_quit));    //set image
        quit_button.setLayoutParams(lp);                           //set position
        quit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quitting leaves demo mode globally, returns to StartActivity and finishes this
                // screen so Back does not come back to the demo grid.
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(EditViewerActivity.this, StartActivity.class);
                startActivity(intent);
                finish();
            }
        });
        VKSettingButtonOnTouchListener listener = new VKSettingButtonOnTouchListener();
        listener.setResources(getResources());
        quit_button.setOnTouchListener(listener);   //highlight button
        layout.addView(quit_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0xFF000000);
        // In demo mode the quit button is added to the activity's own root layout found through
        // the decor view, and that layout is set as the content again.
        if(MainApplication.isDemo()) {
            FrameLayout layout = (FrameLayout)getWindow().getDecorView().findViewById(R.id.editViewerLayout);
            attachQuitDemoButton(layout);
            setContentView(layout);
        }

        // The adapter is rebuilt from mViewerInfos on every start, so open detail views collapse
        // whenever the activity restarts.
        mAdapter = new GridViewCustomAdapter(mViewerInfos.toArray(new ViewerInfo[mViewerInfos.size()]));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l){
                mPos = pos;
                // Only the add tile reacts to item clicks, and not in demo mode. lastClickTime
                // moves only when DownloadActivity is launched: with a launch at 5000 ms, a tap at
                // 5600 ms is ignored and one at 6100 ms launches again.
                if (pos == 0) {
                    if(!MainApplication.isDemo() && ((System.currentTimeMillis() - lastClickTime) >= FAST_CLICK_DELAY_TIME)) {
                        Intent intent = new Intent();
                        intent.setClass(EditViewerActivity.this, DownloadActivity.class);
                        startActivity(intent);
                        lastClickTime = System.currentTimeMillis();
                    }
                }
            }
        });
        // Runs after the demo branch may have re-set the content, because loadBackground looks up
        // bgImgView in the current layout.
        loadBackground();
    }

    /**
     * Uses its own array rather than ArrayAdapter storage. getCount returns the array length, and
     * getView builds a new EditCheckableLayout for every call, ignoring the recycled view.
     * bShowDetailList is a parallel array of per-tile detail flags.
     */
    public class GridViewCustomAdapter extends ArrayAdapter {
        private LayoutInflater inflater=null;
        private ViewerInfo[] mViewerList;
        private boolean[] bShowDetailList;
        /**
         * Holds the tile most recently built by getView.
         */
        public EditCheckableLayout checkableLayout;

        public ViewerInfo[] getViewerList() {
            return mViewerList;
        }

        /**
         * Only the viewer array is swapped. bShowDetailList keeps its previous length and
         * contents.
         */
        public void setViewerList(ViewerInfo[] viewerList) {
            this.mViewerList = viewerList;
        }

        public GridViewCustomAdapter(ViewerInfo[] viewerList) {
            // Resource id 0 and no items are given to the base adapter because counting and view
            // building are overridden to use mViewerList.
            super(MainApplication.getContext(), 0);
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mViewerList = viewerList;
            bShowDetailList = new boolean[viewerList.length];
        }

        @Override
        public int getCount() {
            return mViewerList.length;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            float height = getResources().getDimension(R.dimen.edit_view_grid_height);

            // Position 0 always renders the add tile with the placeholder's name.
            if (i == 0) {
                checkableLayout = new EditCheckableLayout(EditViewerActivity.this, null, R.layout.add_viewer_item);
                checkableLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView newViewer = (TextView)checkableLayout.findViewById(R.id.addViewerTextView);
                newViewer.setText(mViewerList[0].getViewerName());

            } else {
                mSelectedViewerInfo = mViewerList[i];
                final int idx = i;
                if (!bShowDetailList[i]) {
                    checkableLayout = new EditCheckableLayout(EditViewerActivity.this, null, R.layout.edit_grid_item);
                    checkableLayout.setGravity(Gravity.CENTER);
                    StringTransformer strToHex = new StringTransformer();
                    TextView textView = (TextView)checkableLayout.findViewById(R.id.textView);

                    // The displayed name is the second underscore-separated token of the viewer
                    // name, converted by hexToStringUnicode. For "X_Y_Z", "Y" is converted, while
                    // a name with fewer than two tokens shows blank.
                    StringTokenizer tokenizer = new StringTokenizer(mSelectedViewerInfo.getViewerName(), "_");
                    String showViewerName;
                    if(tokenizer.hasMoreTokens() && tokenizer.countTokens() >= 2) {
                        tokenizer.nextToken();
                        showViewerName = strToHex.hexToStringUnicode(tokenizer.nextToken());
                    } else {
                        showViewerName = "";
                    }
                    textView.setText(showViewerName);

                    Button updateButton = (Button)checkableLayout.findViewById(R.id.updateButton);

                    // Updating is disabled in demo mode. The tile index is saved in m_gridIdx so
                    // the later DownloadTask knows which tile it serves.
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!MainApplication.isDemo()) {
                                m_gridIdx=idx;
                                updateViewerByIdx(idx);
                            }
                        }
                    });

                    Button removeButton = (Button)checkableLayout.findViewById(R.id.removeButton);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!MainApplication.isDemo()) {
                                // The same decoded name shown on the tile is used in the delete
                                // confirmation text.
                                deleteAlert(showViewerName, idx);
                            }
                        }
                    });

                    Button showViewerDetailButton = (Button)checkableLayout.findViewById(R.id.viewerDetailButton);
                    showViewerDetailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // notifyDataSetChanged makes the grid call getView again, which now
                            // picks the detail layout for this index.
                            bShowDetailList[idx] = true;
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    // The detail layout shows the model, MAC and IP, plus the DIDs of the
                    // connected controllers joined by " ,". Controllers with DIDs 1, 2 and 3 show
                    // "1 ,2 ,3", and a null connection list shows nothing.
                    checkableLayout = new EditCheckableLayout(EditViewerActivity.this, null, R.layout.edit_viewer_info);
                    checkableLayout.setGravity(Gravity.CENTER);

                    TextView modelName = (TextView)checkableLayout.findViewById(R.id.modelNameView);
                    modelName.setText(mSelectedViewerInfo.getModelName());
                    TextView macContent = (TextView)checkableLayout.findViewById(R.id.macContentTextView);
                    macContent.setText(mSelectedViewerInfo.getDownloadMac());
                    TextView ipContect = (TextView)checkableLayout.findViewById(R.id.ipContentTextView);
                    ipContect.setText(mSelectedViewerInfo.getDownloadIp());
                    TextView ctrContent = (TextView)checkableLayout.findViewById(R.id.controllerContentTextView);
                    StringBuffer sb = new StringBuffer();
                    if(mSelectedViewerInfo.getConnectionList() != null) {
                        for (int j = 0; j < mSelectedViewerInfo.getConnectionList().size(); j++) {
                            sb.append(mSelectedViewerInfo.getConnectionList().get(j).getDid());
                            if (j < (mSelectedViewerInfo.getConnectionList().size() - 1)) {
                                sb.append(" ,");
                            }
                        }
                    }
                    ctrContent.setText(sb.toString());

                    Button hideViewerDetailButton = (Button)checkableLayout.findViewById(R.id.hideViewerDetailButton);
                    hideViewerDetailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bShowDetailList[idx] = false;
                            notifyDataSetChanged();
                        }
                    });
                }

            }
            return checkableLayout;
        }

        /**
         * Starts a single-viewer update: the map is reset to this viewer's IP and name, that IP is
         * queued for GetInfoTask, and the reply arrives on myMessageHandler as GET_INFO_DONE. The
         * spinner blocks input until then. The with-key and no-key maps are not cleared here, and
         * the handler adds to them.
         */
        public void updateViewerByIdx(final int idx) {

            ArrayList<String> viewerList = new ArrayList<String>();
            viewerList.add(mViewerList[idx].getViewerName());
            selectedViewerInfoList.clear();
            selectedViewerInfoList.put(mViewerList[idx].getDownloadIp(), viewerList);
            Queue<String> queue = new LinkedList<String>();
            mSelectedViewerInfo = mViewerList[idx];
            queue.offer(mViewerList[idx].getDownloadIp());
            GetInfoTask task = new GetInfoTask(queue, 2, GetInfoTask.Type.AUTO_SEARCH,null);
            task.execute(myMessageHandler, null, null);
            mSpinner.setCanceledOnTouchOutside(false);
            mSpinner.setCancelable(false);
            mSpinner.show();

            // Made non-cancelable ahead of time because the handler may start a DownloadTask using
            // this dialog without changing its settings.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }


        /**
         * Asks before deleting. On confirmation the viewer is removed from DownloadViewerBook and
         * from mViewerInfos, the DIDs no other viewer uses are dropped from IpMappingTable, the
         * table is saved, and the adapter array is rebuilt.
         */
        public void deleteAlert(final String viewerName, final int idx) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditViewerActivity.this);
            LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsgField = (TextView) dialogView.findViewById(R.id.alertMsg);
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.IDS_DELETE)).append(" "+viewerName);
            MainApplication.appendLogWithId(sb.toString(), "00001032");
            alertMsgField.setText(sb.toString());
            builder.setView(dialogView)
                    // Add action buttons
                    .setPositiveButton(R.string.IDS_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DownloadViewerBook downlodViewerBook = DownloadViewerBook.getInstance();
                            try {
                                ArrayList<ViewerInfo> deleteList = new ArrayList<>();
                                // The grid position is used directly as an index into
                                // mViewerInfos. Both hold the placeholder at index 0, so position
                                // and index match.
                                deleteList.add(mViewerInfos.get(idx));
                                downlodViewerBook.deleteViewer(deleteList);
                                // An IOException from any step in this block skips the remaining
                                // steps and the adapter refresh, but the dialog below is still
                                // dismissed.
                                mViewerInfos.remove(idx);

                                ArrayList<Integer> deleteDidList = new ArrayList<>();
                                if(deleteList.get(0).getConnectionList() != null) {
                                for(ControllerInfo info : deleteList.get(0).getConnectionList()) {
                                    boolean delete = true;
                                    // if any viewers connected to the controller, won't delete the DID from IP mapping table
                                    for(int idx=1; idx < mViewerInfos.size(); idx++) {
                                        if(mViewerInfos.get(idx).getConnectionList() != null && mViewerInfos.get(idx).getConnectionList().contains(info)) {
                                            delete = false;
                                        }
                                    }
                                    if(delete) {
                                        deleteDidList.add(info.getDid());
                                    }
                                }
                                }

                                IpMappingTable table = IpMappingTable.getInstance();
                                for(Integer did : deleteDidList) {
                                    table.deleteMappingRecord(did);
                                }
                                // The table is saved even when no DID was removed.
                                table.saveMappingTableToFile();
                                // The adapter gets a new array from the shortened list, so later
                                // tile indices again match mViewerInfos.
                                mAdapter.setViewerList(mViewerInfos.toArray(new ViewerInfo[mViewerInfos.size()]));
                                mAdapter.notifyDataSetChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
        @Override
        public int getPosition(Object item) {
            return super.getPosition(item);
        }

        /**
         * Replaces one entry in the adapter array only. An index at or past the end is ignored,
         * and mViewerInfos is not touched.
         */
        public void updateViewerInfo(ViewerInfo viewerInfo, int idx) {
            if(mViewerList.length > idx) {
                mViewerList[idx] = viewerInfo;
            }
        }
    }

    /**
     * Created during field initialisation on the thread that builds the activity, so messages are
     * handled on the main looper and may touch views. The handler reads the outer activity's
     * fields directly.
     */
    public final DiscoveryMessageHandler myMessageHandler = new DiscoveryMessageHandler(this);
    public class DiscoveryMessageHandler extends Handler {
        private final WeakReference<EditViewerActivity> mActivity;

        public DiscoveryMessageHandler(EditViewerActivity activity) {
            mActivity = new WeakReference<EditViewerActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            EditViewerActivity editViewerActivity = mActivity.get();
            super.handleMessage(msg);
            switch (msg.what) {
                // GetInfoTask puts a list of CGIResult in obj. An empty list leads to checks of
                // each requested IP against ControlBoxBook, while a non-empty list is handled only
                // as error codes in the else branch.
                case MessageCodeDefine.GET_INFO_DONE:
                    if (mSpinner != null && mSpinner.isShowing())
                        mSpinner.dismiss();
                    DownloadViewerBook viewerBook = DownloadViewerBook.getInstance();
                    ArrayList<CGIResult> cgiResultList = ((ArrayList<CGIResult>)msg.obj);

                    if(cgiResultList.isEmpty()) {
                        ControlBoxBook boxBook = ControlBoxBook.getInstance();
                        for (String ip : selectedViewerInfoList.keySet()) {
                            ArrayList<ControlBox> box = boxBook.getBoxByIp(ip, 2);
                            if (box.isEmpty()) {
                                alertMsg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(ip).append('\n');
                            } else if(!box.get(0).getvList().contains(mSelectedViewerInfo.getViewerName())) {
                                alertMsg.append(getString(R.string.IDALERT_VIEWER_NOT_FOUND_UPDATE));
                                MainApplication.appendLogWithId(getString(R.string.IDALERT_VIEWER_NOT_FOUND_UPDATE), "10001073");
                            } else if((box.get(0).getEnAccKeyType() == 3) || (box.get(0).getEnAccKeyType() == 2)) {
                                selectedViewerInfoListWithKey.put(ip, selectedViewerInfoList.get(ip));
                            } else {
                                // The lookup key joins the box model, device id and MAC with "_",
                                // together with the stored viewer path. A null result means the
                                // box no longer matches the stored viewer, and the path is parsed
                                // below to pick the alert.
                                ViewerInfo viewerInfo = viewerBook.getViewerInfo(box.get(0).getModelName() + "_" + box.get(0).getDeviceId() + "_" + box.get(0).getMac(), mSelectedViewerInfo.getViewerPath());
                                if (viewerInfo == null) {
                                    // The fifth "/" token is taken as the file name, and its
                                    // second "_" token as the device id. For
                                    // "p1/p2/p3/p4/M_12_AB/f" the id is 12. A shorter path or name
                                    // leaves the id empty, which is read as 0.
                                    StringTokenizer path = new StringTokenizer(mSelectedViewerInfo.getViewerPath(), "/");
                                    String fileToken = "";
                                    if(path.hasMoreTokens() && path.countTokens() >= 5) {
                                        path.nextToken();
                                        path.nextToken();
                                        path.nextToken();
                                        path.nextToken();
                                        fileToken = path.nextToken();
                                    }
                                    StringTokenizer tokenizer = new StringTokenizer(fileToken, "_");

                                    String fileDeviceId = "";
                                    if(tokenizer.hasMoreTokens() && tokenizer.countTokens() >= 2) {
                                        tokenizer.nextToken();
                                        fileDeviceId = tokenizer.nextToken();
                                    }

                                    int intFileDeviceId = fileDeviceId.isEmpty() ? 0 : Integer.parseInt(fileDeviceId);
                                    // A device-id mismatch, or equal ids with equal MACs, both
                                    // give the connection/ID alert. Only a MAC difference with
                                    // equal ids gives the MAC-mismatch alert.
                                    if(box.get(0).getDeviceId() != intFileDeviceId) {
                                        alertMsg.append(getResources().getString(R.string.IDS_CHK_CONNECTION_N_ID)).append("\nIP: ").append(ip).append('\n');
                                    } else if(!box.get(0).getMac().equalsIgnoreCase(mSelectedViewerInfo.getDownloadMac())) {
                                        alertMsg.append(getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MAC_NOT_MATCH)).append("\nIP: ").append(ip).append('\n');
                                    } else {
                                        alertMsg.append(getResources().getString(R.string.IDS_CHK_CONNECTION_N_ID)).append("\nIP: ").append(ip).append('\n');
                                    }
                                } else {
                                    selectedViewerInfoListNoKey.put(ip, selectedViewerInfoList.get(ip));
                                }
                            }
                        }
                        // Downloads start only if no IP produced an alert. With-key entries move
                        // into viewerNotCompleted and bTryAccessKey is set, so onTaskCompleted
                        // will prompt for them after the no-key download. If no no-key entries
                        // exist, the key prompt opens at once with an empty header.
                        if (alertMsg.toString().isEmpty()) {
                            DownloadTask downloadTask = new DownloadTask(EditViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);
                            downloadTask.setViewerIdx(m_gridIdx);
                            viewerNotCompleted.clear();
                            bTryAccessKey = true;
                            viewerNotCompleted.putAll(selectedViewerInfoListWithKey);
                            if (!selectedViewerInfoListNoKey.isEmpty()) {
                                downloadTask.execute(selectedViewerInfoListNoKey, viewerNotCompleted);
                            } else {
                                mAccessKeyDialog = createAccessKeyDialog(alertMsg.toString());
                                mAccessKeyDialog.setCanceledOnTouchOutside(false);
                                mAccessKeyDialog.setCancelable(false);
                                mAccessKeyDialog.show();
                            }
                        }
                    } else {
                        // Every result adds one alert line ending in "IP: <ip>". Codes -3, -2 and
                        // 1 each pick a message resource and also log it, while any other code
                        // adds the no-box text without logging.
                        for (CGIResult result : cgiResultList) {
                            switch (result.getErrCode()) {
                                case -3:
                                    StringBuilder tmpresult = new StringBuilder();
                                    tmpresult.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP)).append("\nIP: ").append(result.getIp()).append('\n');
                                    MainApplication.appendLogWithId(tmpresult.toString(), "10001074");
                                    alertMsg.append(tmpresult.toString());
                                    break;
                                case -2:
                                    tmpresult = new StringBuilder();
                                    tmpresult.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE)).append("\nIP: ").append(result.getIp()).append('\n');
                                    MainApplication.appendLogWithId(tmpresult.toString(), "10001075");
                                    alertMsg.append(tmpresult.toString());
                                    break;
                                case 1:
                                    tmpresult = new StringBuilder();
                                    tmpresult.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(result.getIp()).append('\n');
                                    MainApplication.appendLogWithId(tmpresult.toString(), "");
                                    alertMsg.append(tmpresult.toString());
                                    break;
                                default:
                                    alertMsg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(result.getIp()).append('\n');
                                    break;
                            }
                        }
                    }

                    // Whatever was collected, from either branch, is shown in a single blocking OK
                    // dialog, and the buffer is then replaced so the next update starts empty.
                    if(!alertMsg.toString().isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditViewerActivity.this);
                        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                        TextView alertMsgField = (TextView) dialogView.findViewById(R.id.alertMsg);
                        alertMsgField.setText(alertMsg.toString());
                        builder.setView(dialogView)
                                // Add action buttons
                                .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();

                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                        alertMsg = new StringBuffer(); // clear string
                    }
                    break;
            }
        }
    }
    /**
     * Returns an unshown dialog. Photos opens the image picker, Default calls changeBackground
     * with an empty name to delete the stored copy and restore the solid colour, and Cancel only
     * closes it.
     */
    public AlertDialog createChangeBgDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditViewerActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        TextView alertMsgField = (TextView) dialogView.findViewById(R.id.alertMsg);
        alertMsgField.setText(getResources().getText(R.string.IDALERT_CHANGE_BACKGROUND_MSG));
        MainApplication.appendLogWithId(getString(R.string.IDALERT_CHANGE_BACKGROUND_MSG), "00001034");
        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.IDS_PHOTOS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openImageIntent();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_DEFAULT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        changeBackground("");
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private final static int SELECT_PHOTO = 1025;
    private void openImageIntent() {
        // Picks from external-storage images, wrapped in a chooser so the user can choose which
        // app handles the pick.
        final Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.IDS_SELECT_FOLDER)), SELECT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only RESULT_OK is handled, so backing out of the picker leaves the background unchanged.
        // An OK result with no data URI resets to the default background.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = null;

            switch(requestCode) {
                case SELECT_PHOTO:
                    if (returnedIntent == null) {
                        selectedImageUri = null;
                    } else {
                        selectedImageUri = returnedIntent.getData();
                    }
                    if (selectedImageUri != null) {
                        // Resolve the file path of the picked image
                        String[] column = { MediaStore.Images.Media.DATA };
                        // loadInBackground runs the MediaStore query synchronously on the calling
                        // thread. The DATA column gives a file path that changeBackground then
                        // copies.
                        CursorLoader cl = new CursorLoader(this, selectedImageUri, column, null, null, null);

                        Cursor imageCursor = cl.loadInBackground();
                        int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        imageCursor.moveToFirst();
                        String imgPath = imageCursor.getString(columnIndex);
                        File fImgPath = new File(imgPath);
                        changeBackground(fImgPath.getAbsolutePath());
                    } else {
                        changeBackground("");
                    }
                    break;
            }
        }
    }

    /**
     * If bg_img exists, the bitmap comes from the LRU cache keyed by its absolute path, or is
     * decoded at display size and cached. A failed decode leaves the view unchanged, and without
     * the file a solid header colour is used.
     */
    public void loadBackground() {
        ImageView iv = (ImageView) this.findViewById(R.id.bgImgView);
        File dstFile = new File(MainApplication.getContext().getFilesDir(), "bg_img");
        if (dstFile.exists()){
            String imgPath = dstFile.getAbsolutePath();
            Bitmap bitmap = MainApplication.mLruCache.get(imgPath);
            if (bitmap == null) {
                bitmap = MainApplication.decodeSampledBitmapFromFile(dstFile.getAbsolutePath(),
                        MainApplication.getActivityDisplaySize().x, MainApplication.getActivityDisplaySize().y);
                if (bitmap != null) {
                    MainApplication.mLruCache.put(imgPath, bitmap);
                }
                if (iv != null && bitmap != null) {
                    iv.setImageDrawable(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                }
            } else {
                iv.setImageDrawable(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
            }
        } else {
            iv.setBackgroundColor(getResources().getColor(R.color.header_dark_blue));
        }
    }

    /**
     * The stored copy is deleted first in every case, so a failed copy leaves no old image behind.
     * An empty name or a missing source file clears the view to the header colour.
     */
    public void changeBackground(String srcFileName){
        ImageView iv = (ImageView) this.findViewById(R.id.bgImgView);
        File srcFile = new File(srcFileName);
        File dstFile = new File(MainApplication.getContext().getFilesDir(), "bg_img");
        //Delete old image
        if(dstFile.exists()) {
            dstFile.delete();
        }
        if(!srcFileName.isEmpty() && srcFile.exists()){
            // Copy to local file
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try  {
                try {
                    inChannel = new FileInputStream(srcFile).getChannel();
                    outChannel = new FileOutputStream(dstFile).getChannel();
                    // The whole source is copied in one transferFrom call, starting at position 0,
                    // for inChannel.size() bytes.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                } finally {
                    if (inChannel != null) {
                        inChannel.close();
                    }
                    if (outChannel != null) {
                        outChannel.close();
                    }
                }
                // Every image is cached under the same bg_img path, so the old bitmap must be
                // evicted or loadBackground would keep returning it.
                MainApplication.mLruCache.remove(dstFile.getAbsolutePath());
                Bitmap bitmap = MainApplication.decodeSampledBitmapFromFile(dstFile.getAbsolutePath(),
                        MainApplication.getActivityDisplaySize().x, MainApplication.getActivityDisplaySize().y);
                BitmapDrawable newBitmap = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
                // A failed decode is not cached, and the view then gets a drawable with no bitmap.
                if (bitmap != null) {
                    MainApplication.mLruCache.put(dstFile.getAbsolutePath(), bitmap);
                }
                iv.setImageDrawable(newBitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            iv.setImageDrawable(null);
            iv.setBackgroundColor(getResources().getColor(R.color.header_dark_blue));
        }
    }
}

package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.ClearMsgTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Utils.SleepModeTimer;
import com.obterel.vk6000.Utils.VKAlertBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Screen that loads a viewer's GUI definition, draws its pages and runs page start-up scripts.
 * Page state is kept in MainApplication (current page) and objectBook (the parsed GUI).
 */
public class ViewerActivity extends Activity {
    public TCPClient tcpClient;

    public ViewerInfo viewerInfo = null;
    Queue<String> mConnectQ = new LinkedList<String>();
    static boolean mInitializeUIDone = false;

    private KeepAliveTCPTask mKeepAliveTCPTask;

    public ProgressDialog mSpinner;

    public ObjectBook objectBook;
    public CGIMessageHandler myMessageHandler;
    public AlertDialog alertDialog;
    public SleepModeTimer m_sleepTimer;
    public boolean bDemoMode = false;

    StringBuffer alertMsg;

    public UIButton m_initialScriptBtn;

    public String m_demoXmlPath;
    /**
     * Built once when the class loads, and always ends in "/" so relative paths can be appended
     * directly.
     */
    static final String TARGET_BASE_PATH = MainApplication.getContext().getFilesDir().getPath() + "/";



    /**
     * Loads the GUI file, checks its header (checksum and structure version), decodes it and
     * replaces objectBook. Returns -1 when the file is absent or the parser gives no object book,
     * otherwise 0.
     */
    public int parseGui(ViewerInfo viewerInfo) {
        String xmlPath;
        byte[] xmlByte = null;
        if (MainApplication.isDemo()) {
            try {
                xmlPath = viewerInfo.getXmlPath();
                // demo GUI is read from the assets, a given demo xml path wins over the viewer's own
                String assetXmlPath = !m_demoXmlPath.equals("") ? m_demoXmlPath : xmlPath;
                InputStream in = MainApplication.getContext().getAssets().open(assetXmlPath);
                // The asset buffer is sized from available(), and the single read fills it.
                xmlByte = new byte[in.available()];
                in.read(xmlByte);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
            }
        } else {
            xmlPath = viewerInfo.getXmlPath();

            File file = new File(xmlPath);

            if (!file.exists()) {
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
                return -1;
            }

            // The buffer is sized from the file length cast to int, so the whole file is expected
            // to fit in one array.
            xmlByte = new byte[(int) file.length()];

            try {
                FileInputStream in = new FileInputStream(file);
                in.read(xmlByte);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
            }
        }

        //CRC check & data type checking
        HeaderParser headerParser = new HeaderParser();
        HeaderInfo headerInfo = headerParser.parseScrambleHeader(xmlByte);

        byte[] verByte = headerInfo.getStructureVer();

        byte majorvar = verByte[0];
        byte minorVer = verByte[5];


        if (!headerInfo.bChecksum) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_CRC_CHECKSUM_NOT_MATCH));

            MainApplication.appendLog(buffer.toString());

            //build AlertDialog
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));
            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
        }

        // Byte 0 of the structure version is the major and byte 5 the minor. To pass both checks
        // the major must be exactly 1 and the minor 1 to 3. For example, 1.4 fails this check and
        // 0.2 fails the next one.
        if (1 < (int) majorvar || 3 < (int) minorVer) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_OLD_PREF));

            MainApplication.appendLogWithId(buffer.toString(), "10001079");

            //build AlertDialog
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));
            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
        }

        // The bytes are signed, so a stored value of 128 or more reads as negative and fails this
        // check as well.
        if (1 > (int) majorvar || 1 > (int) minorVer) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_VIEWER_NOT_SUPPORT));

            MainApplication.appendLogWithId(buffer.toString(), "10001080");

            //build AlertDialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));

            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
        }


        if (MainApplication.isDemo()) {
            copyFileOrDir(viewerInfo.getViewerPath() + "/GUI");
            String cmpPath = viewerInfo.getXmlPath();
            String assetPath = TARGET_BASE_PATH;
            // The asset path is prefixed with the files directory only once. A path that already
            // contains it is kept, so repeated loads do not stack prefixes. For example,
            // "GUI/a.xml" becomes "<files dir>/GUI/a.xml".
            if (!cmpPath.contains(assetPath)) {
                viewerInfo.setXmlPath(assetPath + viewerInfo.getXmlPath());
            }
        }

        // parser
        byte[] rawData = ScrambleWrapper.getInstance().getXMLDataFromFile(viewerInfo.getXmlPath(),
                headerInfo.getScrambleKeyMap().x,
                headerInfo.getScrambleKeyMap().y,
                headerInfo.getScrambleDataMap().x,
                headerInfo.getScrambleDataMap().x,
                (int) majorvar,
                headerInfo.getApVersion());

        VKXmlParser parser = new VKXmlParser();
        InputStream is = new ByteArrayInputStream(rawData);
        // The decoded bytes become text using the platform default charset.
        String result = new String(rawData);
        //clean before parse xml
        if (objectBook != null) {
            objectBook.destroyUIObjects(false);
        }
        objectBook = parser.parseXml2(result, viewerInfo.getResPath());
        // No book means the parse failed. The caller treats -1 and a null objectBook alike.
        if (null == objectBook)
            return -1;

        return 0;
    }

    /**
     * Builds the page with this id and sets it as the content view. A page whose declared memory
     * size is at least the currently available memory is not drawn directly; a blocking dialog is
     * shown first.
     */
    public void drawPage(String tempPageId) {
        UIObject page = objectBook.lookupUIObject(tempPageId);
        // The current page is set before the null check, so an unknown id leaves the current page
        // null.
        MainApplication.setCurrentPage((UIPage) page);

        //add for limit memory usage
        if (page != null) {
            // The memory size is stored as decimal text. A non-numeric value throws
            // NumberFormatException here.
            long pageMemSize = Long.parseLong(((UIPage) page).getMemorySize());
            ActivityManager a = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            a.getMemoryInfo(mi);
            long availableMem = mi.availMem;

            // For example, with a page size of 200000000 and availMem of 150000000 bytes, the
            // dialog is shown instead of the page.
            if (availableMem <= pageMemSize) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(getResources().getString(R.string.IDALERT_MEMORY_NOT_ENOUGH));

                MainApplication.appendLogWithId(buffer.toString(), "10001001");

                //build AlertDialog
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));

                // Only the start page offers a way back to the welcome screen. Before leaving, it
                // stops keep-alive and sends a disconnect. Other pages just get OK and stay where
                // they are.
                if (objectBook.getStartPage().getObjId().equals(tempPageId)) {
                    builder.setView(view)
                            .setPositiveButton(R.string.IDS_BACK_WELCOME, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mKeepAliveTCPTask != null) {
                                        mKeepAliveTCPTask.stop();
                                        mKeepAliveTCPTask = null;
                                    }

                                    Log.e("VK", "sendDisconnect3");
                                    sendDisconnect();

                                    onBackPressed();
                                }
                            });
                    builder.setView(view)
                            .setNegativeButton(R.string.IDS_CONTINUE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    // Continue releases the current page's views before building
                                    // the requested page anyway.
                                    MainApplication.getCurrentPage().destroyObject(false);
                                    objectBook.createUIObjectsByPage(tempPageId);
                                    LayoutInflater li = (LayoutInflater) MainApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view = li.inflate(R.layout.activity_viewer, null);
                                    RelativeLayout rl = (RelativeLayout) view;

                                    rl.addView(MainApplication.getCurrentPage().getObjView());

                                    if (objectBook.getStartPage().getObjId().equalsIgnoreCase(tempPageId)) {
                                        if (MainApplication.isDemo()) {
                                            attachQuitDemoButton(rl);
                                        }
                                    }
                                    m_initialScriptBtn = null;
                                    for (UIObject obj : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                                        if (obj.getObjView() != null) {
                                            rl.addView(obj.getObjView());
                                        }
                                        if (obj instanceof UIButton) {
                                            UIButton _btn = (UIButton) obj;

                                            if (_btn.getButtonProperties().getInitialScript() == 1) {
                                                m_initialScriptBtn = _btn;
                                            }
                                        }
                                    }
                                    if (MainApplication.isDemo()) {
                                        attachQuitDemoButton(rl);
                                    }
                                    setContentView(view);
                                }
                            });
                } else {
                    builder.setView(view)
                            .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                // Only one alert is kept in alertDialog, so an older one still showing is closed
                // first.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();

                //dialog can only be closed through its buttons
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                objectBook.createUIObjectsByPage(tempPageId);
                LayoutInflater li = (LayoutInflater) MainApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = li.inflate(R.layout.activity_viewer, null);
                RelativeLayout rl = (RelativeLayout) view;
                rl.addView(MainApplication.getCurrentPage().getObjView());

                attachConnectStatusIcon(rl);

                if (objectBook.getStartPage().getObjId().equalsIgnoreCase(tempPageId)) {
                    if (MainApplication.isDemo()) {
                        attachQuitDemoButton(rl);
                    }
                }
                // Cleared before the scan so that a button from an earlier page is never reused.
                // The last button flagged with initial script 1 wins.
                m_initialScriptBtn = null;
                for (UIObject obj : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                    if (obj.getObjView() != null) {
                        rl.addView(obj.getObjView());
                    }
                    if (obj instanceof UIButton) {
                        UIButton _btn = (UIButton) obj;

                        if (_btn.getButtonProperties().getInitialScript() == 1) {
                            m_initialScriptBtn = _btn;
                        }
                    }
                }
                if (MainApplication.isDemo()) {
                    attachQuitDemoButton(rl);
                }

                setContentView(view);
            }
        }
    }


    /**
     * Every touch passes through here before reaching any view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        // Only ACTION_DOWN restarts the timer, so there is one restart per gesture rather than one
        // per move event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //User is interacting with the screen, restart the sleep timer
            Log.e("Timer restart", "activity");
            restartTimer();
        }


        // The event is always passed on, so touching never blocks normal handling.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Parses the GUI, sets the orientation, draws the page to resume, starts the sleep timer and
     * then clears messages (first connect) or starts the background reconnect. Parse failures send
     * the user back to the viewer list.
     */
    public void initializeUI(boolean isReconnect, boolean _isFromWelcomePage) {

        Log.e("VK11", "initial");

        if (isReconnect) {
            // On reconnect the image cache is emptied so that resources from the previous load are
            // not reused.
            MainApplication.mLruCache.evictAll();
        }
        // Static flag, shared by every instance. It stays false until a page has been drawn.
        mInitializeUIDone = false;
        new Date().getTime();
        int result = parseGui(viewerInfo);
        if (result == -1 || objectBook == null) {
            // This can run on a thread without a looper. One is prepared so the dialog can be
            // built there.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());

            builder.setView(view)
                    .setNeutralButton(R.string.IDS_OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(ViewerActivity.this, ViewerListActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();

            //dialog can only be closed through its button
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // Blocks this thread in the looper from here on, so nothing after this branch runs on
            // it.
            Looper.loop();
        } else {
            //hardcode setRequestedOrientation by gui width height
            if (objectBook.getLayoutWidth() >= objectBook.getLayoutHeight()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // On reconnect the page the user was on is kept. Coming from the welcome page always
            // restarts at the start page.
            if (_isFromWelcomePage || MainApplication.getCurrentPage() == null) {
                MainApplication.setCurrentPage(objectBook.getStartPage());
            }

            // A book without a start page cannot be shown, so the UI is left not done and the flag
            // stays false.
            if(objectBook.getStartPage() == null){
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());

                builder.setView(view)
                        .setNeutralButton(R.string.IDS_OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setClass(ViewerActivity.this, ViewerListActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();

                //dialog can only be closed through its button
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                // Touches on this dialog also restart the sleep timer, because dialog touches do
                // not pass through the activity's dispatchTouchEvent.
                alertDialog.getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        restartTimer();
                        return false;
                    }
                });
                alertDialog.show();
                return;
            }

            if (MainApplication.getCurrentPage() == null) {
                drawPage(objectBook.getStartPage().getObjId());
            } else {
                // Draw the current page only if the new object book still contains it,
                // otherwise fall back to the start page
                if (objectBook.lookupUIObject(MainApplication.getCurrentPage().getObjId()) == null) {
                    drawPage(objectBook.getStartPage().getObjId());
                } else {
                    drawPage(MainApplication.getCurrentPage().getObjId());
                }
            }

            // This assumes drawPage left a current page. An unknown id would make it null here.
            MainApplication.appendLog("Device Resolution: Width=" + MainApplication.getActivityDisplaySize().x +
                    ", Height=" + MainApplication.getActivityDisplaySize().y +
                    "\nPage size: Width=" + MainApplication.getCurrentPage().getWidth() +
                    ", Height=" + MainApplication.getCurrentPage().getHeight());

            if (VKPreferenceManager.IsScreenSaverMode()) {
                // The old timer is cancelled so that only one sleep timer runs after repeated
                // initialisation.
                if (m_sleepTimer != null) {
                    m_sleepTimer.cancel();
                    m_sleepTimer.purge();
                }
                m_sleepTimer = null;
                m_sleepTimer = new SleepModeTimer();
                m_sleepTimer.startTimer();
            }
            mInitializeUIDone = true;
            new Date().getTime();

            // Demo mode stops here, before any message or reconnect task touches the network.
            if(MainApplication.isDemo() || bDemoMode){
                return;
            }
            Log.e("VK", "CLEAR_MSG initialize UI");
            if (!isReconnect) {
                // The first connect clears pending messages, with the spinner shown while it runs.
                ClearMsgTask clearMsgTask = new ClearMsgTask(mConnectQ, 0, mSpinner);
                clearMsgTask.execute(myMessageHandler, null, null);
            } else {
                Log.e("VK","reconnect flow not clear msg");

                // Marked as reconnecting before the background reconnect starts.
                setBgReconnecting(true);

                Log.e("VK","startBgReconnect12");
                startBgReconnect();
            }
        }
    }

    /**
     * Switches to a page only when the id names a UIPage. Web views and previews are stopped
     * first, then videos, control assist and the page's initial script are started for the new
     * page.
     */
    public void jumpPage(String tempPageId) {
        final UIObject obj = objectBook.lookupUIObject(tempPageId);
        if (obj != null && obj instanceof UIPage) {
            // The old page's web view is stopped before its views are replaced.
            stopWebView();

            drawPage(tempPageId);
            MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
            // Stop then start, so only one preview task runs for the new page.
            stopVEPreviewTask();
            startVEPreviewTask();
            startCtrlAssist(MainApplication.getCurrentPage().getObjectBook().getObjects());
            startVideos(MainApplication.getCurrentPage().getObjectBook().getObjects());
            for (UIObject obj2 : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                if (obj2 instanceof UIButton) {
                    UIButton _btn = (UIButton) obj2;
                    if (_btn.getButtonProperties().getInitialScript() == 1) {
                        m_initialScriptBtn = _btn;
                    }
                }
            }

            if (m_initialScriptBtn != null) {
                // The script lives beside the GUI folder. For example, viewer "Room_GUI" with file
                // "init.bat" gives "Room_Action/Script/init.bat".
                String scriptPath = getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/Script/" + m_initialScriptBtn.getPressProperty().getFileName();
                // Quick-command mode sends the script over the open TCP client. Otherwise it goes
                // through the connect queue.
                if (MainApplication.isQuickCmd()) {
                    RunProgTCPTask task = new RunProgTCPTask(tcpClient, getConnectQ(), scriptPath, "1", m_initialScriptBtn, "-1");
                    task.execute(getMyMessageHandler(), null, null);
                } else {
                    RunProgTask task = new RunProgTask(getConnectQ(), scriptPath, objectBook);
                    task.execute(getMyMessageHandler(), null, null);
                }
                // Cleared after one run, so the script fires once per jump and not again on
                // redraw.
                m_initialScriptBtn = null;
            }
        }
    }

    /**
     * Updates the frame with the page id given in hex. Invalid hex, or an unknown frame, returns
     * without doing anything.
     */
    public void jumpSubPage(String StartPageId, String FrameId) {
        int mObjId;

        ProtocolInfo tmpInfo = new ProtocolInfo();
        try {
            // The id is parsed as hex, so "1A" gives 26. intValue keeps only the low 32 bits of a
            // longer value.
            BigInteger bigInt = new BigInteger(StartPageId, 16);
            mObjId = bigInt.intValue();
            tmpInfo.setObjId(mObjId);
        } catch (Exception e) {
            return;
        }

        final UIObject obj = getInstance().objectBook.lookupUIObject(StartPageId);
        final UIObject uiiFrame = getInstance().objectBook.lookupUIObject(FrameId);

        // an object id of 0 is passed on even without a matching page
        if (uiiFrame == null || (obj == null && tmpInfo.getObjId() !=0)) {
            return;
        }

        final ProtocolInfo cmdInfo = tmpInfo;
        // The frame's content is changed on the UI thread because this method may be called from
        // another thread.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiiFrame.updateContent(cmdInfo);
            }
        });
    }
}

/*
 * Hosts one subpage at a time inside a two-way scroll view placed at the frame's scaled position.
 * createView builds the scroll view with an inner RelativeLayout and arms a long-press timer that
 * calls the viewer's onLongPressed. When updateContent gets a message whose object id differs from
 * the current one, it tears down the old content through removeView and looks the subpage up in
 * the viewer's object book. It then builds each child into a fresh layout and collects videos and
 * web components into lists. Those lists drive the later start and stop of streaming and web
 * views, and a preview task is restarted for the subpage's video buttons.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.TwoWayNestedScrollView;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Task.VEGetPreviewTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Node;

public class UIIFrame extends UIBaseScrollView{

    /**
     * Inner content layout held by the scroll view. createLayout replaces it on every subpage
     * switch, and removeView sets it to null.
     */
    RelativeLayout relativeLayout = null;

    /**
     * Videos of the shown subpage, with the web components on the next line. updateContent fills
     * both lists and removeView empties them; the start, stop and close loops iterate them under
     * each list's own lock.
     */
    List<UIVideo> mVideoList = new ArrayList<>();
    List<UIWebComponent> mWebViewList = new ArrayList<>();

    ViewerActivity.UpdateImageHandler mUpdateImageHandler;
    private VEGetPreviewTask mVEGetPreviewTask;

    /**
     * Object id of the subpage now shown. -1 means none, so the first updateContent with any real
     * id triggers a build.
     */
    int currentSubpageId=-1;
    /**
     * Subpage now shown, or null when the last lookup found nothing.
     */
    public UISubpage currentSubPage=null;

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void createObject() {
        super.createObject();
        createView();
    }

    public void createView()
    {
        // Resetting the id forces the next updateContent to rebuild, even for the id that was
        // shown before.
        currentSubpageId=-1;
        twoWayScrollView = new TwoWayNestedScrollView(MainApplication.getContext());
        setObjView(twoWayScrollView);
        relativeLayout = new RelativeLayout(MainApplication.getContext());

       // Design size times the global scale ratio gives pixels, e.g. 400 x 300 at ratio 1.5 gives
       // 600 x 450, with the int cast dropping fractions.
       double scaleRatio = MainApplication.getScaleRatio();
       int scaledWidth = (int) (getWidth() * scaleRatio);
       int scaledHeight = (int) (getHeight() * scaleRatio);

        RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);

        Point offsetPoint = MainApplication.getOffsetXY();

        rprams.leftMargin = 0;
        rprams.topMargin = 0;

        relativeLayout.setLayoutParams(rprams);



        RelativeLayout.LayoutParams lprams = new RelativeLayout.LayoutParams(scaledWidth,scaledHeight);
Log.d("VK", "Scroll View scaledWidth:" + scaledWidth + ", scaledHeight: "+scaledHeight);
        // Only the scroll view gets the screen offset. The inner layout sits at 0,0 inside it, so
        // children are placed relative to the frame.
        lprams.leftMargin = (int)(getX() * scaleRatio) + offsetPoint.x;
        lprams.topMargin = (int)(getY() * scaleRatio) + offsetPoint.y;

       Log.d("VK", "Scroll View Left:" + lprams.leftMargin + ", Right: "+ lprams.topMargin);

        twoWayScrollView.setLayoutParams(lprams);
        twoWayScrollView.addView(relativeLayout);
        //create Scrollview by relativeLayout.

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                    Log.i("VK","Exit Viewer");
                   ViewerActivity instance =  ViewerActivity.getInstance();
                    instance.onLongPressed();
            }
        };
        // A no-argument Handler binds to the looper of the thread running createView, so run is
        // posted back to that thread.
        final Handler handler = new Handler();
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                String mTimeToExitPage = "";

                try {
                    //Get timeToExitPage setting
                    VKPreferenceManager vkPreferenceManager = VKPreferenceManager.getInstance();
                    mTimeToExitPage = vkPreferenceManager.getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX);

                } catch (FileIntegrityException e)
                {
                    // If the preference store fails its integrity check, an alert for going back
                    // to the start page is shown and the event is not consumed.
                    e.createBackToStartPageAlert(ViewerActivity.getInstance()).show();
                    return false;
                }

                // Delay in ms: 1000 in demo mode, otherwise the min_long_press_time resource in
                // seconds times 1000. A non-empty stored preference in seconds overrides both,
                // e.g. "3" gives 3000.
                int currentTimeToExitPage;
                if (MainApplication.isDemo()) {
                    currentTimeToExitPage = 1000;
                } else {
                    currentTimeToExitPage = ViewerActivity.getInstance().getResources().getInteger(R.integer.min_long_press_time) * 1000;
                }

                if (!mTimeToExitPage.isEmpty()) {
                    // Integer.parseInt throws NumberFormatException if the stored text is not an
                    // integer.
                    currentTimeToExitPage = Integer.parseInt(mTimeToExitPage) * 1000;
                }


                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN: // Exit Page when long press
                        // Moves are not handled, so dragging a finger keeps the pending exit
                        // alive.
                        handler.postDelayed(run, currentTimeToExitPage);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting before the delay removes every pending post of run, so the long
                        // press does not fire.
                        handler.removeCallbacks(run);
                        break;

                    case MotionEvent.ACTION_CANCEL: // remove callback when touch cancel
                        handler.removeCallbacks(run);
                        break;
                }
                // Returning true for every action keeps this layout receiving the rest of the
                // gesture, including the UP and CANCEL that clear the timer.
                return true;//consume the event
            }
        });
    }

    /**
     * Stops previews, streams and web views before clearing, so nothing keeps drawing into views
     * that are being removed. The video and web component lists are then cleared.
     */
    public void removeView()
    {
        stopVEPreviewTask();
        stopAllStreaming();
        stopVEPreviewTask();
        stopWebView();
        // mWebViewList is cleared under its lock because stopWebView iterates it under the same
        // lock.
        mVideoList.clear();
        synchronized (mWebViewList) {
            mWebViewList.clear();
        }
        // The inner layout is emptied and dropped only when the scroll view exists; a later
        // rebuild adds a new one through createLayout.
        if(twoWayScrollView!=null)
        {
            twoWayScrollView.removeAllViews();
            if(relativeLayout!=null)
            {
                relativeLayout.removeAllViews();
                relativeLayout=null;
            }
        }
    }

    /**
     * Builds a fresh inner layout at 0,0 with the frame's scaled size; updateContent then resizes
     * it to the subpage.
     */
    public RelativeLayout createLayout()
    {
        RelativeLayout relLayout =null;
        double scaleRatio = MainApplication.getScaleRatio();
        int scaledWidth = (int) (getWidth() * scaleRatio);
        int scaledHeight = (int) (getHeight() * scaleRatio);
        MainApplication.getOffsetXY();
        relLayout = new RelativeLayout(MainApplication.getContext());
        RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        rprams.leftMargin=0;
        rprams.topMargin=0;
        relLayout.setLayoutParams(rprams);
        return relLayout;
    }

    @Override
    public void destroyObject(boolean bActiveDestory) {
        // Preview task and web views are stopped before the base class tears down the frame's own
        // view.
        stopVEPreviewTask();
        stopWebView();
        super.destroyObject(bActiveDestory);
    }

    @Override
    public void recycleBitmap(boolean fromMemCache) {

        super.recycleBitmap(fromMemCache);
    }

    @Override
    public void parseXmlData(Node xmlNode, String returnString) {
        super.parseXmlData(xmlNode, returnString);


    }

    @Override
    public void updateContent(ProtocolInfo info) {
        // A rebuild happens only when the object id changes, so repeated messages for the shown
        // subpage are ignored.
        if(currentSubpageId!=info.getObjId())
        {
            currentSubpageId=info.getObjId();
            removeView();
            //re-create
            UIObject object = ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
            if(object==null)
            {
                // An unknown id leaves the frame empty, since removeView has already run.
                // currentSubpageId keeps the new id, so the same id will not trigger another
                // rebuild.
                currentSubPage = null;
                return;
            }
            if(twoWayScrollView==null)
                return;

            final ViewerActivity instance = ViewerActivity.getInstance();
            // Brought to front so the subpage draws above sibling views of the page.
            twoWayScrollView.bringToFront();
            relativeLayout =  createLayout();
            twoWayScrollView.addView(relativeLayout);
            // The cast requires the found object to be a UISubpage; any other type throws
            // ClassCastException.
            UISubpage subpage = (UISubpage) object;
            currentSubPage = subpage;
            subpage.createObject();
            double scaleRatio = MainApplication.getScaleRatio();
            // The new layout's params are changed in place to the subpage's scaled size, so
            // content larger than the frame can be scrolled in the two-way scroll view.
            ViewGroup.LayoutParams lprams = relativeLayout.getLayoutParams();
            lprams.height = (int) (object.getHeight() * scaleRatio);
            lprams.width = (int) (object.getWidth() * scaleRatio);


            // The subpage's own view is added first, so the children added below draw above it.
            relativeLayout.addView(subpage.getObjView());
            Iterator i = subpage.getObjectBook().getObjects().iterator();
            while (i.hasNext()) {
                object = (UIObject)i.next();

                // Shapes and statics get the subpage size as drawing bounds, and assist templates,
                // bars and web components get the layout as parent. Both must be set before
                // createObject reads them.
                if(object instanceof UIRectangle)
                {
                    ((UIRectangle) object).setScrollViewBoundWidth(subpage.getWidth());
                    ((UIRectangle) object).setScrollViewBoundHeight(subpage.getHeight());

                }
                else if(object instanceof UILine)
                {
                    ((UILine) object).setScrollViewBoundWidth(subpage.getWidth());
                    ((UILine) object).setScrollViewBoundHeight(subpage.getHeight());

                }
                else if(object instanceof UIStatic)
                {
                    ((UIStatic) object).setScrollViewBoundWidth(subpage.getWidth());
                    ((UIStatic) object).setScrollViewBoundHeight(subpage.getHeight());
                }
                else if(object instanceof UIAssistControlTemplate) {
                    ((UIAssistControlTemplate) object).setParent(relativeLayout);
                }
                else if(object instanceof UIBar) {
                    ((UIBar) object).setParent(relativeLayout);
                }
                else if(object instanceof UIWebComponent) {
                    ((UIWebComponent) object).setParent(relativeLayout);
                }

                object.createObject();

                // Objects that produce no view are still created and tracked, just not added to
                // the layout.
                if (object.getObjView() != null) {
                    relativeLayout.addView(object.getObjView());
                }

                // A button whose initial script flag is 1 runs its press script as soon as it is
                // built.
                UIButton downloadButton=null;
                if (object instanceof UIButton ){
                    UIButton downloadCheckButton = (UIButton)object;
                    if (downloadCheckButton.getButtonProperties().getInitialScript() == 1) {
                        downloadButton = downloadCheckButton;
                    }
                }

                if(object instanceof  UIVideo) {
                    UIVideo video = (UIVideo)object;
                    mVideoList.add(video);
                }
                if(object instanceof  UIWebComponent) {
                    UIWebComponent webComponent = (UIWebComponent) object;
                    mWebViewList.add(webComponent);
                }

                //initial button is in subpage
                if (downloadButton != null) {
                    UIButton theButton = downloadButton;
                    // The script path is the viewer name without "_GUI", then "_Action/Script/"
                    // and the press file name. For example, viewer "Lobby_GUI" with file "a.txt"
                    // gives "Lobby_Action/Script/a.txt".
                    String buttonTemplateFileName = instance.getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/" + "Script/" + theButton.getPressProperty().getFileName();
                    // Quick-command mode sends through the shared TCP client with parameter "1";
                    // otherwise a RunProgTask runs against the connect queue.
                    if (MainApplication.isQuickCmd()) {
                        RunProgTCPTask tempTask = new RunProgTCPTask(instance.tcpClient, instance.getConnectQ(), buttonTemplateFileName, "1", theButton, "-1");
                        tempTask.execute(instance.getMyMessageHandler(), null, null);
                    } else {
                        RunProgTask runProgTask = new RunProgTask(instance.getConnectQ(), buttonTemplateFileName, instance.objectBook);
                        runProgTask.execute(instance.getMyMessageHandler(), null, null);
                    }
                }
            }

            // Any earlier preview task is stopped before a new one starts for this subpage's video
            // buttons.
            stopVEPreviewTask();
            startVEPreviewTask(subpage);
            // The short sleep runs on the calling thread before the videos start. Any exception,
            // including an interruption, is swallowed, and the remaining streams are not started.
            try {
                Thread.sleep(100);
                startAllStreaming();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Cancels the task's worker threads and then the task itself, and drops the reference so a
     * second call does nothing.
     */
    public void stopVEPreviewTask() {
        if (mVEGetPreviewTask != null) {
            mVEGetPreviewTask.cancelAllThread();
            mVEGetPreviewTask.cancel(true);
            mVEGetPreviewTask = null;
        }
    }

    /**
     * Nothing starts for a null subpage, in demo mode or when there are no video buttons.
     * Otherwise a handler bound to those objects receives images fetched from the head of the
     * connect queue.
     */
    public void startVEPreviewTask(UISubpage subpage) {
        if(subpage == null)
            return;

        ViewerActivity instance = ViewerActivity.getInstance();

        if (instance.bDemoMode) {
            return;
        }

        List videoObjects = subpage.getObjectBook().getBtnVideoObjects();

        if (videoObjects.size() == 0) {
            return;
        }

        mUpdateImageHandler = instance.new UpdateImageHandler(instance, videoObjects);
        mVEGetPreviewTask = (VEGetPreviewTask) new VEGetPreviewTask(instance.getConnectQ().peek(), videoObjects).execute(mUpdateImageHandler, null, null);
    }

    /**
     * Stops every UIVideo in the given subpage's object book, locking that list while iterating.
     */
    public void stopAllStreaming(UISubpage subpage) {
        List<UIObject> UIobjects = subpage.getObjectBook().getObjects();

        synchronized (UIobjects) {
            Iterator i = UIobjects.iterator();
            while (i.hasNext()) {
                UIObject object = (UIObject) i.next();
                if (object instanceof UIVideo) {
                    ((UIVideo) object).stop();
                }
            }
        }
    }

    /**
     * Stamps each video's createTime with the current time just before starting it.
     */
    public void startAllStreaming() {
        synchronized (mVideoList) {
            Iterator i = mVideoList.iterator();
            while (i.hasNext()) {
                UIVideo object = (UIVideo) i.next();
                Log.e("video", object.getObjId()+" start");
                object.createTime = System.currentTimeMillis();
                object.start();
            }
        }
    }

    public void stopAllStreaming() {
        synchronized (mVideoList) {
            Iterator i = mVideoList.iterator();
            while (i.hasNext()) {
                UIVideo object = (UIVideo) i.next();
                Log.e("video", object.getObjId()+" stop");
                object.stop();
            }
        }
    }

    /**
     * Closes the web view of every collected web component; removeView clears the list only after
     * this runs.
     */
    private void stopWebView(){
        synchronized (mWebViewList){
            Iterator i = mWebViewList.iterator();
            while(i.hasNext()){
                UIWebComponent object = (UIWebComponent)i.next();
                object.webComponentUI.m_webView.close();
            }
        }

    }
}

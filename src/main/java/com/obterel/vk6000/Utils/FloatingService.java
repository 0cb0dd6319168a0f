/*
 * Shows a draggable overlay window with up to two image buttons and keeps it running as a
 * foreground service with a notification. One button opens a room-status info dialog and the other
 * opens an app-switch dialog. onCreate inflates and attaches the overlay, wires the touch
 * listeners, and reads the mode preferences to decide, through changeUI, which buttons remain.
 * Each button's own listener marks it as pressed by setting its tag to the click string; the
 * container's release handler reads those tags to choose a dialog, then resets them. The static
 * instance is set in onCreate and cleared in onDestroy, so other code can reach the running
 * service.
 */
package com.obterel.vk6000.Utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obterel.vk6000.Activities.DedicatedMode.DedicatedModeSettingActivity;
import com.obterel.vk6000.Activities.PasswordActivity;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.GetRoomStatusTask;
import com.obterel.vk6000.Utils.Compatibility.CMPTInfoWrapper;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.RBSUtils.RBSErrorDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSInfoDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;

public class FloatingService extends Service {
    private WindowManager mWindowManager;
    private View mFloatingView;
    public static final String ACTION_START_FLOATING_SERVICE = "START_FLOATING_SERVICE";
    public static final String ACTION_STOP_FLOATING_SERVICE = "STOP_FLOATING_SERVICE";
    private AccessibilityService mService;
    /**
     * Red dot inside the overlay; showRedDot toggles it, and changeUI hides it when only the
     * app-list button is enabled.
     */
    private View mRedDotView;
    private boolean bMove = false;
    /**
     * Lets the anonymous touch listeners pass the service itself to dialogs, since inside them
     * `this` is the listener.
     */
    private FloatingService self = this;
    /**
     * Which buttons are enabled, set by changeUI; changeImage and the button listeners read them
     * to choose half-width images when both are on and full images when one is on.
     */
    public boolean bRBSInfo = false;
    public boolean bAPPListInfo = false;
    public static final String CHANNEL_ID = "FloatingServiceChannel";
    private static FloatingService instance;

    /**
     * True only between onCreate and onDestroy, because those two methods set and clear instance.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public static FloatingService getInstance(){
        return instance;
    }

    /**
     * The extra label becomes the notification's content text in onStartCommand.
     */
    public static void startFloatingService(Context ctx) {
        Intent i = new Intent(ctx, FloatingService.class);
        i.putExtra(NormalDefine.STRING_FLOATING_EXTRA_DEF,"Floating Service");
        i.setAction(ACTION_START_FLOATING_SERVICE);
        ctx.startService(i);
    }

    /**
     * stopService ends the service through onDestroy, which removes the overlay; the stop action
     * set on this intent does not reach onStartCommand by this path. The application-held room
     * info dialog is also dismissed.
     */
    public static void stopFloatingService(Context ctx) {
        Log.e("floatingService","stopFloatingService");
        Intent i = new Intent(ctx, FloatingService.class);
        i.setAction(ACTION_STOP_FLOATING_SERVICE);
        ctx.stopService(i);
        MainApplication.DismissRbsInfoDialogSafety();


    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The start action builds the channel and notification and enters the foreground under id
     * 9999; the stop action leaves the foreground and stops. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Service", "Service onStartCommand");
        String extra = intent.getStringExtra(NormalDefine.STRING_FLOATING_EXTRA_DEF);

        if (ACTION_START_FLOATING_SERVICE.equals(intent.getAction())) {

            // Create notification channel
            createNotificationChannel();

            // The app's own launcher intent, so tapping the notification opens the app.
            Intent openPageIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            openPageIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // PendingIntent instead of creating a second one; FLAG_IMMUTABLE prevents the receiver
            // from altering it.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    openPageIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            openPageIntent.setAction("android.intent.action.MAIN");
            openPageIntent.addCategory("android.intent.category.LAUNCHER");

            // Create a notification for the foreground service
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle("VK6000 floating button is running in background.");
            builder.setContentText(extra);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            Notification notification = builder.build();

            // Start the service in the foreground

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(9999, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(9999, notification);
            }
        } else if (ACTION_STOP_FLOATING_SERVICE.equals(intent.getAction())) {
            Log.e("keep1", "stop");
            stopForeground(true);
            stopSelf();
        }


        return START_NOT_STICKY;
    }

    /**
     * Channels exist only from API 26, so older versions skip this step. IMPORTANCE_NONE keeps the
     * channel's notifications from being shown. Creating an existing id again does not change its
     * importance.
     */
    private void createNotificationChannel(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            CharSequence name = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }



    /**
     * Needs mFloatingView to be inflated. If both flags are set, both buttons get half-width
     * images. If only one is set, that button gets the full image and the other is removed from
     * collapse_view; removed views are not re-added here. If neither is set, the service stops.
     */
    public void changeUI(boolean bRBSInfo, boolean bAPPListInfo){
        this.bRBSInfo = bRBSInfo;
        this.bAPPListInfo = bAPPListInfo;

        ImageView rbsInfoBtn = (ImageView) mFloatingView.findViewById(R.id.rbsInfoBtn);
        ImageView switchAppBtn = (ImageView) mFloatingView.findViewById(R.id.switchAppBtn);
        if(bRBSInfo && bAPPListInfo){
            rbsInfoBtn.setImageResource(R.drawable.float_rbs_n_half);
            switchAppBtn.setImageResource(R.drawable.float_app_n_half);
        }else if(bRBSInfo){
            rbsInfoBtn.setImageResource(R.drawable.float_rbs_n);
            ViewGroup viewGroup = (ViewGroup)mFloatingView.findViewById(R.id.collapse_view);
            viewGroup.removeView(switchAppBtn);
        }else if(bAPPListInfo){
            switchAppBtn.setImageResource(R.drawable.float_app_n);
            ViewGroup viewGroup = (ViewGroup)mFloatingView.findViewById(R.id.collapse_view);
            viewGroup.removeView(rbsInfoBtn);
            mFloatingView.findViewById(R.id.redDot).setVisibility(View.INVISIBLE);
        }else
        {//stopService
            stopSelf();
        }

    }

    /**
     * Swaps the enabled buttons between pressed and normal images and sets the matching tags. The
     * ACTION_UP handler reads those tags, so image and tag must change together.
     */
    public void changeImage(boolean bClick){
        ImageView rbsInfoBtn = (ImageView) mFloatingView.findViewById(R.id.rbsInfoBtn);
        ImageView switchAppBtn = (ImageView) mFloatingView.findViewById(R.id.switchAppBtn);

        if(bRBSInfo && bAPPListInfo){
            if(bClick){
                rbsInfoBtn.setImageResource(R.drawable.float_rbs_c_half);
                switchAppBtn.setImageResource(R.drawable.float_app_c_half);
                rbsInfoBtn.setTag(NormalDefine.STRING_CLICK_DEF);
                switchAppBtn.setTag(NormalDefine.STRING_CLICK_DEF);
            }else{
                rbsInfoBtn.setImageResource(R.drawable.float_rbs_n_half);
                switchAppBtn.setImageResource(R.drawable.float_app_n_half);
                rbsInfoBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
                switchAppBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
            }
        }else if(bRBSInfo){
            if(bClick) {
                rbsInfoBtn.setImageResource(R.drawable.float_rbs_c);
                rbsInfoBtn.setTag(NormalDefine.STRING_CLICK_DEF);
            }
            else{
                rbsInfoBtn.setImageResource(R.drawable.float_rbs_n);
                rbsInfoBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
            }
        }else if(bAPPListInfo){
            if(bClick) {
                switchAppBtn.setImageResource(R.drawable.float_app_c);
                switchAppBtn.setTag(NormalDefine.STRING_CLICK_DEF);
            }
            else{
                switchAppBtn.setImageResource(R.drawable.float_app_n);
                switchAppBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
            }
        }
    }

    /**
     * Posts through ViewerActivity's runOnUiThread, so a ViewerActivity instance must exist.
     * INVISIBLE keeps the dot's layout space.
     */
    public void showRedDot(final boolean bShow){
        ViewerActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bShow)
                    mRedDotView.setVisibility(View.VISIBLE);
                else
                    mRedDotView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onCreate() {
        // Set before anything else so isInstanceCreated reports true as soon as creation begins.
        instance = this;
        super.onCreate();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the view becomes the root of its own overlay window.
        mFloatingView = inflater.inflate(R.layout.layout_floating_widget, null);

        mRedDotView = mFloatingView.findViewById(R.id.redDot);
        // Raises the dot above its siblings so the buttons do not cover it.
        mRedDotView.bringToFront();


        // A wrap-content overlay window that takes no focus, so key input stays with the window
        // underneath; translucent pixels allow transparent areas.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // A stored position of 0,0 counts as unset, so a drag ending exactly there also gets the
        // default. Example: a 1080x1920 display gives x = 540 - 48 = 492 and y = -960 + 120 =
        // -840.
        if (MainApplication.floating_xIndex == 0 && MainApplication.floating_yIndex == 0) {
            int screen_w = MainApplication.getActivityDisplaySize().x;
            int screen_h = MainApplication.getActivityDisplaySize().y;
            params.x = screen_w / 2 - 48;
            params.y = 0 - screen_h / 2 + 120;
        } else {
            params.x = MainApplication.floating_xIndex;
            params.y = MainApplication.floating_yIndex;
        }

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Attaches the overlay; onDestroy removes it.
        mWindowManager.addView(mFloatingView, params);

        // DOWN records the start points, MOVE drags the window and stores its position in
        // MainApplication so the next onCreate restores it, and UP decides whether the gesture was
        // a tap.
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true here is what lets this listener receive the following MOVE
                    // and UP events.
                    case MotionEvent.ACTION_DOWN:
                        bMove = false;
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:

                        // Raw screen deltas are truncated to int, so a release 0.6 px away gives
                        // offset 0 and still counts as a tap.
                        int offsetX = (int) (event.getRawX() - initialTouchX);
                        int offsetY = (int) (event.getRawY() - initialTouchY);

                        ImageView rbsInfoBtn = (ImageView) mFloatingView.findViewById(R.id.rbsInfoBtn);
                        ImageView switchAppBtn = (ImageView) mFloatingView.findViewById(R.id.switchAppBtn);

                        // Only a release at the press point, in either direction, counts as a
                        // tap.
                        if (Math.abs(offsetX) < 1 && Math.abs(offsetY) < 1) {

                            // The RBS button is checked first; its tag reads as click only if its
                            // own listener saw ACTION_DOWN.
                            if (rbsInfoBtn != null && rbsInfoBtn.getTag() != null && rbsInfoBtn.getTag().toString().compareTo(NormalDefine.STRING_CLICK_DEF) == 0) {


                                // Acts only while the viewer activity is in front.
                                if (MainApplication.getCurrentActivity() != null && MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                    // Uses 12 when the book layout is taller than wide and 11
                                    // otherwise; the cached dialog is rebuilt when it was made for
                                    // the other value.
                                    int orientation = 11;
                                    if (ViewerActivity.getInstance().objectBook.getLayoutWidth() < ViewerActivity.getInstance().objectBook.getLayoutHeight()) {
                                        orientation = 12;
                                    }
                                    // With meeting data, the shared dialog is reused, reset to its
                                    // first entry and shown; otherwise an error dialog is shown.
                                    if (MainApplication.m_currentMeetingData.size() > 0) {
                                        if (MainApplication.m_rbsInfoDialog == null || MainApplication.m_rbsInfoDialog.getOrientation() != orientation) {
                                            MainApplication.m_rbsInfoDialog = new RBSInfoDialog(getApplicationContext(), self, orientation);
                                        }

                                        MainApplication.m_rbsInfoDialog.m_currentIndex = 0;
                                        MainApplication.m_rbsInfoDialog.show();
                                    } else {
                                        new RBSErrorDialog(ViewerActivity.getInstance().getApplicationContext(), orientation).show();
                                    }
                                    // Unless the viewer is reconnecting in the background, and
                                    // only if the compatibility wrapper reports the RBS feature
                                    // for the connection, this requests the status of all rooms;
                                    // results go to the viewer's message handler.
                                    CMPTInfoWrapper wrapper = new CMPTInfoWrapper();
                                    if (!ViewerActivity.getInstance().isBgReconnecting() && wrapper.getRbsFeature(ViewerActivity.getInstance().getConnectQ())) {
                                        GetRoomStatusTask getRoomStatusTask = new GetRoomStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(), ViewerActivity.getInstance().objectBook.getViewerId(), RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL);
                                        getRoomStatusTask.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});
                                    }
                                }
                            } else if (switchAppBtn != null && switchAppBtn.getTag() != null && switchAppBtn.getTag().toString().compareTo(NormalDefine.STRING_CLICK_DEF) == 0) {

                                // The overlay window type lets the dialog show from the service's
                                // application context, where no activity window exists.
                                SwitchAppDialog dialog = new SwitchAppDialog(getApplicationContext(), self);
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.show();
                            }
                        }
                        // Every release, tap or drag, restores the normal images and tags, so a
                        // pressed state never carries into the next gesture.
                        changeImage(false);
                        if (rbsInfoBtn != null)
                            rbsInfoBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
                        if (switchAppBtn != null)
                            switchAppBtn.setTag(NormalDefine.STRING_NORMAL_DEF);


                        return true;
                    // New position = start + raw delta; for example, a start x of 492 with the
                    // finger moved 30 px right gives 522.
                    case MotionEvent.ACTION_MOVE:
                        bMove = true;
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        MainApplication.floating_xIndex = params.x;
                        MainApplication.floating_yIndex = params.y;
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });

        final ImageView rbsInfoBtn = (ImageView) mFloatingView.findViewById(R.id.rbsInfoBtn);
        final ImageView switchAppBtn = (ImageView) mFloatingView.findViewById(R.id.switchAppBtn);

        // Both buttons start as normal so a release opens nothing until a button has seen
        // ACTION_DOWN.
        rbsInfoBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
        switchAppBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
        // On ACTION_DOWN, shows the pressed image that fits the current layout and tags the button
        // as clicked; any other action resets the image and the tag. Returning false leaves the
        // event unconsumed.
        rbsInfoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (bRBSInfo && bAPPListInfo) {
                        rbsInfoBtn.setImageResource(R.drawable.float_rbs_c_half);
                    } else {
                        rbsInfoBtn.setImageResource(R.drawable.float_rbs_c);
                    }
                    rbsInfoBtn.setTag(NormalDefine.STRING_CLICK_DEF);
                } else {

                    rbsInfoBtn.setImageResource(R.drawable.float_rbs_n_half);
                    rbsInfoBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
                }

                return false;
            }
        });
        switchAppBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (bRBSInfo && bAPPListInfo) {
                        switchAppBtn.setImageResource(R.drawable.float_app_c_half);
                    } else {
                        switchAppBtn.setImageResource(R.drawable.float_app_c);
                    }
                    switchAppBtn.setTag(NormalDefine.STRING_CLICK_DEF);
                } else {
                    switchAppBtn.setImageResource(R.drawable.float_app_n_half);
                    switchAppBtn.setTag(NormalDefine.STRING_NORMAL_DEF);
                }

                return false;
            }
        });

        // The mode preference selects which pair of enable flags to read. With any other mode,
        // changeUI is not called and both buttons stay with both flags false. A preference
        // integrity failure shows a toast.
        VKPreferenceManager vkPreferenceManager = VKPreferenceManager.getInstance();
        try {
            String mode = vkPreferenceManager.getPreference(VKPreferenceManager.MODE_IDX);

            if (mode.compareTo("controlMode") == 0) {
                // Only an exact match with the true string enables a button.
                boolean enableRBS_INFO = vkPreferenceManager.getPreference(VKPreferenceManager.FLOATING_RBS_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0?true:false;
                boolean enableAPP_LIST = vkPreferenceManager.getPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0?true:false;
                changeUI(enableRBS_INFO, enableAPP_LIST);
            } else if (mode.compareTo("dedicatedMode") == 0) {
                boolean enableRBS_INFO = vkPreferenceManager.getPreference(VKPreferenceManager.DEDICATED_FLOATING_RBS_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0?true:false;
                boolean enableAPP_LIST = vkPreferenceManager.getPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0?true:false;
                changeUI(enableRBS_INFO, enableAPP_LIST);
            }
        } catch (FileIntegrityException e) {
            e.createBackToModeSelectToast(getApplicationContext());
        }
    }

    /**
     * A missing overlay counts as collapsed; otherwise collapsed means collapse_view is visible.
     */
    private boolean isViewCollapsed() {
        return mFloatingView == null ||(mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cleared first so callers stop reaching the service while it is torn down.
        instance = null;
        super.onDestroy();
        // Detaches the overlay window added in onCreate.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }

    /**
     * Control mode goes through the password screen and dedicated mode opens its settings screen.
     * NEW_TASK is needed because a service has no task to start activities in. Any other mode does
     * nothing; an integrity failure shows an alert.
     */
    public void jumpToSettingPage() {
        VKPreferenceManager vkPreferenceManager = VKPreferenceManager.getInstance();
        try {
            String mode = vkPreferenceManager.getPreference(VKPreferenceManager.MODE_IDX);

            if (mode.compareTo("controlMode") == 0) {
                Intent i = new Intent(this, PasswordActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("from", "app management");
                startActivity(i);
            } else if (mode.compareTo("dedicatedMode") == 0) {
                Intent i = new Intent(this, DedicatedModeSettingActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("from", "app management");
                startActivity(i);
            }
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(this).show();
        }
    }
}

package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.DownloadBoxInfo;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIIFrame;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.VEGetPreviewTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerActivity extends Activity {

  public ViewerInfo viewerInfo = null;

  private static ViewerActivity instance;

  //for reconnect task
  private KeepAliveTCPTask mKeepAliveTCPTask;

  //for video  enc task
  private VEGetPreviewTask mVEGetPreviewTask;
  //for lock vk
  public boolean mVEFuncLock = false;
  //for connection profile, before start connect task
  Queue<String> mConnectQ = new LinkedList<String>();

  //update image view active state
  public final UpdateImageHandler updateImageHandler;
  // demo mode
  public boolean bDemoMode = false;
  public ArrayList<ViewerInfo> viewerInfos;
  public AlertDialog alertDialog;
  public AlertDialog exitDialog;
  public AlertDialog passwordDialog;

  StringBuffer alertMsg;
  public ObjectBook objectBook;

  private AlertDialog createExitDialog() {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    // View
    LayoutInflater inflater = getLayoutInflater();
    View dialog_Layout = inflater.inflate(R.layout.dialog_alert, null);
    TextView alertMsg = (TextView) dialog_Layout.findViewById(R.id.alertMsg);
    alertMsg.setText(getString(R.string.IDALERT_EXIT_VIEWER_PAGE));
    TextView alertTitle = (TextView) dialog_Layout.findViewById(R.id.alertTitle);
    alertTitle.setText(getString(R.string.IDS_INFORMATION));
    alertMsg.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        Log.e("vkalert", "touch msg");
        restartTimer();
        return false;
      }
    });

    // This records whether the alert was on screen when the dialog was built. Cancel re-shows that
    // alert, so the flag keeps its value even if the alert is dismissed later.
    boolean bShowAlertDialog = (alertDialog != null) ? alertDialog.isShowing() : false;
    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The keep-alive task is stopped before the disconnect is sent, so it cannot
                // reconnect while the viewer is closing.
                if (ViewerActivity.this.mKeepAliveTCPTask != null) {
                  ViewerActivity.this.mKeepAliveTCPTask.stop();
                  ViewerActivity.this.mKeepAliveTCPTask = null;
                }
                Log.e("VK", "sendDisconnect4");
                ViewerActivity.this.sendDisconnect();
                exitViewer();
              }
            })
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bShowAlertDialog) alertDialog.show();
              }
            });

    // Only one exit dialog is kept. Any showing copy is dismissed before the field is replaced, so
    // it cannot stay on screen without a reference.
    if (exitDialog != null) {
      if (exitDialog.isShowing())  exitDialog.dismiss();
    }
    exitDialog = builder.create();

    return exitDialog;
  }

  private AlertDialog createPasswordDialog() {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View dialog_Layout = inflater.inflate(R.layout.dialog_password, null);

    boolean bShowAlertDialog = (alertDialog != null) ? alertDialog.isShowing() : false;
    //set length for EditText
    int passwordLength = getResources().getInteger(R.integer.admin_password_length);
    final EditText editText = (EditText) dialog_Layout.findViewById(R.id.adminPwdField);
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});

    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                VKPreferenceManager pm = VKPreferenceManager.getInstance();
                String adminPwd = null;
                try {
                  // Preference 2 holds the admin password. An integrity failure sends the user
                  // back to the start page, and nothing is disconnected.
                  adminPwd = pm.getPreference(2);
                } catch (FileIntegrityException e) {
                  e.createBackToStartPageAlert(ViewerActivity.this).show();
                  return;
                }

                // A wrong password shows a retry toast and logs the failure. The password dialog
                // still closes after the click, and only the earlier alert is re-shown.
                if (!adminPwd.equals(editText.getText().toString())) {
                  Toast.makeText(ViewerActivity.this, getResources().getString(R.string.IDALERT_PASSWORD_CHECK_RETRY), Toast.LENGTH_LONG).show();
                  MainApplication.appendLogWithId(getString(R.string.IDALERT_PASSWORD_CHECK_RETRY), "00001039");
                  if (bShowAlertDialog) alertDialog.show();
                } else {
                  dialog.dismiss();
                  Log.e("VK", "sendDisconnect5");
                  ViewerActivity.this.sendDisconnect();
                  exitViewer();
                }
              }
            })
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bShowAlertDialog) alertDialog.show();
              }
            });

    if (passwordDialog != null) {
      if (passwordDialog.isShowing())  passwordDialog.dismiss();
    }
    passwordDialog = builder.create();

    return passwordDialog;
  }

  private AlertDialog createExpireHintDialog(final int remian_days) {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    LayoutInflater inflater = getLayoutInflater();
    View dialog_Layout = inflater.inflate(R.layout.dialog_alert, null);

    TextView alertMsg = (TextView) dialog_Layout.findViewById(R.id.alertMsg);
    alertMsg.setText(String.format(getResources().getString(R.string.IDALERT_EXPIRE_REMINE), remian_days));

    TextView alertTitle = (TextView) dialog_Layout.findViewById(R.id.alertTitle);
    alertTitle.setText(getString(R.string.IDS_INFORMATION));

    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    if (alertDialog != null) {
      if (alertDialog.isShowing()) alertDialog.dismiss();
    }
    alertDialog = builder.create();

    return alertDialog;
  }

  public void attachQuitDemoButton(RelativeLayout imageLayout) {
    Point size = MainApplication.getActivityDisplaySize();    //real pixel size
    Log.d("VK", "Display size:" + size.toString());
    // Layouts are designed for 1024x768. The smaller axis ratio is used so the button keeps its
    // aspect ratio. For example, a 2048x1024 layout gives ratio_w 2.0 and ratio_h about 1.33, so
    // 1.33 is used.
    double ratio_w = (this.objectBook.getLayoutWidth() / 1024.0);
    double ratio_h = (this.objectBook.getLayoutHeight() / 768.0);
    double ratio_f = (ratio_w > ratio_h) ? ratio_h : ratio_w;


    BitmapFactory.Options dimensions = new BitmapFactory.Options();
    // Only the bounds are decoded here, to read the image size without allocating the bitmap.
    dimensions.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.demo_quit, dimensions);

    int dw = (int) (dimensions.outWidth * ratio_f * MainApplication.getScaleRatio());
    int dh = (int) (dimensions.outHeight * ratio_f * MainApplication.getScaleRatio());

    new BitmapDrawable(getResources(),
            MainApplication.decodeSampledBitmapFromResource(getResources(), R.drawable.demo_quit, dw, dh));

    ImageButton button = new ImageButton(MainApplication.getContext());
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dw, dh);
    Point off = MainApplication.getOffsetXY();
    int left = size.x - dw - off.x;
    int top = size.y - dh - off.y;
    rp.leftMargin = left;
    // The button sits at the right edge but with a top margin of 0, so it is placed at the top.
    // The computed top value is not applied.
    rp.topMargin = 0;
    button.setPadding(0, 0, 0, 0);
    button.setBackgroundResource(R.drawable.demo_quit);
    button.setLayoutParams(rp);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainApplication.setDemo(false);

        Intent intent = new Intent();
        intent.setClass(ViewerActivity.this, StartActivity.class);
        startActivity(intent);
        ViewerActivity.this.finish();
      }
    });

    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:{
            //If press down, we set the color filter to "blackish" color
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            // Returning false after tinting lets the click listener still receive the tap. The
            // tint is cleared again on UP or CANCEL.
            v.getBackground().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.DST_ATOP);
            v.invalidate();
            return false;
          }
          // UP and CANCEL fall through into default so that both of them return false.
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            v.getBackground().clearColorFilter();
            v.invalidate();
          default:
            return false;
        }
      }
    });

    imageLayout.addView(button);
  }

  public void attachAccessKeyButton(RelativeLayout imageLayout) {
    Point size = MainApplication.getActivityDisplaySize();    //real pixel size
    Log.d("VK", "Display size:" + size.toString());
    double ratio_w = (this.objectBook.getLayoutWidth() / 1024.0);
    double ratio_h = (this.objectBook.getLayoutHeight() / 768.0);
    double ratio_f = (ratio_w > ratio_h) ? ratio_h : ratio_w;

    BitmapFactory.Options dimensions = new BitmapFactory.Options();
    dimensions.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.access_key, dimensions);

    int dw = (int) (dimensions.outWidth * ratio_f * MainApplication.getScaleRatio());
    int dh = (int) (dimensions.outHeight * ratio_f * MainApplication.getScaleRatio());
    BitmapDrawable dn = new BitmapDrawable(getResources(),
            MainApplication.decodeSampledBitmapFromResource(getResources(), R.drawable.access_key, dw, dh));
    Button button = new Button(MainApplication.getContext());
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dw, dh);
    Point off = MainApplication.getOffsetXY();
    int left = size.x - dw - off.x;
    int top = size.y - dh - off.y;
    rp.leftMargin = left;
    // Unlike the quit-demo button, this one is anchored to the bottom-right corner, inside the
    // display offset.
    rp.topMargin = top;
    button.setPadding(0, 0, 0, 0);
    button.setBackground(dn);
    button.setLayoutParams(rp);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewerActivity.this.onBackPressed();
      }
    });

    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN: {
            //If press down, we set the color filter to "blackish" color
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.getBackground().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.DST_ATOP);
            v.invalidate();
            return false;
          }
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            v.getBackground().clearColorFilter();
            v.invalidate();
          default:
            return false;
        }
      }
    });

    imageLayout.addView(button);
  }

  public void saveCurrentViewerToFile() throws  IOException {
    File target_folder_file = new File(MainApplication.getContext().getFilesDir(), "CURRENT_VIEWER_INFO");
    // If an old file cannot be deleted, nothing is saved and the previous file is left in place.
    if(target_folder_file.exists()){
      if(!target_folder_file.delete()) {
        return;
      }
    }
    ObjectOutputStream outputStream =null;
    try {
      outputStream = new ObjectOutputStream(new FileOutputStream(target_folder_file));
      outputStream.writeObject(viewerInfo);
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (outputStream != null) {
        outputStream.flush();
        outputStream.close();
        MainApplication.runSyncForVKDevice();
      }
    }
  }

  public void loadCurrentViewerFromFile() throws IOException {
    File file = new File(MainApplication.getContext().getFilesDir(), "CURRENT_VIEWER_INFO");
    ObjectInputStream objectInputStream = null;
    try {
      objectInputStream = new ObjectInputStream(new FileInputStream(file));
      viewerInfo = (ViewerInfo) objectInputStream.readObject();
    } catch (FileNotFoundException | ClassNotFoundException | OptionalDataException | StreamCorruptedException e) {
      e.printStackTrace();
    } finally {
      if (objectInputStream != null) objectInputStream.close();
    }
  }

  public void onLongPressed() {
    if (MainApplication.isDemo()) {
      exitViewer();
    } else {
      VKPreferenceManager pm = VKPreferenceManager.getInstance();
      try {
        String adminPwd = pm.getPreference(2);

        // A non-empty admin password means leaving the viewer needs the password. An empty one
        // only asks for confirmation. Demo mode skips both checks.
        if (!adminPwd.isEmpty()) {
          AlertDialog alertDialog = createPasswordDialog();
          alertDialog.show();
        } else {
          AlertDialog alertDialog = createExitDialog();
          alertDialog.show();
        }
      } catch (FileIntegrityException e) {
        e.createBackToStartPageAlert(this).show();
      }
    }
  }

  public void onDisconnectBackPressed() {
    VKPreferenceManager pm = VKPreferenceManager.getInstance();
    try {
      String adminPwd = pm.getPreference(2);

      // Unlike the long-press path, an empty password exits the viewer at once, with no
      // confirmation dialog.
      if (!adminPwd.isEmpty()) {
        AlertDialog alertDialog = createPasswordDialog();
        alertDialog.show();
      } else {
        exitViewer();
      }
    } catch (FileIntegrityException e) {
      e.createBackToStartPageAlert(this).show();
    }
  }

  @Override
  public void onBackPressed() {
    onLongPressed();
  }

  private void exitViewer() {
    String viewerDisplayName ="";
    try {
      // A viewer name is expected to look like "prefix_hexname". Only the second token is
      // hex-decoded for the log. A name with a single token makes nextToken throw, and the catch
      // below then leaves the display name empty.
      StringTokenizer viewerLabelTokens = new StringTokenizer(viewerInfo.getViewerName(), "_");
      if(viewerLabelTokens.hasMoreTokens()) {
        viewerLabelTokens.nextToken();
        String viewerName = viewerLabelTokens.nextToken();
        StringTransformer stringTransformer = new StringTransformer();
        viewerDisplayName = stringTransformer.hexToStringUnicode(viewerName);
      }
      else{
        viewerDisplayName = "";
      }
    }catch (Exception e){
      //not a normal viewername
      MainApplication.appendLog("Viewer name tokenize failed");
    }
    // An empty viewerName tells the CoAP peer that no viewer is open. Failures here are ignored so
    // that exiting the viewer is never blocked.
    if(MainApplication.m_coapModule != null){
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("viewerName", "");
        String sJson = jsonObject.toString();
        MainApplication.m_coapModule.notifyViewerChanged(sJson);
      } catch (Exception e) {
      }
    }
    MainApplication.setCurrentPage(null); //next time to viewer, don't restore state
    MainApplication.appendLog("Exit Viewer: " + viewerDisplayName);
    MainApplication.saveLog(false);
    // The bitmap cache is cleared before leaving so that the next viewer starts without this
    // viewer's images.
    MainApplication.mLruCache.evictAll();
    Intent intent = new Intent();
    intent.setClass(ViewerActivity.this, ViewerListActivity.class);
    startActivity(intent);
    ViewerActivity.this.finish();
  }

  public void prepareViewerList() {
    try {
      DownloadViewerBook.loadViewerListFromFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // With no downloaded boxes, the download screen is opened. Otherwise viewerInfos is rebuilt as
    // the flat list of every box's viewers.
    if (DownloadViewerBook.boxList.isEmpty()) {
      Intent intent = new Intent();
      intent.setClass(ViewerActivity.this, DownloadActivity.class);
      startActivityForResult(intent, 0);
    } else {
      viewerInfos.clear();
      for (DownloadBoxInfo downloadBoxInfo : DownloadViewerBook.boxList) {
        viewerInfos.addAll(downloadBoxInfo.getViewerInfos());
      }
    }
  }

  public UpdateImageHandler getupdateImageHandler() {
    return updateImageHandler;
  }


  public ArrayList<Integer> checkLicenseFuncCode() {
    ArrayList<Integer> nCodeList = new ArrayList<>();
    File licenseFile = new File(MainApplication.getContext().getExternalFilesDir(null) + File.separator + "VKLicense" + File.separator + "vk_app_pro.lic");
    byte[] buffer = null;
    String json_license_info = "";
    try {
      // Any failure reading the license file returns an empty list. The bytes read here are not
      // used afterwards, because decryption reopens the file by its path.
      FileInputStream in = new FileInputStream(licenseFile);
      int len = in.available();
      buffer = new byte[len];
      in.read(buffer);
      in.close();
    } catch (Exception e) {
      return nCodeList;
    }
    ScrambleWrapper jni = ScrambleWrapper.getInstance();
    json_license_info = jni.decryptFileToBuf(licenseFile.getPath());
    try {
      JSONObject jsonObject = new JSONObject(json_license_info);
      boolean find_MmacAddr = false;
      boolean isUUIDCorrect = false;
      JSONObject hwInfo = jsonObject.getJSONObject("hwInfo");
      JSONArray macArray = hwInfo.getJSONArray("macAddr");
      for (int i = 0; i < macArray.length(); i++) {
        if (macArray.getString(i).compareToIgnoreCase(MainApplication.getMacAddr()) == 0) {
          find_MmacAddr = true;
          break;
        }
      }

      int compareToIgnoreCase = jsonObject.getString("uuId").compareToIgnoreCase(Installation.id(MainApplication.getContext()).substring(0, 8));
      if (compareToIgnoreCase == 0) {
        isUUIDCorrect = true;
      }
      if (find_MmacAddr && isUUIDCorrect) {
        String mStr = jsonObject.getString("additionalInfo");
        JSONObject myjObj = new JSONObject(mStr);
        JSONArray nArr = myjObj.getJSONArray("functionList");
        for (int i = 0; i < nArr.length(); i++) {
          int nCode = nArr.getJSONObject(i).getInt("code");
          nCodeList.add(nCode);
        }

      }

    } catch (JSONException e) {
      return nCodeList;
    }
    return nCodeList;
  }

  public void stopVEPreviewTask() {
    if (mVEGetPreviewTask != null) {
      // The worker threads are cancelled before the task itself, and then the current page's
      // button videos and preview task are stopped as well.
      mVEGetPreviewTask.cancelAllThread();
      mVEGetPreviewTask.cancel(true);
      mVEGetPreviewTask = null;
    }
    if (MainApplication.getCurrentPage() != null) {
      MainApplication.getCurrentPage().stopAllBtnVideo();
      MainApplication.getCurrentPage().stopVEPreviewTask();
    }
  }

  public void stopWebView() {
    if (MainApplication.getCurrentPage() != null) {
      MainApplication.getCurrentPage().stopWebView();
    }
  }

  public void startVEPreviewTask() {
    if (bDemoMode) {
      return;
    }
    // When the VE function is locked, no preview starts. Every video button is shown greyed out
    // under a lock image. Buttons without a view only get the lock image, which they can apply
    // later.
    if (mVEFuncLock) {
      if (getInstance().objectBook != null) {
        List<UIButtonVideo> btnVideos = getInstance().objectBook.getBtnVideoObjects();
        Drawable lockDrawable = getResources().getDrawable(R.drawable.ke_pro_lock_2x);
        // The list is locked while it is iterated, because other threads may use the same button
        // list.
        synchronized (btnVideos) {
          for (UIButtonVideo btnVideo : btnVideos) {
            btnVideo.setLockImage(lockDrawable);
            if (btnVideo.getObjView() != null) {
              ColorDrawable bgDrawable = new ColorDrawable(0xFF505050);
              btnVideo.getStatusView().setBackgroundColor(0xFF505050);
              btnVideo.getButton().setBackground(bgDrawable);
              btnVideo.getObjView().setForeground(lockDrawable);
            }
          }
        }
      }
    } else {
      if (MainApplication.getCurrentPage() != null) {
        List<UIButtonVideo> btnVideos = MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
        // A preview task is created only if the page has video buttons. It uses the head of the
        // connect queue without removing it, and passes only the image handler.
        if (btnVideos.size() != 0) {
          mVEGetPreviewTask = (VEGetPreviewTask) new VEGetPreviewTask(ViewerActivity.this.mConnectQ.peek(), btnVideos)
                  .execute(new Handler[]{ViewerActivity.this.getupdateImageHandler(), null, null});
        }

        //Sub Page
        List<UIObject> objects = MainApplication.getCurrentPage().getObjectBook().getObjects();
        // Each iframe starts previews for the sub page it is currently showing.
        for (UIObject object : objects) {
          if (object instanceof UIIFrame) {
            UIIFrame uiiFrame = (UIIFrame) object;
            uiiFrame.startVEPreviewTask(uiiFrame.currentSubPage);
          }
        }
      }
    }
  }

  public void setBrightness(int brightness){
    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    // The value 0–255 is mapped to the window range 0–1. For example, 128 becomes about 0.502.
    lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getWindow().setAttributes(lp);
      }
    });
  }

  public int getScreenBrightness(Context context){
    int nowBrightnessValue = 0;
    ContentResolver resolver = context.getContentResolver();
    try {
      nowBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return nowBrightnessValue;
  }

  public void saveBrightness(Context context, int brightness){
    ContentResolver resolver = context.getContentResolver();
    Uri uri = android.provider.Settings.System.getUriFor("screen_brightness");
    // This writes the system-wide brightness setting, which needs permission to write settings.
    // Observers of the setting are then notified.
    Settings.System.putInt(resolver, "screen_brightness", brightness);
    resolver.notifyChange(uri, null);
  }
}

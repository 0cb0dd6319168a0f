/*
 * Builds the advanced-settings screen: three disable/enable spinners and a tappable app list are
 * filled from VKPreferenceManager, and the save button writes them back. After a successful save
 * it either opens the overlay-permission page or shows or stops the floating button. The app list
 * is gathered on a background thread and installed on the UI thread. Each row's visibility flag,
 * flipped by taps, is what the save button turns into JSON. The USB path (openUsbDevice, then the
 * permission receiver, then doYourOpenUsbDevice) copies a license file from the app's external
 * files directory onto each attached mass-storage device. Every caught FileIntegrityException is
 * answered with the back-to-start-page alert.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.Activities.AppSwitcher.AppInfoView;
import com.obterel.vk6000.Activities.AppSwitcher.EyeAppListAdapter;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.AppLaunchers;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.LicenseHandler;
import com.obterel.vk6000.Utils.NormalDefine;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileInputStream;
import me.jahnen.libaums.core.fs.UsbFileOutputStream;
import me.jahnen.libaums.core.partition.Partition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class AdvanceSettingFragment extends Fragment {
    /**
     * Every spinner holds "disable" at index 0 and "enable" at index 1; index 1 is stored as
     * NormalDefine.STRING_TRUE_DEF and index 0 as STRING_FALSE_DEF.
     */
    MaterialSpinner rbsSpinner;
    MaterialSpinner msgSoundSpinner;
    MaterialSpinner appSpinner;
    ListView lView;
    /**
     * Overlay drawn over the app list; it stays visible until loadSettingFromPreference reads all
     * settings without an exception.
     */
    TextView blockView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View viewRet = inflater.inflate(R.layout.fragment_advance_setting, container, false);
        return viewRet;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, which relies on this fragment's layout already
        // being part of the activity's view hierarchy when onActivityCreated runs.
        rbsSpinner = getActivity().findViewById(R.id.rbsDropMenu);
        rbsSpinner.setItems("disable", "enable");
        // Selection changes are not acted on here; the save button reads getSelectedIndex() from
        // each spinner when it is pressed.
        rbsSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

            }
        });

        msgSoundSpinner = getActivity().findViewById(R.id.msgSoundMenu);
        msgSoundSpinner.setItems("disable", "enable");
        msgSoundSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

            }
        });

        appSpinner = getActivity().findViewById(R.id.appListMenu);
        appSpinner.setItems("disable", "enable");
        appSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

            }
        });

        lView = getActivity().findViewById(R.id.switchAppList);
        blockView = getActivity().findViewById(R.id.listViewForeground);
        // Keeps the overlay drawn above the list so it blocks taps until it is hidden.
        blockView.bringToFront();

        // Must run after all three spinners, lView and blockView are assigned, because it
        // dereferences each of them.
        loadSettingFromPreference();
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The icon's tag holds the drawable id currently shown, so the tag, the image and
                // the adapter's bVisible at the same position are flipped together. The saved list
                // therefore matches what the user sees: a row showing eye_visible switches to
                // eye_invisible and is left out on save.
                ImageView iv = view.findViewById(R.id.appIconIV);
                if ((Integer)iv.getTag() == R.drawable.eye_visible){
                    iv.setImageResource(R.drawable.eye_invisible);
                    iv.setTag(R.drawable.eye_invisible);
                    EyeAppListAdapter adapter = (EyeAppListAdapter) lView.getAdapter();
                    adapter.appInfoViews.get(position).bVisible = false;
                } else {
                    iv.setImageResource(R.drawable.eye_visible);
                    iv.setTag(R.drawable.eye_visible);
                    EyeAppListAdapter adapter = (EyeAppListAdapter) lView.getAdapter();
                    adapter.appInfoViews.get(position).bVisible = true;
                }
            }
        });

        lView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On press the parent is asked not to intercept, so a scrolling parent cannot take
                // the gesture from the list; the request is released on lift.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is passed to the list by hand and true is returned, so the list still
                // scrolls and clicks even though this listener consumes every event.
                v.onTouchEvent(event);
                return true;
            }
        });

        Button btn = getActivity().findViewById(R.id.installBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isDemo()) // demo version disable all button!
                    return;
                LicenseHandler.installApkFromDialog(getActivity());
            }
        });
        btn = getActivity().findViewById(R.id.unInstallBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isDemo()) // demo version disable all button!
                    return;
                // Opens the general system settings screen rather than an uninstall dialog for a
                // specific package.
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });

        ImageView ivBtn = getActivity().findViewById(R.id.refreshAppBtn);
        ivBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // runs on a separate thread, will update gui from thread
                updateAppListByThread();
            }
        });

        btn = getActivity().findViewById(R.id.setAdvSettingBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isDemo()) // demo version disable all button!
                    return;
                // Becomes true only if every preference write below finishes without an exception.
                boolean bAlertCheck = false;
                try
                {
                    VKPreferenceManager prefs = VKPreferenceManager.getInstance();
                    // Example: a spinner at index 1 stores STRING_TRUE_DEF, and one at index 0
                    // stores STRING_FALSE_DEF.
                    prefs.putPreference(VKPreferenceManager.FLOATING_RBS_IDX,
                            rbsSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                    prefs.putPreference(VKPreferenceManager.MSG_SOUND_IDX,
                            msgSoundSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                    prefs.putPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX,
                            appSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);

                    // The adapter is null until updateAppListByThread has installed one; in that
                    // case VISIBLE_APP_IDX keeps its previous value.
                    EyeAppListAdapter adapter = (EyeAppListAdapter) lView.getAdapter();
                    if (adapter != null) {
                        // Builds one {appName, packageName} object per visible row. Two visible
                        // rows give a two-element array, and no visible rows store "[]".
                        JSONArray arr =  new JSONArray();
                        for (AppInfoView view : adapter.appInfoViews) {
                            if (view.bVisible == true) {
                                JSONObject obj = new JSONObject();
                                obj.put("appName", view.appName);
                                obj.put("packageName", view.packageName);
                                arr.put(obj);
                            }
                        }
                        prefs.putPreference(VKPreferenceManager.VISIBLE_APP_IDX,arr.toString());
                    }
                    bAlertCheck = true;
                }
                catch (FileIntegrityException e){
                    e.createBackToStartPageAlert(getActivity()).show();
                    bAlertCheck = false;
                }
                catch (JSONException e) {
                    bAlertCheck = false;
                }

                // Success is reported with a toast and a log entry before the floating button is
                // handled.
                if (bAlertCheck == true) {
                    Toast.makeText(MainApplication.getContext(), getResources().getText(R.string.IDALERT_SET_CUSTOM_INFO_FINISH), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getString(R.string.IDALERT_SET_CUSTOM_INFO_FINISH),"00001029");
                    // check overlay permission!
                    if (!Settings.canDrawOverlays(MainApplication.getContext())) {
                        // Without overlay permission, the user is sent to that permission page for
                        // this package, and this press neither shows nor stops the floating
                        // button.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                        getActivity().startActivity(intent);
                    }
                    else {
                        // The floating button is shown when either the RBS or the app-list spinner
                        // is set to enable; otherwise the floating service is stopped.
                        if(rbsSpinner.getSelectedIndex() == 1 || appSpinner.getSelectedIndex() == 1)
                            MainApplication.showFloatingButton(getActivity());
                        else{
                        if (rbsSpinner.getSelectedIndex() == 0 || appSpinner.getSelectedIndex() == 0)// off
                            FloatingService.stopFloatingService(getContext());
                        }
                    }
                }
                else {
                    // Reached after a JSONException or a FileIntegrityException; the latter has
                    // also shown its alert.
                    Toast.makeText(MainApplication.getContext(), "Setting Failed", Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId("Setting Failed","00001029");
                }
            }
        });
        // check is vk6000 or not, if not vk device, hide all the view!
        DeviceInfo.getDeviceIdentify();
        // When the device check returns false, every app-management view is hidden and the stored
        // app-list setting is forced to false. Otherwise the app list is loaded in the background.
        if (!MainApplication.IsATENDevice()) { // hide if not OCM device!
            ivBtn.setVisibility(View.INVISIBLE);
            appSpinner.setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.myRectangleView2).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.installText).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.otherAppTitle).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.rbsDropMenuWrapper3).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.appListMenu).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.unInstallBtn).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.listViewBackground).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.listViewForeground).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.switchAppList).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.installBtn).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.listHeader).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.installIcon).setVisibility(View.INVISIBLE);
            try {
                VKPreferenceManager prefs = VKPreferenceManager.getInstance();
                prefs.putPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX, NormalDefine.STRING_FALSE_DEF);
            } catch (FileIntegrityException e) {
                e.createBackToStartPageAlert(getActivity()).show();
            }
        } else { // adding app icon if is OCM device
            updateAppListByThread();
        }
    }

    @Override
    public void onResume() {
        // Only the RBS and message-sound spinners are refreshed from preferences here; the
        // app-list spinner and the list keep their state.
        super.onResume();
        // RBS Spinner Menu
        rbsSpinner = getActivity().findViewById(R.id.rbsDropMenu);
        rbsSpinner.setItems("disable", "enable");
        // msg sound Spinner Menu
        msgSoundSpinner = getActivity().findViewById(R.id.msgSoundMenu);
        msgSoundSpinner.setItems("disable", "enable");
        VKPreferenceManager prefs = VKPreferenceManager.getInstance();
        try {
            String rbsSetting = prefs.getPreference(VKPreferenceManager.FLOATING_RBS_IDX);
            String msgSetting = prefs.getPreference(VKPreferenceManager.MSG_SOUND_IDX);
            // compareTo returning 0 means an exact string match, so any other stored value selects
            // index 0 ("disable").
            rbsSpinner.setSelectedIndex((rbsSetting.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) ? 1 : 0);
            msgSoundSpinner.setSelectedIndex((msgSetting.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) ? 1 : 0);
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(getActivity()).show();
        }
    }

    /**
     * Maps the three stored strings to spinner indices, then unlocks the app list.
     */
    public void loadSettingFromPreference() {
        VKPreferenceManager prefs = VKPreferenceManager.getInstance();
        try {
            String rbsSetting = prefs.getPreference(VKPreferenceManager.FLOATING_RBS_IDX);
            String msgSetting = prefs.getPreference(VKPreferenceManager.MSG_SOUND_IDX);
            String appIconSetting = prefs.getPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX);
            rbsSpinner.setSelectedIndex((rbsSetting.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) ? 1 : 0);
            msgSoundSpinner.setSelectedIndex((msgSetting.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) ? 1 : 0);
            appSpinner.setSelectedIndex((appIconSetting.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) ? 1 : 0);
            prefs.getPreference(VKPreferenceManager.LICENSE_APP_MANAGEMENT_IDX);
            // Runs only if every read succeeded; 4 is View.INVISIBLE, so the overlay stops
            // blocking the list.
            lView.setEnabled(true);
            blockView.setVisibility(4);
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(getActivity()).show();
        }
    }

    /**
     * Assigned only on the UI thread by updateAppListByThread.
     */
    EyeAppListAdapter lAdapter;
    /**
     * The same action string is used for the receiver's filter and the PendingIntent, so the
     * system's permission answer reaches mUsbPermissionActionReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    UsbManager mUsbManager;

    private void openUsbDevice() {
        tryGetUsbPermission();
    }

    /**
     * Registers the receiver, then handles each attached USB device. A device that already has
     * permission is exported at once; any other device triggers a system permission prompt, and
     * the answer arrives as an ACTION_USB_PERMISSION broadcast.
     */
    private void tryGetUsbPermission() {
        mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        getActivity().registerReceiver(mUsbPermissionActionReceiver, filter);
        // Request code 0 and flags 0; the broadcast carries the device and the granted flag as
        // extras.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);

        for (final UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            if (mUsbManager.hasPermission(usbDevice)) {
                try {
                    //if has already got permission, just goto connect it
                    //that means: user has choose yes for your previously popup window asking for grant perssion for this usb device
                    //and also choose option: not ask again
                    afterGetUsbPermission(usbDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //this line will let android popup window, ask user whether to allow this app to have permission to operate this usb device
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
    }

    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        // Export starts only when permission is granted and the device extra is present; a refusal
        // shows a toast instead.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance itself, so two onReceive calls on it cannot run
                // this block at the same time.
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //user choose YES for your previously popup window asking for grant perssion for this usb device
                        if (null != usbDevice) {
                            afterGetUsbPermission(usbDevice);
                        }
                    } else {
                        //user choose NO for your previously popup window asking for grant perssion for this usb device
                        Toast.makeText(context, "Permission denied for device", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    private void afterGetUsbPermission(UsbDevice usbDevice) {
        //call method to set up device communication
        doYourOpenUsbDevice(usbDevice);
    }

    /**
     * Opens a connection to the permitted device, then walks every mass-storage device found
     * through the library. For each one, it initialises the device and uses its first partition.
     * It deletes any root file named vk_app_pro.sid and writes a fresh one holding the bytes of
     * the local file with that name. Each device is closed after its turn, and the success alert
     * is shown after the loop whether or not a copy threw.
     */
    private void doYourOpenUsbDevice(UsbDevice usbDevice) {
        UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(getContext());
        for (UsbMassStorageDevice device : storageDevices) {
            try {
                device.init();

                // Only uses the first partition on the device
                Partition partition = device.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                Log.d(TAG, "Capacity: " + currentFs.getCapacity());
                Log.d(TAG, "Occupied Space: " + currentFs.getOccupiedSpace());
                Log.d(TAG, "Free Space: " + currentFs.getFreeSpace());
                Log.d(TAG, "Chunk size: " + currentFs.getChunkSize());

                UsbFile root = currentFs.getRootDirectory();
                for (UsbFile files : root.listFiles()) {
                    Log.d(TAG, files.getName());
                    if (!files.isDirectory()) {
                        Log.d(TAG, String.valueOf(files.getLength()));
                    }
                    String path = files.getName();
                    // compareTo returning 0 is an exact, case-sensitive name match.
                    int cmp = path.compareTo("vk_app_pro.sid");
                    if (cmp == 0) {
                        files.delete();
                    }
                }
                UsbFile newFile = null;
                try {
                    newFile = root.createFile("vk_app_pro.sid");
                } catch (IOException e) {
                    // ignored; the write below reports the failure
                }
                try {
                    UsbFileOutputStream usbFileOutputStream = new UsbFileOutputStream(newFile);
                    String basePath = (MainApplication.getContext().getExternalFilesDir(null)).toString();
                    String filepath = basePath + File.separator + "vk_app_pro.sid";
                    File licenseFile = new File(filepath);
                    // The buffer is sized from the local file's length, and a single read is
                    // issued for that many bytes.
                    int size = (int) licenseFile.length();
                    byte[] bytes = new byte[size];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(licenseFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    usbFileOutputStream.write(bytes);
                    usbFileOutputStream.close();

                    UsbFileInputStream usbFileInputStream = new UsbFileInputStream(newFile);
                    byte[] buffer = new byte[currentFs.getChunkSize()];
                    usbFileInputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
            // Outside the try, so the device is closed even after an IOException during init or
            // copying.
            device.close();
        }
        connection.close();
        showAlertMessage("export license success");
    }

    /**
     * Shows a message under the warning title in a dialog that back and outside taps cannot
     * cancel, so OK is the only way to close it.
     */
    public void showAlertMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View viewInflated = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
        TextView textMsg = viewInflated.findViewById(R.id.alertMsg);
        TextView textTitle = viewInflated.findViewById(R.id.alertTitle);
        textTitle.setText(MainApplication.getContext().getString(R.string.IDALERT_WARNING));
        textMsg.setText(message);
        builder
            .setView(viewInflated)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
        });
        AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    public void updateAppListByThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // getActivity() is read once on the worker thread; null means the fragment is
                // detached and nothing is loaded.
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                // Collects installed apps off the UI thread, since this can be slow.
                final ArrayList appInfos = AppLaunchers.getAvailableAppList(activity);
                String appString = null;
                try {
                    appString = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.VISIBLE_APP_IDX);
                }
                catch (final FileIntegrityException e) {
                    // This is shown on the UI thread because the dialog belongs to the
                    // activity. The list stays unset when this happens.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.createBackToStartPageAlert(activity).show();
                        }
                    });
                    return;
                }
                // Turns the stored VISIBLE_APP_IDX string, written by the save button, into the
                // list the adapter uses to set each row's eye state.
                final ArrayList currentVisibleApps = AppLaunchers.getVisibleAppList(appString);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created and attached on the UI thread because views may
                        // only be changed there.
                        lAdapter = new EyeAppListAdapter(activity, appInfos, currentVisibleApps);
                        lView.setAdapter(lAdapter);
                    }
                });
            }
        });
        thread.start();
    }
}

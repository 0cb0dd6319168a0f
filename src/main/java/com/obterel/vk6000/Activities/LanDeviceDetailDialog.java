/*
 * Shows and edits one controller record's LAN IP, WAN IP and MAC, or one device mapping's
 * connection settings, in a non-cancelable dialog of five title/value rows with a matching edit
 * field per row. Callers first pass the record to setMappingRecordData and may then pass one of
 * its devices to setDeviceMappingData; a null deviceMappingData means controller mode and selects
 * that branch everywhere. The add*UI methods fill the text rows, and needHowManyRows decides which
 * rows show. The Edit button routes to an edit*UI method, which swaps values for edit fields
 * through editActionViewHidden and attaches per-keystroke validators. Apply runs applyAction to
 * validate IPs and ports, update the controller record or build a new device mapping object, and
 * then posts an UPLOAD_TABLE message to the handler.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.ACPMappingData;
import com.obterel.vk6000.Model.IpMapping.HTTPSMappingData;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.IpMapping.KNXMappingData;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.ONVIFMappingData;
import com.obterel.vk6000.Model.IpMapping.PCCTRLMappingData;
import com.obterel.vk6000.Model.IpMapping.PJLinkMappingData;
import com.obterel.vk6000.Model.IpMapping.PanelMappingData;
import com.obterel.vk6000.Model.IpMapping.TCPMappingData;
import com.obterel.vk6000.Model.IpMapping.TelnetMappingData;
import com.obterel.vk6000.Model.IpMapping.UDPMappingData;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.CheckIPWrapper;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.obterel.vk6000.Utils.MessageCodeDefine;

/**
 * The dialog is its own click and checked-change listener, so one onClick switches on the view id
 * for the OK, Edit and Apply buttons, and one onCheckedChanged serves the show-password checkbox.
 */
public class LanDeviceDetailDialog extends Dialog implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    /**
     * Auth type index compared with the integer parsed from HTTPSMappingData.getAuthType() in
     * editHTTPSUI; when they are equal, the username and password edit fields are disabled.
     */
    private static final int AUTH_TYPE_INDEX_COOKIE_BOSCH = 3;

    /**
     * Serves as the empty-text length in applyAction, as the port value parsePort returns for
     * non-numeric text, and as the bound below which an IP check result counts as invalid.
     */
    final public static int ZERO = 0;
    /**
     * Upper bound for an accepted port, 65535; applyAction rejects anything above it as well as
     * zero.
     */
    final public static int MAXIMUM_UNSIGNED_16_BIT_VALUE = 0xffff;

    final public static int DOMAIN_NAME = 3;
    /**
     * checkIPAddress result for a domain name; applyAction accepts it in both controller and
     * device mode.
     */
    final public static int CHECK_DOMAIN_NAME = 10;

    /**
     * Used here only as the layout code 3 for needHowManyRows and editActionViewHidden, where it
     * shows the first three rows.
     */
    final public static int CHECK_IP_V4_PORT = 3;
    /**
     * Used both as layout code 4, which shows four rows, and as the checkIPAddress result that
     * applyAction treats as IPv4.
     */
    final public static int CHECK_IP_V4 = 4;
    /**
     * checkIPAddress result that applyAction accepts for the first field in controller mode only.
     */
    final public static int CHECK_IP_V6 = 6;
    final public static int IP_INVALID = -1;


    /**
     * Used both as the checkIPType result that an IPv4 LAN address must have in controller mode
     * and as layout code 1, which shows only the first row.
     */
    final public static int INNER_IP = 1;
    /**
     * Used both as the checkIPType result that an IPv4 WAN address must have and as layout code 2,
     * which applies to the IP and port rows.
     */
    final public static int OUTTER_IP = 2;
    /**
     * The two shorter constructors pass this width and default_height to the four-argument
     * constructor.
     */
    private static final int default_width = 500;
    private static final int default_height = 450;

    /**
     * Toggles password masking through onCheckedChanged; needHowManyRows hides it, and
     * editActionViewHidden shows it only for layouts that include a password field.
     */
    public CheckBox chkBoxPassword;

    /**
     * Activity passed as the context for the validation toasts raised in applyAction.
     */
    public Activity parentActivity;
    //title
    private TextView deviceNameTitle;
    //1st row
    private TextView firstTextTitle;
    private TextView firstTextValue;
    //2nd row
    private TextView secondTextTitle;
    private TextView secondTextValue;
    //3rd row
    private TextView thirdTextTitle;
    private TextView thirdTextValue;

    //4th row
    private TextView forthTextTitle;
    private TextView forthTextValue;

    //5th row
    private TextView fifthTextTitle;
    private TextView fifthTextValue;

    //action status
    public Button OKBtn;
    public Button editBtn;
    public Button applyBtn;

    //edit
    private EditText firstEditView;
    private EditText secondEditView;
    private EditText thirdEditView;
    private EditText forthEditView;
    private EditText fifthEditView;

    /**
     * Controller record set by setMappingRecordData; it supplies the controller id for the table
     * lookup and the mapping list that childPosition indexes.
     */
    private IpMappingRecord mappingRecord;
    /**
     * Device being shown, or null in controller mode; its runtime class picks the add, edit, apply
     * and password-toggle branches, and applyAction replaces it with a freshly built object.
     */
    private MappingData deviceMappingData;
    /**
     * Index of the shown device in mappingRecord.getMappingDatas(); applyAction reads the original
     * entry from that position.
     */
    private int childPosition;

    /**
     * Receives the UPLOAD_TABLE message after a successful apply; it stays null unless the handler
     * constructor is used.
     */
    Handler mHandler = null;

    /**
     * Uses the default size and no handler, so Apply validates and updates data but posts nothing.
     */
    public LanDeviceDetailDialog(Activity context, int theme) {
        this(context,default_width,default_height,theme);

    }

    /**
     * Builds the dialog from dialog_manage_box, looks up every row, button and edit field, and
     * wires their listeners; setCanceledOnTouchOutside(false) and setCancelable(false) mean the
     * back key and outside taps do not close it, so only the buttons can.
     */
    public LanDeviceDetailDialog(Activity context, int width, int height, int theme) {
        super(context, theme);
        parentActivity = context;
        this.setContentView(R.layout.dialog_manage_box);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        //get device resolution
        //limit dialog size
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        Point deviceResolution = MainApplication.getDeviceResolution();

        // The window takes two thirds of the device resolution in each axis; for example, 1920 by
        // 1200 gives 1280 by 800, centered.
        p.width = (int) (deviceResolution.x/1.5);
        p.height = (int) (deviceResolution.y/1.5);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);

        //buttons
        editBtn = findViewById(R.id.editAction);
        // Edit, OK and Apply all report to this dialog's onClick, which tells them apart by view
        // id.
        editBtn.setOnClickListener(this);
        OKBtn = findViewById(R.id.OKBtn);
        OKBtn.setOnClickListener(this);
        applyBtn = findViewById(R.id.applyBtn);
        applyBtn.setOnClickListener(this);
        //first row
        firstTextTitle = findViewById(R.id.firstTitle);
        firstTextValue = findViewById(R.id.firstValue);
        //2nd row
        secondTextTitle = findViewById(R.id.secondTitle);
        secondTextValue = findViewById(R.id.secondValue);
        //3rd row
        thirdTextTitle = findViewById(R.id.thirdTitle);
        thirdTextValue = findViewById(R.id.thirdValue);
        //4th row
        forthTextTitle = findViewById(R.id.forthTitle);
        forthTextValue = findViewById(R.id.forthValue);
        //5th row
        fifthTextTitle = findViewById(R.id.fifthTitle);
        fifthTextValue = findViewById(R.id.fifthValue);

        //title
        deviceNameTitle = findViewById(R.id.deviceName);

        // Checking or unchecking calls onCheckedChanged, which switches the input type of the
        // current password field.
        chkBoxPassword = findViewById(R.id.checkPassword);
        chkBoxPassword.setOnCheckedChangeListener(this);

        //edit fields
        firstEditView =  findViewById(R.id.firstEditText);
        secondEditView =  findViewById(R.id.secondEditText);
        thirdEditView =  findViewById(R.id.thirdEditText);
        forthEditView =  findViewById(R.id.forthEditText);
        fifthEditView =  findViewById(R.id.fifthEditText);

        //delete copy, cut, select
        firstEditView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // The same callback blocks the selection menu on the second field; the third to fifth
        // fields keep the default behavior.
        secondEditView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Hides the soft keyboard on any touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard is hidden only when some view in the dialog has focus, because its window
        // token is needed for the call.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // The event is still passed on after the keyboard is hidden, so buttons and fields keep
        // receiving touches.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The handler constructor is the only way to set mHandler, and it runs the full setup before
     * storing the handler.
     */
    public LanDeviceDetailDialog(Activity context, int theme, IpManagementActivity.GetInfoMessageHandler handler) {
        this(context,default_width,default_height,theme);
        mHandler = handler;
    }


    /**
     * Must be called before setDeviceMappingData, because it builds the controller layout and then
     * sets deviceMappingData back to null, which would undo an earlier device selection;
     * applyAction also needs this record in device mode.
     */
    public void setMappingRecordData(IpMappingRecord recordData) {
        mappingRecord = recordData;
        addControlBoxUI();
        // Cleared after addControlBoxUI so the dialog is in controller mode until a device is set.
        deviceMappingData = null;

    }

    /**
     * Stores the device and its list index, then builds that device's view rows; a type matching
     * none of the branches leaves the rows as they were.
     */
    public void setDeviceMappingData(MappingData data,int position) {
        deviceMappingData = data;
        childPosition = position;
        if(data instanceof PJLinkMappingData)
            addPJLINKUI();
        else if(data instanceof TelnetMappingData)
            addTelnetUI();
        else if(data instanceof TCPMappingData)
            addTcpUI();
        else if(data instanceof ACPMappingData)
            addAcpUI();
        else if(data instanceof KNXMappingData) {
            addKnxUI();
        } else if (data instanceof ONVIFMappingData) {
            addOnvifUI();
        } else if (data instanceof PanelMappingData) {
            addPanelUI();
        } else if (data instanceof PCCTRLMappingData) {
            addPcctrlUI();
        } else if (data instanceof UDPMappingData) {
            addUdpUI();
        } else if (data instanceof HTTPSMappingData) {
            addHTTPSUI();
        }
    }

    private float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }


    /**
     * Hides only the value views; titles stay visible so each row keeps its label while its edit
     * field replaces the value.
     */
    public void hiddenAllValueText() {
        firstTextValue.setVisibility(View.GONE);
        secondTextValue.setVisibility(View.GONE);
        thirdTextValue.setVisibility(View.GONE);
        forthTextValue.setVisibility(View.GONE);
        fifthTextValue.setVisibility(View.GONE);
    }

    /**
     * Called by every branch of needHowManyRows, so going back to view mode removes any edit
     * fields left from a previous edit.
     */
    public void hiddenAllEdit() {
        firstEditView.setVisibility(View.GONE);
        secondEditView.setVisibility(View.GONE);
        thirdEditView.setVisibility(View.GONE);
        forthEditView.setVisibility(View.GONE);
        fifthEditView.setVisibility(View.GONE);
    }

    /**
     * Switches the dialog to view mode: the Edit button and the first row always show, then
     * rowCount picks the other rows; for example, 4 shows rows one to four and hides row five. A
     * value matching no branch leaves rows two to five and the edit fields unchanged.
     */
    public void needHowManyRows(int rowCount) {
        editBtn.setVisibility(View.VISIBLE);

        firstTextTitle.setVisibility(View.VISIBLE);
        firstTextValue.setVisibility(View.VISIBLE);

        // Code 3 shows rows one to three, as used for the controller's LAN IP, WAN IP and MAC.
        if(rowCount == CHECK_IP_V4_PORT) {
            hiddenAllEdit();

            secondTextTitle.setVisibility(View.VISIBLE);
            secondTextValue.setVisibility(View.VISIBLE);

            thirdTextTitle.setVisibility(View.VISIBLE);
            thirdTextValue.setVisibility(View.VISIBLE);
            forthTextTitle.setVisibility(View.GONE);
            forthTextValue.setVisibility(View.GONE);
            fifthTextTitle.setVisibility(View.GONE);
            fifthTextValue.setVisibility(View.GONE);
        } else if(rowCount == CHECK_IP_V4) {
            hiddenAllEdit();
            secondTextTitle.setVisibility(View.VISIBLE);
            secondTextValue.setVisibility(View.VISIBLE);

            thirdTextTitle.setVisibility(View.VISIBLE);
            thirdTextValue.setVisibility(View.VISIBLE);
            forthTextTitle.setVisibility(View.VISIBLE);
            forthTextValue.setVisibility(View.VISIBLE);
            fifthTextTitle.setVisibility(View.GONE);
            fifthTextValue.setVisibility(View.GONE);
        } else if(rowCount == INNER_IP ) {
            hiddenAllEdit();

            secondTextTitle.setVisibility(View.GONE);
            secondTextValue.setVisibility(View.GONE);

            thirdTextTitle.setVisibility(View.GONE);
            thirdTextValue.setVisibility(View.GONE);

            forthTextTitle.setVisibility(View.GONE);
            forthTextValue.setVisibility(View.GONE);
            fifthTextTitle.setVisibility(View.GONE);
            fifthTextValue.setVisibility(View.GONE);
        } else if(rowCount == OUTTER_IP) {
            hiddenAllEdit();

            thirdTextTitle.setVisibility(View.GONE);
            thirdTextValue.setVisibility(View.GONE);

            forthTextTitle.setVisibility(View.GONE);
            forthTextValue.setVisibility(View.GONE);
            fifthTextTitle.setVisibility(View.GONE);
            fifthTextValue.setVisibility(View.GONE);
        } else if(rowCount == 5) {
            hiddenAllEdit();
            secondTextTitle.setVisibility(View.VISIBLE);
            secondTextValue.setVisibility(View.VISIBLE);
            thirdTextTitle.setVisibility(View.VISIBLE);
            thirdTextValue.setVisibility(View.VISIBLE);
            forthTextTitle.setVisibility(View.VISIBLE);
            forthTextValue.setVisibility(View.VISIBLE);
            fifthTextTitle.setVisibility(View.VISIBLE);
            fifthTextValue.setVisibility(View.VISIBLE);
        } else if(rowCount == 6) {
            hiddenAllEdit();
            secondTextTitle.setVisibility(View.VISIBLE);
            secondTextValue.setVisibility(View.VISIBLE);
            thirdTextTitle.setVisibility(View.VISIBLE);
            thirdTextValue.setVisibility(View.VISIBLE);
            forthTextTitle.setVisibility(View.VISIBLE);
            forthTextValue.setVisibility(View.VISIBLE);
            fifthTextTitle.setVisibility(View.GONE);
            fifthTextValue.setVisibility(View.GONE);
        }

        // Apply and the password checkbox appear only in edit mode, so every view layout hides
        // them.
        applyBtn.setVisibility(View.GONE);

        chkBoxPassword.setVisibility(View.GONE);
    }

    /**
     * Fills the first three rows with the record's LAN IP, WAN IP and MAC and uses the controller
     * name as the title.
     */
    public void addControlBoxUI() {
        deviceNameTitle.setText(mappingRecord.getControllerName());

        // Row titles come from the application context's resources, while some device layouts read
        // the same kind of strings from the dialog's own context.
        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_LAN_IP));
        firstTextValue.setText(mappingRecord.getLanIp());

        secondTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_WAN_IP));
        secondTextValue.setText(mappingRecord.getWanIp());

        thirdTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_MAC_ADDRESS));
        thirdTextValue.setText(mappingRecord.getMac());

        needHowManyRows(CHECK_IP_V4_PORT);
    }

    /**
     * Shows IP, port and a masked password for a PJLink device; the title is the stored device
     * name after conversion by StringTransformer.hexToStringUnicode.
     */
    public void addPJLINKUI() {
        PJLinkMappingData data = (PJLinkMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);

        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        thirdTextTitle.setText(getContext().getResources().getString(R.string.IDS_PWD));

        // The shown password is one asterisk per character, so "secret" appears as "******"; the
        // real value is put into the edit field only in editPJlinkUI.
        String formatPassword = "";
        for (int i = 0; i < data.getPassword().length(); i++) {
            formatPassword += "*";
        }

        thirdTextValue.setText(formatPassword);
        needHowManyRows(CHECK_IP_V4_PORT);
    }

    /**
     * Shows IP, port, username and a masked password across four rows.
     */
    public void addTelnetUI() {
        TelnetMappingData data = (TelnetMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);

        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        thirdTextTitle.setText(getContext().getResources().getString(R.string.IDS_USERNAME));
        thirdTextValue.setText(data.getUsername());

        forthTextTitle.setText(getContext().getResources().getString(R.string.IDS_PWD));
        String formatPassword = "";
        for (int i = 0; i < data.getPassword().length(); i++) {
            formatPassword += "*";
        }
        forthTextValue.setText(formatPassword);
        needHowManyRows(CHECK_IP_V4);
    }

    /**
     * Shows only IP and port, using code 2.
     */
    public void addTcpUI() {
        TCPMappingData data = (TCPMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);


        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        needHowManyRows(OUTTER_IP);
    }

    /**
     * Uses the same four rows as Telnet: IP, port, username and masked password.
     */
    public void addPcctrlUI() {
        PCCTRLMappingData data = (PCCTRLMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);


        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        thirdTextTitle.setText(getContext().getResources().getString(R.string.IDS_USERNAME));
        thirdTextValue.setText(data.getUsername());

        forthTextTitle.setText(getContext().getResources().getString(R.string.IDS_PWD));
        String formatPassword = "";
        for (int i = 0; i < data.getPassword().length(); i++) {
            formatPassword += "*";
        }
        forthTextValue.setText(formatPassword);

        needHowManyRows(CHECK_IP_V4);
    }

    /**
     * Same four rows as PCCTRL, but uses layout code 6, which editActionViewHidden pairs with a
     * password field in row four.
     */
    public void addHTTPSUI() {
        HTTPSMappingData data = (HTTPSMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);


        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        thirdTextTitle.setText(getContext().getResources().getString(R.string.IDS_USERNAME));
        thirdTextValue.setText(data.getUsername());

        forthTextTitle.setText(getContext().getResources().getString(R.string.IDS_PWD));
        String formatPassword = "";
        for (int i = 0; i < data.getPassword().length(); i++) {
            formatPassword += "*";
        }
        forthTextValue.setText(formatPassword);

        needHowManyRows(6);
    }

    /**
     * Shows only IP and port, like TCP and KNX.
     */
    public void addUdpUI() {
        UDPMappingData data = (UDPMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);


        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        needHowManyRows(OUTTER_IP);
    }

    /**
     * Shows only the device IP, using code 1.
     */
    public void addAcpUI() {
        ACPMappingData data = (ACPMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);

        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        needHowManyRows(INNER_IP);
    }

    /**
     * Shows only the device IP, like ACP.
     */
    public void addPanelUI() {
        PanelMappingData data = (PanelMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);

        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        needHowManyRows(INNER_IP);
    }

    /**
     * Shows IP and port; the port title here comes from the application context.
     */
    public void addKnxUI() {
        KNXMappingData data = (KNXMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);
        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_PORT));
        secondTextValue.setText(data.getPort());

        needHowManyRows(OUTTER_IP);
    }

    /**
     * Fills all five rows with IP, username, masked password, NAT IP and server URI, then applies
     * layout code 3.
     */
    public void addOnvifUI() {
        ONVIFMappingData data = (ONVIFMappingData)deviceMappingData;
        String title = new StringTransformer().hexToStringUnicode(data.getDeviceName());
        deviceNameTitle.setText(title);

        firstTextTitle.setText(MainApplication.getContext().getResources().getText(R.string.IDS_IP_ADDRESS));
        firstTextValue.setText(data.getIp());

        secondTextTitle.setText(getContext().getResources().getString(R.string.IDS_USERNAME));
        secondTextValue.setText(data.getUsername());

        thirdTextTitle.setText(getContext().getResources().getString(R.string.IDS_PWD));

        String formatPassword = "";
        for (int i = 0; i < data.getPassword().length(); i++) {
            formatPassword += "*";
        }

        thirdTextValue.setText(formatPassword);

        forthTextTitle.setText(getContext().getResources().getString(R.string.IDS_NAT));
        forthTextValue.setText(data.getNatIp());

        fifthTextTitle.setText(getContext().getResources().getString(R.string.IDS_URI));
        fifthTextValue.setText(data.getServerUri());

        needHowManyRows(CHECK_IP_V4_PORT);
    }


    /**
     * Turns the dialog into edit mode: Edit hides, Apply shows, and the OK button is relabelled as
     * cancel but still dismisses through onClick. For each layout code it copies the shown values
     * into the matching edit fields and shows them; the password field is made visible without
     * copying, because its shown value is asterisks.
     */
    public void editActionViewHidden(int type) {
            editBtn.setVisibility(View.GONE);
            applyBtn.setVisibility(View.VISIBLE);
            //change to cancel
            OKBtn.setVisibility(View.VISIBLE);
            OKBtn.setText(R.string.IDS_CANCEL);
            // Code 3 copies rows one and two; the third field, the password, is filled by the
            // caller with the real value.
            if(type == CHECK_IP_V4_PORT) {
                firstTextValue.setVisibility(View.GONE);
                secondTextValue.setVisibility(View.GONE);
                firstEditView.setText(firstTextValue.getText().toString());
                secondEditView.setText(secondTextValue.getText().toString());
                firstEditView.setVisibility(View.VISIBLE);
                secondEditView.setVisibility(View.VISIBLE);

                thirdEditView.setVisibility(View.VISIBLE);
                chkBoxPassword.setVisibility(View.VISIBLE);
            } else if(type == CHECK_IP_V4){
                firstTextValue.setVisibility(View.GONE);
                secondTextValue.setVisibility(View.GONE);
                firstEditView.setText(firstTextValue.getText().toString());
                secondEditView.setText(secondTextValue.getText().toString());
                thirdEditView.setText(thirdTextValue.getText().toString());

                firstEditView.setVisibility(View.VISIBLE);
                secondEditView.setVisibility(View.VISIBLE);
                thirdEditView.setVisibility(View.VISIBLE);

                forthEditView.setVisibility(View.VISIBLE);
                chkBoxPassword.setVisibility(View.VISIBLE);
            } else if (type == INNER_IP){
                firstTextValue.setVisibility(View.GONE);

                firstEditView.setVisibility(View.VISIBLE);

                firstEditView.setText(firstTextValue.getText().toString());

            } else if (type == OUTTER_IP){
                firstTextValue.setVisibility(View.GONE);
                firstEditView.setText(firstTextValue.getText().toString());
                firstEditView.setVisibility(View.VISIBLE);
                secondEditView.setVisibility(View.VISIBLE);

                secondEditView.setText(secondTextValue.getText().toString());
            }else if (type == 5){
                firstTextValue.setVisibility(View.GONE);
                secondTextValue.setVisibility(View.GONE);
                firstEditView.setText(firstTextValue.getText().toString());
                secondEditView.setText(secondTextValue.getText().toString());
                thirdEditView.setText(thirdTextValue.getText().toString());
                forthEditView.setText(forthTextValue.getText().toString());
                fifthEditView.setText(fifthTextValue.getText().toString());

                firstEditView.setVisibility(View.VISIBLE);
                secondEditView.setVisibility(View.VISIBLE);
                thirdEditView.setVisibility(View.VISIBLE);
                forthEditView.setVisibility(View.VISIBLE);
                fifthEditView.setVisibility(View.VISIBLE);
                chkBoxPassword.setVisibility(View.VISIBLE);
            }else if (type == 6){
                firstTextValue.setVisibility(View.GONE);
                secondTextValue.setVisibility(View.GONE);
                firstEditView.setText(firstTextValue.getText().toString());
                secondEditView.setText(secondTextValue.getText().toString());
                thirdEditView.setText(thirdTextValue.getText().toString());
                forthEditView.setText(forthTextValue.getText().toString());


                firstEditView.setVisibility(View.VISIBLE);
                secondEditView.setVisibility(View.VISIBLE);
                thirdEditView.setVisibility(View.VISIBLE);
                forthEditView.setVisibility(View.VISIBLE);
                fifthEditView.setVisibility(View.GONE);
                chkBoxPassword.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Makes only the LAN and WAN IP editable; the MAC row stays read-only text, and no validators
     * are attached because applyAction checks both IPs.
     */
    public void editControlBoxUI() {
            editBtn.setVisibility(View.GONE);
            applyBtn.setVisibility(View.VISIBLE);
            OKBtn.setVisibility(View.VISIBLE);
            OKBtn.setText(R.string.IDS_CANCEL);

            firstTextValue.setVisibility(View.GONE);
            secondTextValue.setVisibility(View.GONE);

            firstEditView.setText(firstTextValue.getText().toString());
            secondEditView.setText(secondTextValue.getText().toString());

            firstEditView.setVisibility(View.VISIBLE);
            secondEditView.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters: editActionViewHidden sets up the fields first, then the real password
     * replaces the empty third field and masked input is set, so the checkbox starts unchecked
     * with the text hidden.
     */
    public void editPJlinkUI() {
        PJLinkMappingData data = (PJLinkMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(CHECK_IP_V4_PORT);
        thirdEditView.setText(data.getPassword());
        thirdEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Validators check each keystroke from now on; each call adds another TextWatcher to the
        // field.
        editCheckPortValid(secondEditView);
        editCheckPasswordValid(thirdEditView);
    }

    /**
     * The real password goes into the fourth field with masked input; the port, password and
     * username fields each get their validator.
     */
    public void editTelnetUI() {
        TelnetMappingData data = (TelnetMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(CHECK_IP_V4);

        forthEditView.setText(data.getPassword());
        forthEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        editCheckPortValid(secondEditView);
        editCheckPasswordValid(forthEditView);
        editCheckUsernameValid(thirdEditView);
    }

    /**
     * The port field is set from the data object after the layout copy and then gets digit-only
     * validation.
     */
    public void editTcpUI() {
        TCPMappingData data = (TCPMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(OUTTER_IP);
        secondEditView.setText(data.getPort());
        editCheckPortValid(secondEditView);
    }

    /**
     * Same field layout and validators as Telnet: port in the second field, username in the third,
     * masked password in the fourth.
     */
    public void editPcctrlUI() {
        PCCTRLMappingData data = (PCCTRLMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(CHECK_IP_V4);

        forthEditView.setText(data.getPassword());
        forthEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        editCheckPortValid(secondEditView);
        editCheckPasswordValid(forthEditView);
        editCheckUsernameValid(thirdEditView);
    }

    /**
     * After the Telnet-like setup, the username and password fields are enabled or disabled from
     * the stored auth type.
     */
    public void editHTTPSUI() {
        HTTPSMappingData data = (HTTPSMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(6);

        forthEditView.setText(data.getPassword());
        forthEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        editCheckPortValid(secondEditView);
        editCheckPasswordValid(forthEditView);
        editCheckUsernameValid(thirdEditView);
        try {
            // set username and password disable when auth_type is Cookie(Bosch)
            int index = Integer.valueOf(data.getAuthType());
            if (index == AUTH_TYPE_INDEX_COOKIE_BOSCH) {
                thirdEditView.setEnabled(false);
                forthEditView.setEnabled(false);
            } else {
                thirdEditView.setEnabled(true);
                forthEditView.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same edit setup as TCP: IP and port, with port validation.
     */
    public void editUdpUI() {
        UDPMappingData data = (UDPMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(OUTTER_IP);
        secondEditView.setText(data.getPort());
        editCheckPortValid(secondEditView);
    }

    /**
     * Only the IP becomes editable, with no keystroke validator; applyAction checks its format.
     */
    public void editAcpUI() {
        ACPMappingData data = (ACPMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(INNER_IP);
    }

    /**
     * Same as ACP: a single IP field and no validators.
     */
    public void editPanelUI() {
        hiddenAllValueText();
        editActionViewHidden(INNER_IP);
    }

    /**
     * Same edit setup as TCP and UDP.
     */
    public void editKnxUI() {
        KNXMappingData data = (KNXMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(OUTTER_IP);
        secondEditView.setText(data.getPort());
        editCheckPortValid(secondEditView);
    }

    /**
     * The real password goes into the third field, and the NAT IP and server URI into the fourth
     * and fifth; the second field holds the username, so it gets the username validator rather
     * than a port check.
     */
    public void editOnvifUI() {
        ONVIFMappingData data = (ONVIFMappingData)deviceMappingData;
        hiddenAllValueText();
        editActionViewHidden(CHECK_IP_V4_PORT);

        thirdEditView.setText(data.getPassword());
        thirdEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        forthEditView.setText(data.getNatIp());
        fifthEditView.setText(data.getServerUri());

        editCheckUsernameValid(secondEditView);

        editCheckPasswordValid(thirdEditView);
    }

    /**
     * Attaches a watcher that keeps the field to at most five digits: on an invalid change it
     * restores the text from before the change, shows IDALERT_INVALID_VALUE as the field error,
     * and puts the cursor at the change position.
     */
    public void editCheckPortValid(EditText view) {
        EditText validPortView = view;
        validPortView.addTextChangedListener(new TextWatcher() {
            // Snapshot of the whole field before each change, used to restore it.
            String beforeStr;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Read from the view rather than from s, so the snapshot is the text just before
                // this edit.
                beforeStr = validPortView.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("onTextChanged");

                String str = validPortView.getText().toString();
                // Length is checked first; for example, typing a sixth digit into "65535" restores
                // "65535".
                if(validPortView.getText().length() > 5) {
                    String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                    // setText runs this watcher again with start 0, so the first character of the
                    // restored text is tested on that pass.
                    validPortView.setText(beforeStr);
                    validPortView.setError(str2);
                    // start lies within the restored text because the change began there, so the
                    // cursor returns to where the user was typing.
                    validPortView.setSelection(start);
                } else if (validPortView.getText().length() > 0 && count > 0) {
                    // Only the character at start, the first one inserted, is tested; for example,
                    // typing "a" into "80" gives "80a" with start 2, and "a" fails.
                    String newChar = str.substring(start,start+1);
                    // The nested class [[0-9]] is a union holding only the ten digits, so it
                    // matches a single digit.
                    String reg = "[[0-9]]";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(newChar);
                    if(!m.matches()) {
                        String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                        validPortView.setText(beforeStr);
                        validPortView.setError(str2);
                        validPortView.setSelection(start);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Same revert-on-invalid scheme as the port watcher, but the length limit comes from the
     * password_length resource and the allowed set is wider.
     */
    public void editCheckPasswordValid(EditText view) {
        EditText validPasswordView = view;
        validPasswordView.addTextChangedListener(new TextWatcher() {
            String beforeStr;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeStr = validPasswordView.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The limit is read from resources on every change, so changing the resource value
                // changes the limit without code changes.
                int passwordLength = MainApplication.getContext().getResources().getInteger(R.integer.password_length);
                String str = validPasswordView.getText().toString();
                if(validPasswordView.getText().length() > passwordLength) {
                    String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                    validPasswordView.setText(beforeStr);
                    validPasswordView.setError(str2);
                    validPasswordView.setSelection(start);
                } else if (validPasswordView.getText().length() > 0 && count > 0) {
                    String newChar = str.substring(start,start+1);
                    // One character must be a letter, a digit, a space or other whitespace, a
                    // parenthesis, a hyphen, a tilde, a colon or an underscore; for example, "@"
                    // fails and the field is restored.
                    String reg = "[[a-z][A-Z][0-9] \\( \\) \\- \\s ~ : _]";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(newChar);
                    if(!m.matches()) {
                        String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                        validPasswordView.setText(beforeStr);
                        validPasswordView.setError(str2);
                        validPasswordView.setSelection(start);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Same checks and character set as the password watcher, with the limit from the
     * username_length resource.
     */
    public void editCheckUsernameValid(EditText view) {
        EditText validUsernameView = view;
        validUsernameView.addTextChangedListener(new TextWatcher() {
            // Declared as CharSequence, but it is always given the String read from the field.
            CharSequence beforeStr;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeStr = validUsernameView.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Prints a trace line on every change before validating.
                System.out.println("onTextChanged");

                int usernameLength =MainApplication.getContext().getResources().getInteger(R.integer.username_length);
                String str = validUsernameView.getText().toString();
                if(validUsernameView.getText().length() > usernameLength) {
                    String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                    validUsernameView.setText(beforeStr);
                    validUsernameView.setError(str2);
                    validUsernameView.setSelection(start);
                } else if (validUsernameView.getText().length() > 0 && count > 0) {
                    String newChar = str.substring(start,start+1);
                    String reg = "[[a-z][A-Z][0-9] \\( \\) \\- \\s ~ : _]";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(newChar);
                    if(!m.matches()) {
                        String str2 = getContext().getResources().getString(R.string.IDALERT_INVALID_VALUE);
                        validUsernameView.setText(beforeStr);
                        validUsernameView.setError(str2);
                        validUsernameView.setSelection(start);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // returns 0 (an invalid port) when the text is not a number
    private int parsePort(EditText portView) {
        try {
            return Integer.parseInt(portView.getText().toString());
        } catch (NumberFormatException e) {
            return ZERO;
        }
    }

    /**
     * Validates the edit fields and stores the result; returns false after a toast and a log entry
     * on the first failure. In controller mode it writes the LAN and WAN IPs into the table's
     * record; in device mode it builds a new mapping object of the same type into
     * deviceMappingData. The caller sends an upload only when this returns true.
     */
    public boolean applyAction() {
        String firstEditText = "";
        String secondEditText = "";
        CheckIPWrapper ipTypeCheck = new CheckIPWrapper();
        StringTransformer transformer = new StringTransformer();
        // An empty first field skips every IP check for it.
        if (firstEditView.getText().length() != ZERO) {
            firstEditText = firstEditView.getText().toString();
            // The value is normalized with trimZeroInIp and written back, so the user sees the
            // exact text that is validated and later stored.
            firstEditText = transformer.trimZeroInIp(firstEditText);
            firstEditView.setText(firstEditText);
            // A negative result marks an unrecognized format and ends the method.
            int firstIPTypeResult = ipTypeCheck.checkIPAddress(firstEditText);
            // first edit text should be inner IP
            if (firstIPTypeResult < ZERO) {
                Toast.makeText(parentActivity, getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                return false;
            }

            // Controller mode accepts IPv4, IPv6 or a domain name, and an IPv4 value must also be
            // classed by checkIPType as an inner address.
            if (deviceMappingData == null) {
                int outterIPTypeResult = ipTypeCheck.checkIPType(firstEditText);

                // Judge ip type
                if (!(firstIPTypeResult == CHECK_IP_V4 || firstIPTypeResult == CHECK_IP_V6 || firstIPTypeResult == CHECK_DOMAIN_NAME)) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                    return false;
                } else if (firstIPTypeResult == CHECK_IP_V4 && outterIPTypeResult != INNER_IP) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                    return false;
                }
            } else {
                // Device mode accepts only IPv4 or a domain name; IPv6 is rejected here.
                if (!(firstIPTypeResult == CHECK_IP_V4 || firstIPTypeResult == CHECK_DOMAIN_NAME)) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                    return false;
                }
            }
        }

        //Second section
        /*ControlBox can edit first for inner and second for outter
         * Device mapping can only edit frist for IP
         * */
        if (deviceMappingData == null) {
            //outter ip
            if (secondEditView.getText().length() != ZERO) {
                // The WAN IP is normalized and written back the same way as the first field, and
                // is checked only when non-empty.
                secondEditText = secondEditView.getText().toString();
                secondEditText = transformer.trimZeroInIp(secondEditText);
                secondEditView.setText(secondEditText);
                // second edit text should be outter IP
                int secondIPTypeResult = ipTypeCheck.checkIPAddress(secondEditText);

                if (secondIPTypeResult < ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                    return false;
                }
                // Only IPv4 WAN values must be classed as OUTTER_IP; IPv6 and domain names pass on
                // their format check alone.
                int checkIPType = ipTypeCheck.checkIPType(secondEditText);
                if (secondIPTypeResult == CHECK_IP_V4 && checkIPType != OUTTER_IP) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_IP_FORMAT_INCORRECT), "00001018");
                    return false;
                }
            }

            // The record is fetched from the IpMappingTable singleton by controller id and changed
            // in place, so the table sees the new IPs before any upload; empty fields are stored
            // as empty text.
            IpMappingRecord ipMappingRecord = IpMappingTable.getInstance().getMappingRecord(mappingRecord.getControllerId());
            ipMappingRecord.setLanIp(firstEditView.getText().toString());
            ipMappingRecord.setWanIp(secondEditView.getText().toString());
        } else {
            // The stored entry at childPosition supplies the fields the dialog does not edit, and
            // its class is assumed to match deviceMappingData where it is cast.
            MappingData mappingData = (MappingData) mappingRecord.getMappingDatas().get(childPosition);
            if (deviceMappingData instanceof PJLinkMappingData) {
                // parsePort turns non-numeric or empty text into 0, so it fails the check below
                // along with values over 65535.
                int port = parsePort(secondEditView);

                // For example, "70000" and "" are both rejected, while "8080" passes.
                if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                    return false;
                }

                // A new object is built instead of changing the list entry; common fields come
                // from the stored entry, and only the edited values come from the form.
                this.deviceMappingData = new PJLinkMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                // Re-serializing the parsed number drops leading zeros; for example, "0080" is
                // stored as "80".
                String portString = String.valueOf(port);
                ((PJLinkMappingData) this.deviceMappingData).setPort(portString);
                ((PJLinkMappingData) this.deviceMappingData).setPassword(thirdEditView.getText().toString());
            } else if (deviceMappingData instanceof TelnetMappingData) {
                // Same port rule and field copy as PJLink, plus username from the third field and
                // password from the fourth.
                int port = parsePort(secondEditView);

                if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                    return false;
                }

                this.deviceMappingData = new TelnetMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                String portString = String.valueOf(port);
                ((TelnetMappingData) this.deviceMappingData).setPort(portString);
                ((TelnetMappingData) this.deviceMappingData).setUsername(thirdEditView.getText().toString());
                ((TelnetMappingData) this.deviceMappingData).setPassword(forthEditView.getText().toString());
            } else if (deviceMappingData instanceof TCPMappingData) {
                    // TCP stores only the validated port beyond the copied common fields.
                    int port = parsePort(secondEditView);

                    if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                        Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                        MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                        return false;
                    }

                    this.deviceMappingData = new TCPMappingData();
                    this.deviceMappingData.setName(mappingData.getName());
                    this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                    this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                    this.deviceMappingData.setIp(mappingData.getIp());
                    this.deviceMappingData.setMac(mappingData.getMac());
                    this.deviceMappingData.setEndChar(mappingData.getEndChar());
                    this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                    this.deviceMappingData.setControllerID(mappingData.getControllerID());
                    String portString = String.valueOf(port);
                    ((TCPMappingData)this.deviceMappingData).setPort(portString);
            } else if (deviceMappingData instanceof UDPMappingData) {
                        // UDP follows the TCP branch exactly.
                        int port = parsePort(secondEditView);

                        if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                            Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                            MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                            return false;
                        }

                        this.deviceMappingData = new UDPMappingData();
                        this.deviceMappingData.setName(mappingData.getName());
                        this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                        this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                        this.deviceMappingData.setIp(mappingData.getIp());
                        this.deviceMappingData.setMac(mappingData.getMac());
                        this.deviceMappingData.setEndChar(mappingData.getEndChar());
                        this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                        this.deviceMappingData.setControllerID(mappingData.getControllerID());
                        String portString = String.valueOf(port);
                        ((UDPMappingData)this.deviceMappingData).setPort(portString);
            } else if (deviceMappingData instanceof PCCTRLMappingData) {
                // PCCTRL stores port, username and password like Telnet.
                int port = parsePort(secondEditView);

                if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                    return false;
                }

                this.deviceMappingData = new PCCTRLMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                String portString = String.valueOf(port);
                ((PCCTRLMappingData) this.deviceMappingData).setPort(portString);
                ((PCCTRLMappingData) this.deviceMappingData).setUsername(thirdEditView.getText().toString());
                ((PCCTRLMappingData) this.deviceMappingData).setPassword(forthEditView.getText().toString());
            } else if (deviceMappingData instanceof HTTPSMappingData) {
                // HTTPS stores port, username and password, then copies the auth type, which this
                // dialog never edits, from the stored entry.
                int port = parsePort(secondEditView);

                if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                    return false;
                }

                this.deviceMappingData = new HTTPSMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                String portString = String.valueOf(port);
                ((HTTPSMappingData) this.deviceMappingData).setPort(portString);
                ((HTTPSMappingData) this.deviceMappingData).setUsername(thirdEditView.getText().toString());
                ((HTTPSMappingData) this.deviceMappingData).setPassword(forthEditView.getText().toString());
                // The cast assumes the entry at childPosition is also an HTTPSMappingData.
                String authType = ((HTTPSMappingData) mappingData).getAuthType();
                ((HTTPSMappingData) this.deviceMappingData).setAuthType(authType);
            } else if (deviceMappingData instanceof ONVIFMappingData) {
                // ONVIF has no port check; the second to fifth fields become username, password,
                // NAT IP and server URI.
                this.deviceMappingData = new ONVIFMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());

                ((ONVIFMappingData)this.deviceMappingData).setUsername(secondEditView.getText().toString());
                ((ONVIFMappingData)this.deviceMappingData).setPassword(thirdEditView.getText().toString());
                ((ONVIFMappingData)this.deviceMappingData).setNatIp(forthEditView.getText().toString());
                ((ONVIFMappingData)this.deviceMappingData).setServerUri(fifthEditView.getText().toString());

            } else if (deviceMappingData instanceof ACPMappingData) {
                // ACP copies only the common fields, so the IP set after the branches is its only
                // edited value.
                this.deviceMappingData = new ACPMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());

            } else if (deviceMappingData instanceof KNXMappingData) {
                // KNX has the same port rule and storage as TCP.
                int port = parsePort(secondEditView);

                if (port > MAXIMUM_UNSIGNED_16_BIT_VALUE || port == ZERO) {
                    Toast.makeText(parentActivity, getContext().getResources().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                    MainApplication.appendLogWithId(getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), "00001019");
                    return false;
                }
                this.deviceMappingData = new KNXMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setSerialNumber(mappingData.getSerialNumber());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setEndChar(mappingData.getEndChar());
                this.deviceMappingData.setEndCharType(mappingData.getEndCharType());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                String portString = String.valueOf(port);
                ((KNXMappingData)this.deviceMappingData).setPort(portString);

            } else if (deviceMappingData instanceof PanelMappingData) {
                // Panel copies a shorter set of common fields, without serial number or end
                // characters, plus its model name, panel id and viewer from the stored entry.
                this.deviceMappingData = new PanelMappingData();
                this.deviceMappingData.setName(mappingData.getName());
                this.deviceMappingData.setDeviceName(mappingData.getDeviceName());
                this.deviceMappingData.setIp(mappingData.getIp());
                this.deviceMappingData.setMac(mappingData.getMac());
                this.deviceMappingData.setControllerID(mappingData.getControllerID());
                ((PanelMappingData)this.deviceMappingData).setModelName(((PanelMappingData) mappingData).getModelName());
                ((PanelMappingData)this.deviceMappingData).setPanelId(((PanelMappingData) mappingData).getPanelId());
                ((PanelMappingData)this.deviceMappingData).setPanelViewer(((PanelMappingData) mappingData).getPanelViewer());
            }

            // Runs after every branch, so the new or existing device object always takes its IP
            // from the first field, even when that field is empty.
            this.deviceMappingData.setIp(firstEditView.getText().toString());

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * OK dismisses; Edit enters the edit mode matching the current mode and device type; Apply
     * validates and posts the upload; any other id dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.OKBtn:
                // In edit mode this button reads as cancel, and closing here discards the edits
                // without calling applyAction.
                dismiss();
                break;
            case R.id.editAction:
                // A null device means controller mode, so only the LAN and WAN fields become
                // editable.
                if(deviceMappingData == null)
                    editControlBoxUI();
                else {
                    if(deviceMappingData instanceof PJLinkMappingData)
                        editPJlinkUI();
                    else if(deviceMappingData instanceof TelnetMappingData)
                        editTelnetUI();
                    else if(deviceMappingData instanceof TCPMappingData)
                        editTcpUI();
                    else if(deviceMappingData instanceof ACPMappingData)
                        editAcpUI();
                    else if(deviceMappingData instanceof KNXMappingData) {
                        editKnxUI();
                    } else if (deviceMappingData instanceof ONVIFMappingData) {
                        editOnvifUI();
                    } else if (deviceMappingData instanceof  PanelMappingData) {
                        editPanelUI();
                    } else if (deviceMappingData instanceof PCCTRLMappingData) {
                        editPcctrlUI();
                    } else if (deviceMappingData instanceof HTTPSMappingData) {
                        editHTTPSUI();
                    } else if (deviceMappingData instanceof UDPMappingData) {
                        editUdpUI();
                    }
                }
                break;
            case R.id.applyBtn:

                // applyAction runs before the handler test, so validation and the in-place update
                // of the controller record happen even without a handler; the dialog stays open
                // afterward.
                if (applyAction() && mHandler != null) {
                    //ask the handler to upload the xml
                    Message message = new Message();
                    Log.d("VK:","Upload XML");
                    MainApplication.appendLog("Upload XML");
                    // Controller mode sends the record and device mode sends the newly built
                    // mapping object; the handler decides what to upload.
                    message.what = MessageCodeDefine.UPLOAD_TABLE;
                    if (deviceMappingData == null) {
                        message.obj = mappingRecord;
                    } else
                        message.obj = deviceMappingData;
                    mHandler.sendMessage(message);
                }

                break;
            // Only the three buttons register this listener in the shown code, so this path closes
            // the dialog for any other view.
            default:
                dismiss();
                break;
        }
    }

    /**
     * Switches the password field between masked and visible text; PJLink and ONVIF keep the
     * password in the third field, while Telnet, PCCTRL and HTTPS keep it in the fourth. Other
     * device types and controller mode are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        // Unchecked restores the masked input type, matching the state the edit methods set on
        // entry.
        if (b == false) {
            if( deviceMappingData instanceof PJLinkMappingData||deviceMappingData instanceof ONVIFMappingData)
                thirdEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else if(deviceMappingData instanceof TelnetMappingData||deviceMappingData instanceof  PCCTRLMappingData || deviceMappingData instanceof  HTTPSMappingData)
                forthEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else {
            if( deviceMappingData instanceof PJLinkMappingData||deviceMappingData instanceof ONVIFMappingData)
                thirdEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else if(deviceMappingData instanceof TelnetMappingData||deviceMappingData instanceof  PCCTRLMappingData || deviceMappingData instanceof  HTTPSMappingData)
                forthEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        }
    }
}

/*
 * Checks under Robolectric that the app's layouts, fragment hosts, download screen, format strings
 * and drawables match what the code expects. Each LAYOUTS row is parsed by the first test. Its
 * layout name and ids are resolved by reflection on R, the layout is inflated through a themed
 * context, and every type name is mapped to a class by viewClass. FRAGMENT_HOSTS rows are checked
 * against the parsed layout XML instead of an inflated view tree. downloadScreen builds the
 * download activity once for the phone test and once for the tablet test, which runs with the
 * sw600dp qualifier.
 */
package com.obterel.vk6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.Activities.DownloadModeFragment;
import com.obterel.vk6000.Activities.DownloadTableFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** Every layout the code inflates holds the views its classes look up, of the types they cast to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // resources only: no need to start the app
public class LayoutResourcesTest {

    /**
     * Shared entry list for the four identify dialogs, appended after "layout: " in their rows.
     * Every entry is a plain id=Type with no root mark and no parent check.
     */
    private static final String PIN_PAD = "editText=EditText closeBtn=Button oneBtn=Button twoBtn=Button threeBtn=Button fourBtn=Button fiveBtn=Button sixBtn=Button sevenBtn=Button eightBtn=Button nineBtn=Button zeroBtn=Button deleteBtn=Button enterBtn=Button";

    /** layout: ^Type = root type, ^id=Type = the id is the root, id=Type = found under the root, <Type = its parent's type. */
    private static final String[] LAYOUTS = {
        "activity_start: ^RelativeLayout subView=RelativeLayout<RelativeLayout subImageView=ImageView demoBtn=Button<RelativeLayout startBtn=Button<RelativeLayout startText=TextView demoText=TextView",
        "activity_viewer: ^RelativeLayout",
        "activity_app_info: ^appInfoLayout=RelativeLayout apVersionView=TextView backToBtn=ImageButton checksumButton1=Button checksumButton2=Button checksumButton3=Button checksumView=TextView",
        "activity_license_app_info: ^appInfoLayout=RelativeLayout apVersionView=TextView backToBtn=ImageButton checksumButton1=Button checksumButton2=Button checksumButton3=Button license_more_link=TextView button_apply=Button button_enable=Button checksumView=TextView",
        "activity_license_form: ^appInfoLayout=RelativeLayout button_lic_form_confirm=Button emailEditText=EditText emailTextView=TextView companyEditText=EditText companyTextView=TextView noteEditText=EditText backToAboutBtn=ImageButton",
        "activity_mode_select: controlAppMode=RelativeLayout dedicatedMode=RelativeLayout",
        "activity_password: ^passwordLayout=RelativeLayout settingMode=RadioGroup generalSetting=RadioButton advanceSetting=RadioButton settingFragment=ViewGroup backToBtn=ImageButton",
        "activity_edit_viewer: ^editViewerLayout=FrameLayout editViewerGridView=GridView editDoneButton=Button bgImgView=ImageView",
        "activity_ip_management: ^ipManageLayout=RelativeLayout ipListView=ExpandableListView manageIpbackBtn=ImageButton refreshBtn=ImageButton",
        "activity_dedicated_management: changeModeText=TextView editPasswordButton=ImageButton deviceLogButton=ImageButton settingPageButton=ImageButton appInfoButton=ImageButton dedicatedApp=RelativeLayout imageView2=ImageView textView2=TextView",
        "activity_viewer_list: viewerListView=ListView editViewerBtn=View ipManageBtn=View settingBtn=View logBtn=View aboutBtn=View",
        "activity_dedicated_mode_setting: backToBtn=ImageButton passwordEdit=EditText btnSoundMenu=MaterialSpinner rbsDropMenu=MaterialSpinner msgSoundMenu=MaterialSpinner appListMenu=MaterialSpinner startAppList=Activities.VKListView setBtn=Button",
        "fragment_general_setting: btnSoundMenu=MaterialSpinner setBtn=Button<RelativeLayout passwordEdit=EditText longPressTimeView=TextView sleepTimeInterval=TextView sleepModeOption=TextView wakeModeOption=TextView showPwdBtn=CheckBox passwordSwitch=Switch textAutoSearch=CheckBox textShowNetwork=CheckBox ethernetShowError=CheckBox demoModeOption=CheckBox fastConnectOption=CheckBox phyBtnOption=CheckBox",
        "fragment_advance_setting: rbsDropMenu=MaterialSpinner msgSoundMenu=MaterialSpinner appListMenu=MaterialSpinner switchAppList=ListView listViewForeground=TextView installBtn=Button unInstallBtn=Button refreshAppBtn=ImageView setAdvSettingBtn=Button myRectangleView2=View installText=View otherAppTitle=View rbsDropMenuWrapper3=View listViewBackground=View listHeader=View installIcon=View",
        "fragment_log_list: ^RelativeLayout logFileListView=ExpandableListView exportBtn=ImageButton",
        "fragment_load_log: ^RelativeLayout logListView=ListView subTitle=TextView",
        "fragment_download_mode: discoveryBtn=Button ipCheckBtn=Button ipText=AutoCompleteTextView",
        "fragment_download_table: downloadBtn=Button downloadViewerListView=ExpandableListView downloadListTopSeparator=View downloadListBottomSeparator=View",
        "log_group: ^LinearLayout logParent=TextView",
        "log_child: ^RelativeLayout logChild=TextView logSavedTime=TextView",
        "log_item_layout: logTimeView=TextView logTextView=TextView",
        "lan_child: ^RelativeLayout lanDeviceName=TextView lanDeviceIP=TextView deviceStatus=TextView expanderStatus=ImageView",
        "controller_record: ^RelativeLayout controllerName=TextView controllerIp=TextView controllerIpType=TextView webButton=ImageView iconView=ImageView",
        "single_list_item: aNametxt=TextView appIconIV=ImageView",
        "app_single_list_item: appName=TextView",
        "add_viewer_item: addViewerTextView=TextView",
        "edit_grid_item: textView=TextView updateButton=Button removeButton=Button viewerDetailButton=Button",
        "edit_viewer_info: modelNameView=TextView macContentTextView=TextView ipContentTextView=TextView controllerContentTextView=TextView hideViewerDetailButton=Button",
        "list_empty_view: ^RelativeLayout",
        "list_no_box_view: ^RelativeLayout",
        "download_group: ^groupText=TextView",
        "download_child: ^childText=CheckedTextView",
        "dialog_alert: alertTitle=TextView alertMsg=TextView",
        "dialog_access_key: accessKeyOutOfRangeHint=TextView accessKeyMsg=TextView accessKeyField=EditText",
        "dialog_password: adminPwdField=EditText",
        "dialog_set_time: timePicker=NumberPicker alertTitle=TextView",
        "dialog_alert_lic_form: closeDialogBtn=Button button_lic_form_confirm=Button emailEditText=EditText emailTextView=TextView companyEditText=EditText companyTextView=TextView noteEditText=EditText",
        "dialog_manage_box: editAction=Button OKBtn=Button applyBtn=Button deviceName=TextView checkPassword=CheckBox firstTitle=TextView firstValue=TextView firstEditText=EditText secondTitle=TextView secondValue=TextView secondEditText=EditText thirdTitle=TextView thirdValue=TextView thirdEditText=EditText forthTitle=TextView forthValue=TextView forthEditText=EditText fifthTitle=TextView fifthValue=TextView fifthEditText=EditText",
        "dialog_web: closeBtn=ImageButton webProgressBar=ProgressBar webView=WebView",
        "dialog_switch_app: switchAppLayout=RelativeLayout appList=ListView appListBackground=TextView closeDialogBtn=Button switchAppBackBtn=Button backToApp=TextView toSettingBtn=Button toSettingText=TextView",
        "dialog_switch_app_password: switchAppLayout=RelativeLayout closeDialogBtn=Button loginBtn=TextView password=EditText",
        "layout_floating_widget: root_container=View collapse_view=ViewGroup rbsInfoBtn=ImageView switchAppBtn=ImageView redDot=View",
        "dialog_rbs_shell: switchAppLayout=LinearLayout closeBtn=Button backBtn=Button nextBtn=Button dlgContent=RelativeLayout alertTitle=TextView",
        "dialog_rbs_shell_portrait: switchAppLayout=LinearLayout closeBtn=Button backBtn=Button nextBtn=Button dlgContent=RelativeLayout alertTitle=TextView",
        "dialog_rbs_reserve: addTime=Button minusTime=Button btnBooking=Button content3=TextView",
        "dialog_rbs_upcoming: btnRelease=Button btnCheckIn=Button timeTxt=TextView titleTxt=TextView accountTxt=TextView",
        "dialog_rbs_ongoing: btnExtend=Button btnCheckOut=Button timeTxt=TextView titleTxt=TextView accountTxt=TextView",
        "dialog_rbs_disconnect: errMsgTxt=TextView",
        "alert_rbs_success1: content=TextView closeBtn=Button",
        "alert_rbs_success2: content=TextView closeBtn=Button time=TextView signInStatus=TextView",
        "alert_rbs_auto_release: content=TextView closeBtn=Button",
        "alert_rbs_checked_out: content=TextView closeBtn=Button",
        "dialog_rbs_start_remind: closeBtn=Button alertTitle=TextView content3=TextView titleTxt=TextView accountTxt=TextView content2=TextView btnRelease=Button btnCheckIn=Button",
        "dialog_rbs_end_remind: closeBtn=Button alertTitle=TextView content3=TextView titleTxt=TextView accountTxt=TextView content2=TextView btnExtend=Button btnCheckOut=Button",
        "dialog_rbs_end_remind_portrait: closeBtn=Button alertTitle=TextView content3=TextView titleTxt=TextView accountTxt=TextView content2=TextView btnExtend=Button btnCheckOut=Button",
        "dialog_rbs_disconnect_inde: closeBtn=Button",
        "dialog_rbs_disconnect_inde_portrait: closeBtn=Button",
        "dialog_rbs_identify_all: " + PIN_PAD,
        "dialog_rbs_identify_all_portrait: " + PIN_PAD,
        "dialog_rbs_identify_only_pincode: " + PIN_PAD,
        "dialog_rbs_identify_only_pincode_portrait: " + PIN_PAD,
        "dialog_rbs_identify_only_card: closeBtn=Button cancelBtn=Button",
        "dialog_rbs_identify_only_card_portrait: closeBtn=Button cancelBtn=Button",
    };

    /** Layouts whose panes are fragments not yet in the build: the fragment tags the activities find by id. */
    private static final String[] FRAGMENT_HOSTS = {
        "activity_load_log: logFileListFragment=Activities.LoadLogFileListFragment logContentFragment=Activities.LoadLogContentFragment",
    };

    /**
     * Wraps the application in R.style.AppTheme so attributes the layouts take from the theme
     * resolve when they are inflated or read.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Reads the public static int field of that name from a generated R class, e.g.
     * res(R.layout.class, "activity_start") yields R.layout.activity_start. A name with no field
     * throws NoSuchFieldException, which fails the test.
     */
    private static int res(Class<?> type, String name) throws Exception {
        return type.getField(name).getInt(null);
    }

    /**
     * Maps a short type name from the tables to a class. Dotted names are taken relative to the
     * app package, so "Activities.VKListView" becomes com.obterel.vk6000.Activities.VKListView.
     * Other names are tried in android.widget, then android.view, then android.webkit, and the
     * first hit wins, so "View" and "ViewGroup" resolve in android.view and "WebView" in
     * android.webkit.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.equals("MaterialSpinner")) return com.jaredrummler.materialspinner.MaterialSpinner.class;
        if (name.contains(".")) return Class.forName("com.obterel.vk6000." + name);
        for (String pkg : new String[] {"android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // A name found in none of the three packages fails the test, and the exception carries
        // that name.
        throw new ClassNotFoundException(name);
    }

    @Test
    public void everyLayoutInflatesWithTheViewsItsClassesLookUp() throws Exception {
        // The layouts are inflated with no parent, so each inflate returns the layout's own top
        // view.
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String row : LAYOUTS) {
            // The layout name is everything before the first colon, e.g. "log_group" from
            // "log_group: ^LinearLayout logParent=TextView".
            String layout = row.substring(0, row.indexOf(':'));
            View root = inflater.inflate(res(R.layout.class, layout), null);
            // The text after the colon is trimmed so the leading space yields no empty first
            // token, then split on runs of whitespace.
            for (String entry : row.substring(row.indexOf(':') + 1).trim().split("\\s+")) {
                // A row with nothing after the colon splits into a single empty string, which is
                // skipped.
                if (entry.isEmpty()) continue;
                boolean isRoot = entry.startsWith("^");
                // After the caret is dropped, "<" splits off the parent type:
                // "demoBtn=Button<RelativeLayout" gives ["demoBtn=Button", "RelativeLayout"].
                String[] parentType = entry.replace("^", "").split("<");
                // A single part, as in "^RelativeLayout", means the type describes the root
                // itself. Two parts are an id and its type.
                String[] idType = parentType[0].split("=");
                View view;
                String type;
                if (idType.length == 1) {
                    view = root;
                    type = idType[0];
                } else {
                    // findViewById also matches the view it is called on, so an id carried by the
                    // root is found here. That is why a caret entry then checks equality with the
                    // root.
                    view = root.findViewById(res(R.id.class, idType[0]));
                    type = idType[1];
                    // Asserted before the type check, because a missing view would otherwise end
                    // in a NullPointerException at view.getClass().
                    assertNotNull(layout + " lacks " + idType[0], view);
                    if (isRoot) assertEquals(layout + ": " + idType[0] + " is not the root", root, view);
                }
                // isInstance lets subclasses pass. A view of any class satisfies "View", and the
                // failure message names the class actually found.
                assertTrue(layout + ": " + entry + " is a " + view.getClass().getName(),
                        viewClass(type).isInstance(view));
                if (parentType.length > 1) {
                    // For example, startBtn in activity_start must sit directly inside a
                    // RelativeLayout.
                    assertTrue(layout + ": " + entry, viewClass(parentType[1]).isInstance(view.getParent()));
                }
            }
        }
    }

    @Test
    public void fragmentHostsNameTheirFragments() throws Exception {
        for (String row : FRAGMENT_HOSTS) {
            String layout = row.substring(0, row.indexOf(':'));
            XmlResourceParser parser = context.getResources().getLayout(res(R.layout.class, layout));
            StringBuilder found = new StringBuilder();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only <fragment> elements are collected; every other tag is passed over.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("fragment")) {
                    // The android:id attribute is read as a resource reference, and 0 is used when
                    // the tag has none.
                    int id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
                    // Each fragment is recorded as its numeric id, "=", its class attribute and a
                    // trailing space, all joined into one searchable string.
                    found.append(id).append('=').append(parser.getAttributeValue(null, "class")).append(' ');
                }
            }
            for (String entry : row.substring(row.indexOf(':') + 1).trim().split("\\s+")) {
                String[] idClass = entry.split("=");
                // Built in the same form as the recorded text. The trailing space means the class
                // name only matches when the recorded class ends there, so a longer class name
                // with the same prefix does not satisfy it.
                String expected = res(R.id.class, idClass[0]) + "=com.obterel.vk6000." + idClass[1] + " ";
                assertTrue(layout + " lacks the fragment " + entry, found.toString().contains(expected));
            }
        }
    }

    /** The download screen as DownloadActivity.onCreate and onStart find it. */
    private Activity downloadScreen() {
        // setup() takes a plain Activity through create, start and resume, so the layout set next
        // is attached to a live activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the content view inflates activity_download, including the two fragments that
        // are looked up by id below.
        host.setContentView(R.layout.activity_download);
        assertTrue(host.findViewById(R.id.ipText) instanceof AutoCompleteTextView);
        assertTrue(host.findViewById(R.id.ipCheckBtn) instanceof Button);
        assertTrue(host.findViewById(R.id.backBtn) instanceof ImageButton);
        assertTrue(host.findViewById(R.id.downloadTitleText) instanceof TextView);
        assertTrue(host.findViewById(R.id.downloadModeLayout) instanceof RelativeLayout);
        assertTrue(host.findViewById(R.id.downloadTableLayout) instanceof RelativeLayout);
        // Uses the framework FragmentManager. A fragment of another class at that id makes the
        // cast throw and fails the test.
        DownloadModeFragment mode = (DownloadModeFragment) host.getFragmentManager().findFragmentById(R.id.downloadModeFragment);
        // Non-null buttons show that the fragment created its view and kept the references it
        // looks up.
        assertNotNull(mode.discoveryBtn);
        assertNotNull(mode.ipCheckBtn);
        DownloadTableFragment table = (DownloadTableFragment) host.getFragmentManager().findFragmentById(R.id.downloadFragment);
        assertNotNull(table.downloadBtn);
        // the empty view goes into the list's parent, between the separators
        View parent = (View) table.downloadViewerListView.getParent();
        assertTrue(parent instanceof RelativeLayout);
        // Both separators must share the list's parent.
        assertEquals(parent, host.findViewById(R.id.downloadListTopSeparator).getParent());
        assertEquals(parent, host.findViewById(R.id.downloadListBottomSeparator).getParent());
        return host;
    }

    @Test
    public void aPhoneShowsTheDownloadPanesOneAtATime() {
        Activity host = downloadScreen();
        // With no qualifier the default resources apply, where isTablet is false. The mode pane
        // then shows and the table pane is GONE.
        assertFalse(host.getResources().getBoolean(R.bool.isTablet));
        assertEquals(View.VISIBLE, host.findViewById(R.id.downloadModeLayout).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.downloadTableLayout).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsBothDownloadPanes() {
        Activity host = downloadScreen();
        assertTrue(host.getResources().getBoolean(R.bool.isTablet));
        // On a tablet the table pane is visible alongside the mode pane.
        assertEquals(View.VISIBLE, host.findViewById(R.id.downloadTableLayout).getVisibility());
    }

    @Test
    public void formatStringsTakeTheirArgumentsAndDecodedImagesHaveASize() {
        // Passing 7 and finding "7" in the result shows the string has a placeholder that takes
        // the argument. A string without one returns its text with no 7.
        assertTrue(context.getString(R.string.IDALERT_EXPIRE_REMINE, 7).contains("7"));
        assertTrue(context.getString(R.string.IDALERT_REMIND_TIME_NOT_ENOUGH, 7).contains("7"));
        assertTrue(context.getString(R.string.IDS_RBS_OCCUPIED_DESC, 7).contains("7"));
        // The same check with a string argument: the list "ID3,ID7" must appear whole.
        assertTrue(context.getString(R.string.IDS_EXIST_OFFLINE_BOX, "ID3,ID7").contains("ID3,ID7"));
        for (int id : new int[] {R.drawable.bg_1920x1080, R.drawable.bg_2048x1536, R.drawable.bg_2736x1824,
                R.drawable.sub_view, R.drawable.demo_quit, R.drawable.access_key, R.drawable.icon_unlink,
                R.drawable.ke_offline, R.drawable.ke_online}) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image header is read, and no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), id, options);
            // A drawable that fails to decode leaves no positive size, and the assert message
            // names its resource entry.
            assertTrue(context.getResources().getResourceEntryName(id), options.outWidth > 0 && options.outHeight > 0);
        }
    }
}

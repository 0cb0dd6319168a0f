/*
 * Robolectric tests of the settings screen, PasswordActivity, which is reached either through the
 * viewer list's settings button or built directly with a "from" extra. Each test changes widgets,
 * presses a save button and reads the result back from the VKPreferenceManager singleton or from
 * MainApplication. The helpers openSettings, pick and appList drive the UI and idle the main
 * looper, so work posted by the screen has run before anything is asserted. FileProvider's static
 * root cache is cleared before and after every test. Tests that switch on demo mode switch it off
 * again in a finally block.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obterel.vk6000.Activities.AppSwitcher.EyeAppListAdapter;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.PanelHost;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.PermissionCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** FileProvider keeps the folders of the first sandbox it served; each test has its own. */
    @Before
    @After
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Opens the settings screen the way a user does, from the list hub, and returns it already set
     * up and idled.
     */
    private static PasswordActivity openSettings() {
        ViewerListActivity hub = Robolectric.setupActivity(ViewerListActivity.class);
        hub.findViewById(R.id.settingBtn).performClick();
        Intent intent;
        // The hub may start other activities before the settings screen, so queued intents are
        // skipped until one names PasswordActivity; the loop expects such an intent to be queued.
        do {
            intent = shadowOf(hub).getNextStartedActivity();
        } while (!PasswordActivity.class.getName().equals(intent.getComponent().getClassName()));
        // The intent that was found is replayed into a real PasswordActivity, because Robolectric
        // only records started activities and does not launch them.
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // Anything the screen posts during setup runs here, before the caller inspects its
        // widgets.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Picks the entry showing value in the picker dialog opened by tapping the view, then Done. */
    private static void pick(TextView view, String value) {
        // Tapping the view opens the picker dialog, which is then taken as the latest dialog
        // shown.
        view.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.timePicker);
        // The wanted label is turned into its position among the displayed values and that
        // position is set as the value; this matches the label when the picker's minimum is 0, and
        // a label that is not shown gives -1.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        // The positive button applies the choice, and idling lets the view show the new value
        // before the next step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** General settings set in the UI and saved with Set are read back from the preferences. */
    @Test
    public void generalSettings_savedAndReadBack() throws Exception {
        // This runs before the screen opens, so the screen is created in panel mode.
        PanelHost.becomePanel();
        PasswordActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.passwordSwitch)).setChecked(true);
        ((EditText) settings.findViewById(R.id.passwordEdit)).setText("admin 01");
        ((MaterialSpinner) settings.findViewById(R.id.btnSoundMenu)).setSelectedIndex(1);
        // These labels must be among the picker's displayed values, or pick sets -1.
        pick(settings.findViewById(R.id.longPressTimeView), "15");
        pick(settings.findViewById(R.id.sleepTimeInterval), "60");
        pick(settings.findViewById(R.id.wakeModeOption), "Always on");
        ((CheckBox) settings.findViewById(R.id.textAutoSearch)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.textShowNetwork)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.ethernetShowError)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.demoModeOption)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.fastConnectOption)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.phyBtnOption)).setChecked(false);
        // Nothing is stored until Set is pressed; the assertions below read only what this click
        // saved.
        settings.findViewById(R.id.setBtn).performClick();

        VKPreferenceManager p = VKPreferenceManager.getInstance();
        assertEquals("admin 01", p.getPreference(VKPreferenceManager.PWD_IDX));
        // Spinner index 1 is saved as the text "true".
        assertEquals("true", p.getPreference(VKPreferenceManager.BUTTON_SOUND_IDX));
        assertEquals("15", p.getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX));
        assertEquals("60", p.getPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX));
        // The wake mode is stored as a number, not as the chosen label: "Always on" comes back as
        // "2".
        assertEquals("2", p.getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX));
        assertEquals("0", p.getPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX));
        // The auto-search box was ticked above, yet "false" is the expected stored value.
        assertEquals("false", p.getPreference(VKPreferenceManager.AUTO_SEARCH_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.SHOW_NETWORK_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX));
        assertEquals("true", p.getPreference(VKPreferenceManager.DEMO_MODE_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX));
        // The physical-button option is checked through MainApplication's status, not through a
        // preference: an unticked box reads back as "disabled".
        assertEquals("disabled", MainApplication.getPhysicalButtonStatus());
    }

    /** The admin password keeps to its length limit and its characters; switched on but empty it is not saved. */
    @Test
    public void adminPassword_outOfRangeRefused() throws Exception {
        // No becomePanel call here, so the password rules are checked on the default device.
        PasswordActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.passwordSwitch)).setChecked(true);
        EditText password = settings.findViewById(R.id.passwordEdit);
        // 26 letters are entered; only the first 16 are expected to be kept.
        password.setText("abcdefghijklmnopqrstuvwxyz");
        settings.findViewById(R.id.setBtn).performClick();
        VKPreferenceManager p = VKPreferenceManager.getInstance();
        // "abcdefghijklmnop" is the first 16 letters, so 16 is the password's length limit.
        assertEquals("abcdefghijklmnop", p.getPreference(VKPreferenceManager.PWD_IDX));

        // The text contains '#', and the whole new text is refused, not just that character: the
        // field is left empty.
        password.setText("pass#1");
        assertEquals("", password.getText().toString());
        // Saving while the switch is on and the field is empty shows the empty-password toast and
        // keeps the 16-letter password stored earlier.
        settings.findViewById(R.id.setBtn).performClick();
        assertEquals(settings.getString(R.string.IDALERT_PASSWORD_EMPTY), ShadowToast.getTextOfLatestToast());
        assertEquals("abcdefghijklmnop", p.getPreference(VKPreferenceManager.PWD_IDX));
    }

    /** In demo mode the Set button saves nothing. */
    @Test
    public void demo_savesNothing() throws Exception {
        // The demo flag is global, so the finally block clears it even when the test fails, and
        // later tests do not run in demo mode.
        MainApplication.setDemo(true);
        try {
            PasswordActivity settings = openSettings();
            ((CheckBox) settings.findViewById(R.id.demoModeOption)).setChecked(true);
            settings.findViewById(R.id.setBtn).performClick();
        } finally {
            MainApplication.setDemo(false);
        }
        // The demo box was ticked and Set was pressed, yet the value stays empty instead of
        // becoming "true".
        assertEquals("", VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.DEMO_MODE_IDX));
    }

    /** The installed apps are listed on a thread. */
    public static ListView appList(PasswordActivity settings) throws InterruptedException {
        // The list is filled from a background thread, so its adapter appears only after that
        // thread's result reaches the main looper.
        ListView apps = settings.findViewById(R.id.switchAppList);
        // The loop polls up to 500 times, 10 ms apart (about 5 s), idling the main looper on each
        // pass; if the adapter is still missing, the assertion fails with "no app list".
        for (int i = 0; i < 500 && apps.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no app list", apps.getAdapter());
        return apps;
    }

    /** On the panel the advanced settings and the apps marked visible are saved and read back. */
    @Test
    public void advancedSettings_savedAndReadBack() throws Exception {
        PanelHost.becomePanel();
        // Two apps are installed; only the player is ticked below, so the saved list shows that
        // unticked apps are left out.
        PanelHost.installApp("org.example.clock", "Clock");
        PanelHost.installApp("org.example.player", "Player");
        // The overlay permission is granted before the screen opens.
        ShadowSettings.setCanDrawOverlays(true);
        PasswordActivity settings = openSettings();
        // The advanced section is opened from the settings screen, and idling lets it build before
        // the app list is polled.
        settings.findViewById(R.id.advanceSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = appList(settings);
        // The row is found by package name in the adapter's data, not by position, so the test
        // does not depend on the list's order.
        for (int i = 0; i < apps.getCount(); i++)
            if (((EyeAppListAdapter) apps.getAdapter()).appInfoViews.get(i).packageName.equals("org.example.player"))
                shadowOf(apps).performItemClick(i);
        ((MaterialSpinner) settings.findViewById(R.id.rbsDropMenu)).setSelectedIndex(1);
        ((MaterialSpinner) settings.findViewById(R.id.msgSoundMenu)).setSelectedIndex(1);
        ((MaterialSpinner) settings.findViewById(R.id.appListMenu)).setSelectedIndex(1);
        // The advanced section is saved with its own button, not with Set.
        settings.findViewById(R.id.setAdvSettingBtn).performClick();

        VKPreferenceManager p = VKPreferenceManager.getInstance();
        assertEquals("true", p.getPreference(VKPreferenceManager.FLOATING_RBS_IDX));
        assertEquals("true", p.getPreference(VKPreferenceManager.MSG_SOUND_IDX));
        assertEquals("true", p.getPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX));
        // The visible apps are saved as a JSON array of name and package objects, holding just the
        // ticked player.
        assertEquals("[{\"appName\":\"Player\",\"packageName\":\"org.example.player\"}]", p.getPreference(VKPreferenceManager.VISIBLE_APP_IDX));
    }

    /** On a device that is not a panel there is no app management: it is hidden and the floating app list stays off. */
    @Test
    public void otherDevice_noAppManagement() throws Exception {
        // With overlays allowed and the preference preset to "true", a "false" afterwards can come
        // only from the device not being a panel.
        ShadowSettings.setCanDrawOverlays(true);
        VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX, "true");
        // The screen is built directly with the "from" extra set to "app management", without
        // going through the hub, and without becomePanel.
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("from", "app management")).setup().get();
        // The app-management controls are made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.installBtn).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.switchAppList).getVisibility());
        assertEquals("false", VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX));
    }

    /** Install first asks for the install permission, comes back to the app management once it is
     *  granted, then hands the chosen APK to the package installer. */
    @Test
    public void install_permissionThenInstaller() throws Exception {
        PanelHost.becomePanel();
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("from", "app management")).setup().get();
        // The install button is tapped only after the app list has loaded.
        appList(settings);
        settings.findViewById(R.id.installBtn).performClick();
        // Without the install permission, the first tap opens the system screen for unknown app
        // sources and also starts a service, captured here to run it by hand.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).getNextStartedActivity().getAction());
        Intent check = shadowOf(settings).getNextStartedService();

        // The permission is granted before the service runs, so its check succeeds.
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        // Robolectric does not run started services on its own, so the recorded intent is
        // delivered to a service built here.
        Robolectric.buildService(PermissionCheckService.class, check).create().startCommand(0, 1);
        Application app = (Application) MainApplication.getContext();
        Intent back = null;
        // The service starts the activity from the application context on a timer, so
        // application-level starts are polled up to 500 times, 10 ms apart.
        for (int i = 0; i < 500 && back == null; i++) {   // the service checks on a timer
            Thread.sleep(10);
            back = shadowOf(app).getNextStartedActivity();
        }
        // The service returns the user to the app-management view of the settings screen, with the
        // same "from" extra.
        assertEquals(PasswordActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("app management", back.getStringExtra("from"));

        // A small file named clock.apk in the public Downloads folder is what the file chooser
        // lists.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clock.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        settings.findViewById(R.id.installBtn).performClick();
        // With the permission granted, the second tap shows a list dialog; item 0 is the one file
        // placed there.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The chosen file is handed on as a VIEW intent carrying the APK MIME type.
        Intent installer = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}

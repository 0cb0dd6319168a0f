/*
 * Drives the dedicated (kiosk) mode screens under Robolectric: ModeSelectActivity picks from the
 * saved mode and the device whether to start the setting screen, the kiosk home or StartActivity;
 * DedicatedModeSettingActivity saves the chosen app; DedicatedManagementActivity launches it and
 * offers tools and a way back. Each test reads its results from the shadows' queues of started
 * activities and services, and most also read the preferences VKPreferenceManager holds. State
 * passes between screens only through those preferences and the intents taken off the queues, so
 * each step builds the next activity from the intent the previous one started.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.obterel.vk6000.Activities.AppSwitcher.StarAppListAdapter;
import com.obterel.vk6000.Activities.DedicatedMode.DedicatedManagementActivity;
import com.obterel.vk6000.Activities.DedicatedMode.DedicatedModeSettingActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.PanelHost;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.FloatingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DedicatedModeTest {
    @Before
    public void panel() {
        // Runs before every test, so each starts on a panel device; the two tests for other
        // devices then replace the model with ShadowBuild.setModel.
        PanelHost.becomePanel();
    }

    /** ModeSelect's kiosk tile, the app chosen in the dedicated settings, and the kiosk home launching it. */
    @Test
    public void kioskModeChosen_chosenAppLaunched() throws Exception {
        ComponentName player = PanelHost.installApp("org.example.player", "Player");
        // The kiosk tile only goes ahead with the overlay permission;
        // kioskTileWithoutOverlayPermission_asksForIt covers the refusal.
        ShadowSettings.setCanDrawOverlays(true);

        ModeSelectActivity select = Robolectric.setupActivity(ModeSelectActivity.class);
        select.findViewById(R.id.dedicatedMode).performClick();
        assertEquals("dedicatedMode", VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.MODE_IDX));
        // The click starts FloatingService as well as the setting screen, so the service queue and
        // the activity queue are each read once.
        assertEquals(FloatingService.class.getName(), shadowOf(select).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(DedicatedModeSettingActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so the setting screen gets whatever extras the tile put
        // in it.
        DedicatedModeSettingActivity setting = Robolectric.buildActivity(DedicatedModeSettingActivity.class, next).setup().get();
        ListView apps = setting.findViewById(R.id.startAppList);
        // The row is found by the player's index in the adapter's packageName list, so the test
        // relies on that list lining up with the rows.
        shadowOf(apps).performItemClick(((StarAppListAdapter) apps.getAdapter()).packageName.indexOf(player.getPackageName()));
        setting.findViewById(R.id.setBtn).performClick();
        assertEquals(player.getPackageName(), VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX));
        next = shadowOf(setting).getNextStartedActivity();
        assertEquals(DedicatedManagementActivity.class.getName(), next.getComponent().getClassName());

        // The kiosk home launches the chosen app through the application context, not through
        // itself, so the launch is read from the application's shadow.
        Robolectric.buildActivity(DedicatedManagementActivity.class, next).setup();
        Intent launched = shadowOf((Application) MainApplication.getContext()).getNextStartedActivity();
        assertEquals(player, launched.getComponent());
    }

    /** On the next start ModeSelect opens the kiosk home and brings the chosen app back to the front. */
    @Test
    public void restartInKioskMode_relaunchesTheChosenApp() throws Exception {
        ComponentName player = PanelHost.installApp("org.example.player", "Player");
        // The same two preferences the first test ends with, so ModeSelect starts as it would
        // after a restart in kiosk mode.
        VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.MODE_IDX, "dedicatedMode");
        VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.DEDICATED_START_APP_IDX, player.getPackageName());

        ModeSelectActivity select = Robolectric.setupActivity(ModeSelectActivity.class);
        assertEquals(DedicatedManagementActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // The relaunch of the chosen app only shows once the main looper has run its delayed work,
        // here 50 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(player, shadowOf((Application) MainApplication.getContext()).getNextStartedActivity().getComponent());
    }

    /** The kiosk home's tools, and "change mode", which clears the preferences and goes back to ModeSelect. */
    @Test
    public void kioskHome_toolsAndModeChange() throws Exception {
        VKPreferenceManager p = VKPreferenceManager.getInstance();
        p.putPreference(VKPreferenceManager.MODE_IDX, "dedicatedMode");
        // A saved password, so the test can check that changing mode clears it as well.
        p.putPreference(VKPreferenceManager.DEDICATED_PASSWORD_IDX, "1234");
        DedicatedManagementActivity home = Robolectric.setupActivity(DedicatedManagementActivity.class);

        home.findViewById(R.id.deviceLogButton).performClick();
        Intent log = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceLogActivity.class.getName(), log.getComponent().getClassName());
        // Setting up the log screen from its intent checks that the intent alone is enough to open
        // it.
        Robolectric.buildActivity(DeviceLogActivity.class, log).setup();
        home.findViewById(R.id.appInfoButton).performClick();
        assertEquals(AppInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.settingPageButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        home.findViewById(R.id.changeModeText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog posts the mode change; idling the looper lets it run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Both preferences read back as empty strings once cleared.
        assertEquals("", p.getPreference(VKPreferenceManager.MODE_IDX));
        assertEquals("", p.getPreference(VKPreferenceManager.DEDICATED_PASSWORD_IDX));
    }

    /** Without the overlay permission the kiosk tile asks for it and saves no mode. */
    @Test
    public void kioskTileWithoutOverlayPermission_asksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ModeSelectActivity select = Robolectric.setupActivity(ModeSelectActivity.class);
        select.findViewById(R.id.dedicatedMode).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(select).getNextStartedActivity().getAction());
        // The tile saves no mode when it must ask for the permission first.
        assertEquals("", VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.MODE_IDX));
    }

    /** A device that is not a panel has no kiosk mode: ModeSelect goes on to StartActivity. */
    @Test
    public void otherDevice_goesToStart() {
        ShadowBuild.setModel("Pixel");
        ModeSelectActivity select = Robolectric.setupActivity(ModeSelectActivity.class);
        // On this model ModeSelect skips kiosk mode and goes straight to StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    /** There the kiosk home clears the preferences and goes back to ModeSelect, with no floating button. */
    @Test
    public void otherDevice_kioskHomeGoesBackToModeSelect() throws Exception {
        ShadowBuild.setModel("Pixel");
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay permission is granted, so the missing floating service checked below comes
        // from the device model and not from a refused permission.
        DedicatedManagementActivity home = Robolectric.buildActivity(DedicatedManagementActivity.class).setup().get();
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedService());
        // The floating app list stays empty too.
        assertEquals("", VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX));
    }
}

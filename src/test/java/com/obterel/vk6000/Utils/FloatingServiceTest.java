/*
 * Robolectric tests of the floating button service and the app switcher it opens. Each test first
 * queues a start of FloatingService, either through MainApplication.showFloatingButton or through
 * the settings screens. openSwitcher then builds the service from that intent and finds its
 * overlay among the shadow window manager's views. It replays touches on the overlay to open the
 * SwitchAppDialog. The tests share the VKPreferenceManager singleton and the application's shadow
 * queues of started services and activities. Each assertion takes the next entry from those
 * queues, so the order of calls matters.
 */
package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obterel.vk6000.Activities.DedicatedMode.DedicatedModeSettingActivity;
import com.obterel.vk6000.Activities.ModeSelectActivity;
import com.obterel.vk6000.Activities.PasswordActivity;
import com.obterel.vk6000.Activities.SettingsTest;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.PanelHost;
import com.obterel.vk6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    /**
     * Runs before every test: the panel setup, then the overlay permission, so
     * Settings.canDrawOverlays reports true while the service adds its window.
     */
    @Before
    public void panel() {
        PanelHost.becomePanel();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds an event at (0, 0) with no meta state and the current uptime as both down and event
     * time. It then dispatches it, so the view's touch listeners see it as a real touch would
     * arrive.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** Starts the floating button as showFloatingButton asked and taps its app button. */
    private static SwitchAppDialog openSwitcher(Intent start) {
        // Fails early if the queued intent is not for FloatingService, before a service is built
        // from it.
        assertEquals(FloatingService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, which is where the
        // overlay window is expected to be added.
        FloatingService service = Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1).get();
        View root = null;
        // Scans every view added through the window manager; the last one containing
        // root_container wins, and if none does, root stays null and the first touch throws.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (window.findViewById(R.id.root_container) != null)
                root = window.findViewById(R.id.root_container);
        // Down on the container, down on the app button, then up on the container: the sequence
        // these tests depend on to open the switcher.
        touch(root, MotionEvent.ACTION_DOWN);
        touch(root.findViewById(R.id.switchAppBtn), MotionEvent.ACTION_DOWN);
        touch(root, MotionEvent.ACTION_UP);
        // Whatever dialog was shown last is cast, so any other dialog type fails here with a
        // ClassCastException.
        return (SwitchAppDialog) ShadowDialog.getLatestDialog();
    }

    /** With an admin password the switcher's settings entry asks for it before opening the settings. */
    @Test
    public void switcherSettings_behindThePassword() throws Exception {
        // Control mode with admin password "1234" and the floating app list enabled.
        VKPreferenceManager p = VKPreferenceManager.getInstance();
        p.putPreference(VKPreferenceManager.MODE_IDX, "controlMode");
        p.putPreference(VKPreferenceManager.PWD_IDX, "1234");
        p.putPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX, "true");
        Application app = (Application) MainApplication.getContext();
        // Only queues the service start on the application; openSwitcher reads it back with
        // getNextStartedService.
        MainApplication.showFloatingButton(app);
        openSwitcher(shadowOf(app).getNextStartedService()).findViewById(R.id.toSettingBtn).performClick();

        // The settings entry is expected to show the password dialog rather than start an
        // activity.
        SwitchAppPasswordDialog ask = (SwitchAppPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.password)).setText("4321");
        ask.findViewById(R.id.loginBtn).performClick();
        // "4321" must produce the error toast and start no activity.
        assertEquals(app.getString(R.string.IDALERT_PWD_ERROR), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) ask.findViewById(R.id.password)).setText("1234");
        ask.findViewById(R.id.loginBtn).performClick();
        // With "1234" the settings screen opens, carrying the "from" extra that selects its app
        // management part.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("app management", settings.getStringExtra("from"));
    }

    /** In kiosk mode the switcher has no way back to this app, and its settings entry opens the kiosk settings. */
    @Test
    public void kioskSwitcher_opensTheKioskSettings() throws Exception {
        VKPreferenceManager p = VKPreferenceManager.getInstance();
        p.putPreference(VKPreferenceManager.MODE_IDX, "dedicatedMode");
        p.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, "true");
        Application app = (Application) MainApplication.getContext();
        MainApplication.showFloatingButton(app);
        SwitchAppDialog dialog = openSwitcher(shadowOf(app).getNextStartedService());
        // INVISIBLE, not GONE, is what the dedicated-mode switcher sets on the back-to-app entry.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.backToApp).getVisibility());
        dialog.findViewById(R.id.toSettingText).performClick();
        assertEquals(DedicatedModeSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app made visible in the advanced settings is opened from the floating button's switcher. */
    @Test
    public void appOpenedFromTheSwitcher() throws Exception {
        // Registers a package whose launch component the last assertion compares against.
        ComponentName player = PanelHost.installApp("org.example.player", "Player");
        Robolectric.setupActivity(ModeSelectActivity.class).findViewById(R.id.controlAppMode).performClick();
        // The extra "app management" opens the settings screen on its app list.
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("from", "app management")).setup().get();
        shadowOf(SettingsTest.appList(settings)).performItemClick(0);
        ((MaterialSpinner) settings.findViewById(R.id.appListMenu)).setSelectedIndex(1);
        // Saving the advanced settings is expected to queue the FloatingService start read on the
        // next line.
        settings.findViewById(R.id.setAdvSettingBtn).performClick();

        SwitchAppDialog dialog = openSwitcher(shadowOf(settings).getNextStartedService());
        ListView list = dialog.findViewById(R.id.appList);
        // Builds row 0 straight from the adapter, so the list needs no layout pass for the row to
        // exist.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.appName).performClick();
        // Row 0 is the app picked in the settings, so tapping its name must start exactly that
        // component.
        assertEquals(player, shadowOf((Application) MainApplication.getContext()).getNextStartedActivity().getComponent());
    }
}

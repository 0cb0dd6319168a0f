package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obterel.vk6000.Activities.ModeSelectActivity;
import com.obterel.vk6000.Activities.PasswordActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.PanelHost;
import com.obterel.vk6000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    @Before
    public void panel() {
        PanelHost.becomePanel();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void host() {
        PanelHost.forgetIdentity();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** The app made visible in the advanced settings is opened from the floating button's switcher. */
    @Test
    public void appOpenedFromTheSwitcher() throws Exception {
        ComponentName player = PanelHost.installApp("org.example.player", "Player");
        Robolectric.setupActivity(ModeSelectActivity.class).findViewById(R.id.controlAppMode).performClick();
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("from", "app management")).setup().get();
        ListView apps = settings.findViewById(R.id.switchAppList);
        while (apps.getAdapter() == null) {   // the installed apps are listed on a thread
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(apps).performItemClick(0);
        ((MaterialSpinner) settings.findViewById(R.id.appListMenu)).setSelectedIndex(1);
        settings.findViewById(R.id.setAdvSettingBtn).performClick();

        Application app = (Application) MainApplication.getContext();
        Intent start;
        do {
            start = shadowOf(settings).getNextStartedService();
        } while (!FloatingService.class.getName().equals(start.getComponent().getClassName()));
        FloatingService service = Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1).get();
        View root = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (window.findViewById(R.id.root_container) != null)
                root = window.findViewById(R.id.root_container);
        touch(root, MotionEvent.ACTION_DOWN);
        touch(root.findViewById(R.id.switchAppBtn), MotionEvent.ACTION_DOWN);
        touch(root, MotionEvent.ACTION_UP);

        SwitchAppDialog dialog = (SwitchAppDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.appList);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.appName).performClick();
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());
    }
}

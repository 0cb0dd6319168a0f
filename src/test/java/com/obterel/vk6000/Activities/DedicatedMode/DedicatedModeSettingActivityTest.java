package com.obterel.vk6000.Activities.DedicatedMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obterel.vk6000.Activities.AppSwitcher.StarAppListAdapter;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DedicatedModeSettingActivityTest {

    @Test
    public void starredAppAndPasswordAreSavedForTheKioskScreen() throws Exception {
        // Another launchable app on the panel.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.roombooking";
        app.versionName = "1.0";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(pm).installPackage(app);
        ComponentName launcher = new ComponentName(app.packageName, app.packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);

        DedicatedModeSettingActivity activity = Robolectric.buildActivity(DedicatedModeSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.startAppList);
        int row = ((StarAppListAdapter) list.getAdapter()).packageName.indexOf(app.packageName);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText("2468");
        activity.findViewById(R.id.setBtn).performClick();

        VKPreferenceManager prefs = VKPreferenceManager.getInstance();
        assertEquals(app.packageName, prefs.getPreference(22));
        assertEquals("2468", prefs.getPreference(18));
        assertEquals(DedicatedManagementActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Static helpers that make the Robolectric host look like a panel. becomePanel splits a shared
 * identity string into manufacturer and model for ShadowBuild. installApp registers a package, a
 * launcher activity and its intent filter with the shadow package manager. It then builds a
 * LauncherActivityInfo by reflection and adds it to the shadow LauncherApps, so both lookups list
 * the same app. installApp uses MainApplication's context, so the application must already exist.
 */
package com.obterel.vk6000;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.obterel.vk6000.NetworkModule.HTTP.ConnectRequest;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The test host as the panel: its model identity in the Build values, and other apps installed on
 * it as the package manager and the launcher service list them.
 */
public final class PanelHost {
    private PanelHost() {
    }

    /** Build values of a panel (Robolectric restores the host's own after the test). */
    public static void becomePanel() {
        // The split happens at the first space only: the manufacturer is the text before it, and
        // the model is the rest, spaces included. The identity must contain a space, or
        // identity[1] does not exist.
        String[] identity = ConnectRequest.VKT100_IDENTIFY.split(" ", 2);
        ShadowBuild.setManufacturer(identity[0]);
        ShadowBuild.setModel(identity[1]);
    }

    /** An installed app with a launcher activity, as Android lists it. */
    public static ComponentName installApp(String packageName, String label) {
        Context context = MainApplication.getContext();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);

        // For package p, the activity is p.MainActivity, and this name is returned to the caller.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        activity.applicationInfo = app;
        // The launcher's app query matches ACTION_MAIN combined with CATEGORY_LAUNCHER.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // Both constructors are reached by reflection. The internal holder takes the activity, a
        // null incremental-states info and the current user. LauncherActivityInfo then takes the
        // context and that holder.
        Object internal = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(PanelHost.class.getClassLoader(), "android.content.pm.LauncherActivityInfoInternal"),
                ClassParameter.from(ActivityInfo.class, activity),
                ClassParameter.from(ReflectionHelpers.loadClass(PanelHost.class.getClassLoader(), "android.content.pm.IncrementalStatesInfo"), null),
                ClassParameter.from(android.os.UserHandle.class, Process.myUserHandle()));
        LauncherActivityInfo launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(internal.getClass(), internal));
        // The app is registered under the same user handle the holder was built with, so a
        // LauncherApps query for that user lists it.
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), launcherInfo);
        return main;
    }
}

/*
 * Lists installed packages, filters them, and starts an app's launcher activity through
 * LauncherApps. getAppList drops packages with no versionName, optionally system packages, and
 * this app itself; getAvailableAppList narrows that list further to packages with a readable label
 * and a launch intent, and wraps each as an AppInfo. openApp checks that the package is installed
 * and then enabled before it builds the launch intent, and shows a short Toast when either check
 * fails. getVisibleAppList rebuilds an AppInfo list from a JSON string instead of asking the
 * package manager.
 */
package com.obterel.vk6000.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.Toast;

import com.obterel.vk6000.Activities.AppSwitcher.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLaunchers {

    /**
     * True when the FLAG_SYSTEM bit is set in the package's application flags.
     */
    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Keeps the package manager's order and applies the filters in turn: no versionName, then
     * system packages when bSkipSysPackages is true, then this app's own package; an empty install
     * list gives an empty result.
     */
    public static List<PackageInfo> getAppList(Context mCtx, boolean bSkipSysPackages) {

        List<PackageInfo> apps = mCtx.getPackageManager().getInstalledPackages(0);
        List<PackageInfo> filteredApps = new ArrayList<>();
        for (int index = 0; index < apps.size(); index++) {
            PackageInfo info = apps.get(index);

            if (info.versionName == null) {
                continue;
                //Skip app packages that do not define versionName
            }

            if (bSkipSysPackages && isSystemPackage(info)) {
                continue;
                //Skip system app packages if 'bSkipSysPackages' is true
            }

            if (info.packageName.compareTo(mCtx.getPackageName()) == 0) {
                //Skip this app itself
                continue;
            }

            String appname = info.applicationInfo.loadLabel(mCtx.getPackageManager()).toString(); // App name
            String packagename = info.packageName; // App package name
            String versionName = info.versionName; // App's version name
            int versionCode = info.versionCode; // App's version code
            filteredApps.add(info);
        }

        return filteredApps;
    }

    /**
     * The installed check runs before the enabled check, so a missing package always gets the "not
     * installed" Toast; otherwise a launcher activity is looked up across the user's profiles and
     * started.
     */
    public static void openApp(Context mCtx, String appName, String strPackageName) {

        if(isAppInstalled(mCtx, strPackageName)) {
            if(isAppEnabled(mCtx, strPackageName)) {
                UserManager um = (UserManager)mCtx.getSystemService(Context.USER_SERVICE);
                LauncherApps launcherApps = (LauncherApps) mCtx.getSystemService(Context.LAUNCHER_APPS_SERVICE);

                // Every profile of the current user is searched, so launcher activities outside
                // the main profile can be matched too.
                List<UserHandle> lstUserHandle = um.getUserProfiles();
                String strMainActivity="";
                for (UserHandle userHandle:lstUserHandle) {
                    List<LauncherActivityInfo> activities = launcherApps.getActivityList(strPackageName, userHandle);

                    //一個package中有多個LauncherActivity，所以需要用迴圈來做配對
                    if (!activities.isEmpty()) {
                        for(LauncherActivityInfo info:activities){
                            if (info.getComponentName().getPackageName().compareTo(strPackageName)==0){
                                strMainActivity = info.getComponentName().flattenToString();
                                // The break leaves only the inner loop, so a match found in a
                                // later profile replaces one found in an earlier profile.
                                break;
                            }
                        }
                    }
                }
                //解析出的是一串字串，需要轉成Activity
                Intent launchIntent = new Intent();
                launchIntent.setComponent(ComponentName.unflattenFromString(strMainActivity));
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because mCtx need not be an Activity, and starting an
                // activity from any other kind of context requires this flag.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                mCtx.startActivity(launchIntent);
            } else {
                Toast.makeText(mCtx, appName + " app is not enabled.",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mCtx, appName + " app is not installed.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true exactly when getPackageInfo finds the package name.
     */
    private static boolean isAppInstalled(Context mCtx, String strPkgName){
        PackageManager packageManager = mCtx.getPackageManager();
        try {
            //If the app is not installed, this throws NameNotFoundException, which is caught and the function returns false.
            PackageInfo pkgInfo = packageManager.getPackageInfo(strPkgName, 1);
            return true;
        } catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    /**
     * Returns false both when the package is not found and when its enabled flag is cleared.
     */
    private static boolean isAppEnabled(Context mCtx, String strPkgName){
        boolean enabled = false;
        try {
            ApplicationInfo appInfo = mCtx.getPackageManager().getApplicationInfo(strPkgName, 0);
            if (appInfo != null) {
                enabled = appInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Builds on getAppList(..., true), so system packages and packages without a versionName are
     * already gone; each remaining package must also yield a label and a launch intent to be
     * listed.
     */
    public static ArrayList<AppInfo> getAvailableAppList(Context mCtx){
        ArrayList<AppInfo> mList = new ArrayList<>();
        List<PackageInfo> apps = getAppList(mCtx.getApplicationContext(), true);
        for (PackageInfo app : apps) {

            if(app.packageName.equals(mCtx.getPackageName())){
                continue;   //Ignore App self
            }

            String appName = "";
            // Any exception while reading the label, including the cast of the CharSequence label
            // to String, drops that package instead of failing the whole list.
            try{
                PackageManager pm = mCtx.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA);
                appName = (String)pm.getApplicationLabel(ai);
            } catch (Exception e){
                continue;
            }

            String packageName = app.packageName;

            PackageManager packageManager = mCtx.getPackageManager();
            // A null launch intent means the package has no launcher entry, so it is left out.
            Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(app.packageName);
            if(launchIntentForPackage == null)
                continue;
            AppInfo appInfo = new AppInfo(appName,packageName);
            mList.add(appInfo);
        }
        return mList;
    }

    /**
     * Expects a JSON array of objects that each hold appName and packageName, e.g.
     * [{"appName":"Mail","packageName":"x.mail"}] gives one AppInfo.
     */
    public static ArrayList<AppInfo> getVisibleAppList(String strVisibleAppListJson){
        ArrayList<AppInfo> mList = new ArrayList<>();
        // Parsing stops at the first malformed element or missing key and the exception is
        // swallowed, so entries read before it are kept; if the second of three objects lacks
        // packageName, only the first is returned, and bad or empty input gives an empty list.
        try {
            JSONArray jArr = new JSONArray(strVisibleAppListJson);

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject obj = jArr.getJSONObject(i);
                String appName = obj.getString("appName");
                String packageName = obj.getString("packageName");
                AppInfo appInfo = new AppInfo(appName, packageName);
                mList.add(appInfo);
            }
        }catch (Exception e){

        }

        return mList;
    }
}

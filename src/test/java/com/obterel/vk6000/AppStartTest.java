package com.obterel.vk6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: the application class and the launcher activity both come
 * from the manifest, and each activity that the running one starts is built in turn until no
 * more are started. Run alone it is the app's start (README): it writes target/screen.png and
 * prints the texts on screen. -Dapp.tap=id1,id2 taps those views, by resource id name, one
 * after the other, following the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private ActivityController<? extends Activity> controller;
    private Activity current;

    /**
     * Lets posted work and background tasks finish, then opens every activity started meanwhile as
     * Android would: the running one pauses, the new one comes to the front with the window focus,
     * and the old one stops (or is destroyed when it finished itself).
     */
    private void settle() throws Exception {
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return;
            }
            // Only the app's own screens can be built here; system screens (settings, mail) end the walk.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return;
            }
            open(next);
        }
    }

    private void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> previous = controller;
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent).setup();
        controller.windowFocusChanged(true);
        current = controller.get();
        if (previous != null) {
            if (previous.get().isFinishing()) {
                previous.stop().destroy();
            } else {
                previous.stop();
            }
        }
    }

    private Activity launch() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // A device with memory to spare (Robolectric reports none), which ViewerActivity checks before drawing a page.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(main);
        settle();
        String taps = System.getProperty("app.tap", "");
        for (String name : taps.split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
            View view = current.findViewById(id);
            if (view instanceof AdapterView) {
                // A list is tapped on its first row.
                AdapterView<?> list = (AdapterView<?>) view;
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
            } else {
                view.performClick();
            }
            settle();
        }
        return current;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherReachesStartScreen() throws Exception {
        Activity activity = launch();

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + activity.getClass().getName() + " (" + png.getPath() + ")\n" + texts);

        if (System.getProperty("app.tap", "").isEmpty()) {
            assertEquals("com.obterel.vk6000.Activities.StartActivity", activity.getClass().getName());
            assertTrue(activity.findViewById(R.id.demoBtn).isShown());
        }
    }
}

package com.obterel.vk6000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.Activities.DownloadActivity;
import com.obterel.vk6000.Activities.StartActivity;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Activities.ViewerJobsTest;
import com.obterel.vk6000.Activities.ViewerListActivity;
import com.obterel.vk6000.Model.DownloadBoxInfo;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.DemoStateMachine;
import com.obterel.vk6000.NetworkModule.BoxStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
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
 * after the other, following the screens they open; id=text types into a view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The running screen's controller; null until the first open, so that open pauses nothing
     * before the launcher activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity current;

    /**
     * Lets posted work and background tasks finish, then opens every activity started meanwhile as
     * Android would: the running one pauses, the new one comes to the front with the window focus,
     * and the old one stops (or is destroyed when it finished itself).
     */
    private void settle() throws Exception {
        // At most 20 rounds, so a screen that keeps starting screens or keeps showing progress
        // cannot hang the test.
        for (int step = 0; step < 20; step++) {
            // The main looper is paused under Robolectric; this advances its clock 2 seconds and
            // runs everything due, so work posted with a delay up to that long runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // After idling, because views that posted work made visible are only shown now.
            giveSurfaces(current.getWindow().getDecorView());
            // Background threads (tasks, button state machines) post their results to the main thread.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Each call takes one started intent off the queue, so a round opens at most one
            // screen.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                // Nothing started yet, but the app is still working: wait another round, within
                // the 20.
                if (busy()) {
                    continue;
                }
                return;
            }
            // Only the app's own screens can be built here; system screens (settings, mail) end the walk.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return;
            }
            open(next);
        }
    }

    /**
     * The app shows that it works, which a user waits for: a progress dialog (a search, a download), or
     * a viewer connecting in the background behind its status indicator.
     */
    private boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return current instanceof ViewerActivity && ((ViewerActivity) current).isBgReconnecting();
    }

    private void open(Intent intent) throws Exception {
        // The running screen pauses before the new one is created, in Android's order.
        ActivityController<? extends Activity> previous = controller;
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and makes the window visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        giveSurfaces(controller.get().getWindow().getDecorView());
        // Focus comes only after the window is up, as on a device.
        controller.windowFocusChanged(true);
        current = controller.get();
        if (previous != null) {
            // A screen that called finish is destroyed; any other is only stopped and stays behind
            // the new one.
            if (previous.get().isFinishing()) {
                previous.stop().destroy();
            } else {
                previous.stop();
            }
        }
    }

    /**
     * The window gives each texture view shown (a video tile) its surface once, with its size, as a
     * device does when it first draws it; Robolectric gives none.
     */
    private void giveSurfaces(View view) {
        // A view that is hidden, or under a hidden parent, gets its surface in a later settle once
        // it is shown.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only views with a listener, and only once: isAvailable is true after the surface is
            // set.
            if (texture.getSurfaceTextureListener() != null && !texture.isAvailable()) {
                texture.setSurfaceTexture(new SurfaceTexture(0));
                // The size is the laid-out one, 0 by 0 for a view not yet measured.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private Activity launch() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // A device with memory to spare (Robolectric reports none), which ViewerActivity checks before drawing a page.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 = 2,147,483,648 bytes (2 GiB), reported both as available and as total.
        memory.availMem = memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity in the manifest; with two the start screen would be
        // ambiguous.
        assertEquals(1, launchers.size());
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        // The flag a launcher starts an app with.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A device always has its network: this machine's, where a search finds a box stand-in that runs.
        BoxStandIn.joinTheBoxNetwork();
        open(main);
        settle();
        return current;
    }

    /**
     * Taps the view with this resource id name, or else the one showing this text (the buttons of a
     * viewer project have no ids), on the dialog that shows or else on the screen, once it is there;
     * a list is tapped on its first row, a text in a list on its row. "name=text" types the text
     * into that view instead.
     */
    private void tap(String entry) throws Exception {
        // The limit of 2 keeps a '=' inside the text: "ipText=a=b" types "a=b" into ipText.
        String[] parts = entry.split("=", 2);
        View view = find(parts[0]);
        // The view may come only after work finishes: up to 10 settles of up to 20 rounds each.
        for (int i = 0; i < 10 && view == null; i++) {
            settle();
            view = find(parts[0]);
        }
        assertNotNull("nothing to tap: " + parts[0] + " on\n" + screenTexts(), view);
        View row = view;
        // Climbs to the child directly under a list, which is the tapped row; with no list above,
        // it stops at the window's root.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // Typing needs a TextView; any other view fails with a ClassCastException.
        if (parts.length == 2) {
            ((TextView) view).setText(parts[1]);
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Row 0 is built fresh from the adapter for the click, so the list needs no layout and
            // no visible rows.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        } else if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            // The row's position in the list, for a view found inside that row.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            // a finger down and up (viewer buttons act on the touch)
            ViewerJobsTest.tap(view);
        }
        // A tap may start screens or work; these are opened and waited for.
        settle();
    }

    /** The view by resource id name or else by its text, on the latest dialog showing, else on the screen. */
    private View find(String name) {
        // getIdentifier gives 0 for a name that is no id, and then the name is looked up as shown
        // text.
        int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Inserted at the front, so the latest dialog shown is searched first and the
                // screen last.
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(current.getWindow().getDecorView());
        for (View root : roots) {
            View view = id != 0 ? root.findViewById(id) : findByText(root, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View findByText(View view, String text) {
        // An exact match of the whole text, not a part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String screenTexts() {
        StringBuilder texts = new StringBuilder();
        collectTexts(current.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the output lists only what can be read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @After
    public void leaveDemo() {
        // Demo mode is app-wide state that outlives a test; it is cleared so the next test starts
        // outside it.
        MainApplication.setDemo(false);
    }

    @Test
    public void launcherReachesStartScreen() throws Exception {
        launch();
        // An unset property splits to one empty name, and "a,,b" to an empty middle one; both are
        // skipped.
        for (String name : System.getProperty("app.tap", "").split(",")) {
            if (!name.isEmpty()) {
                tap(name);
            }
        }

        View root = current.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, which a window not laid out has; 1 by 1 is
        // the least.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(png)) {
            // PNG is lossless; the quality argument is ignored for it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        StringBuilder texts = new StringBuilder(screenTexts());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + current.getClass().getName() + " (" + png.getPath() + ")\n" + texts);

        // Taps may end anywhere, so the start screen is checked only when nothing was tapped.
        if (System.getProperty("app.tap", "").isEmpty()) {
            assertEquals(StartActivity.class, current.getClass());
            assertTrue(current.findViewById(R.id.demoBtn).isShown());
        }
    }

    @Test
    public void demoButtonRunsABundledViewer() throws Exception {
        launch();
        tap("demoBtn");
        assertEquals(ViewerListActivity.class, current.getClass());
        assertEquals(2, ((ListView) current.findViewById(R.id.viewerListView)).getAdapter().getCount());

        tap("viewerListView");
        assertEquals(ViewerActivity.class, current.getClass());
        assertTrue(screenTexts(), screenTexts().contains("Projector On"));

        // The project's Audio button jumps to its second page.
        findByText(current.getWindow().getDecorView(), "Audio").performClick();
        // The page switch happens in the background; up to 20 settles for its texts to show.
        for (int i = 0; i < 20 && !screenTexts().contains("Mute"); i++) {
            settle();
        }
        assertTrue(screenTexts(), screenTexts().contains("Mute"));
        assertFalse(screenTexts().contains("Projector On"));
    }

    @Test
    public void demoToggleAnimatesOfflineAndQuitLeavesDemo() throws Exception {
        List<Request<?>> queued = new ArrayList<>();
        MainApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.add(request);
            }
        });
        launch();
        tap("demoBtn");
        ListView list = current.findViewById(R.id.viewerListView);
        // The second bundled viewer (row 1), which has the status button used below.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        settle();
        assertEquals(ViewerActivity.class, current.getClass());

        // "All On" is a status button: in demo mode DemoStateMachine toggles it with no box.
        UIButton allOn = null;
        for (UIObject obj : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
            // The last object with this id wins; if none has it, assertFalse below fails with a
            // NullPointerException.
            if (obj instanceof UIButton && "00000102".equals(obj.getObjId())) {
                allOn = (UIButton) obj;
            }
        }
        assertFalse(allOn.isChecked());
        findByText(current.getWindow().getDecorView(), "All On").performClick();
        for (int i = 0; i < 20 && !allOn.isChecked(); i++) {
            settle();
        }
        assertTrue(allOn.isChecked());
        assertTrue(allOn.getStateMachine() instanceof DemoStateMachine);
        // The toggle reached no network: not one request was queued on the app's queue.
        assertTrue(queued.toString(), queued.isEmpty());

        // The quit-demo button (the only view drawn from demo_quit) leads back to the start screen.
        findQuitDemo(current.getWindow().getDecorView()).performClick();
        settle();
        assertEquals(StartActivity.class, current.getClass());
        assertFalse(MainApplication.isDemo());
    }

    private static View findQuitDemo(View view) {
        // Found by the drawable resource its background was created from, since it has no text and
        // no id to look up.
        if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.demo_quit) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findQuitDemo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void viewerListOpensTheViewerWithItsControllersAddresses() throws Exception {
        ControllerInfo controller = new ControllerInfo();
        controller.setDid(3);
        ViewerInfo viewer = new ViewerInfo();
        viewer.setViewerName("1_0041");
        viewer.setConnectionList(new ArrayList<>(Arrays.asList(controller)));
        // boxList is static and outlives tests; cleared so this viewer is the only one, in row 0.
        DownloadViewerBook.boxList.clear();
        DownloadViewerBook.boxList.add(new DownloadBoxInfo("VK2100_3_00:10:74:00:00:01", new ArrayList<>(Arrays.asList(viewer))));
        DownloadViewerBook.getInstance().saveViewerListToFile();
        // Mapped for did 3, the controller's did, so its addresses reach the intent.
        IpMappingRecord record = IpMappingTable.getInstance().createMappingRecord(3);
        record.setLanIp("127.0.0.1");
        record.setWanIp("127.0.0.2");

        ViewerListActivity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.viewerListView);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1_0041", ((ViewerInfo) intent.getSerializableExtra("CurrentView")).getViewerName());
        assertEquals(0, intent.getIntExtra("CurrentViewIdx", -1));
        // The LAN address comes first, then the WAN one.
        assertArrayEquals(new Object[]{"127.0.0.1", "127.0.0.2"}, (Object[]) intent.getSerializableExtra("ConnectQ"));
        assertEquals("1_0041", list.getSelectedViewerInfo().getViewerName());
    }

    @Test
    public void viewerListWithoutViewersOpensTheDownloadScreen() throws Exception {
        Robolectric.buildActivity(ViewerListActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
    }
}

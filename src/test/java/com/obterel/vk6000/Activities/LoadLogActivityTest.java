/*
 * Checks the log screen reached from the viewer list: a line the app logs appears, once saved, in
 * the listed log file and its content pane, and exporting hands a zip of the logs to a mail
 * chooser through the app's file provider. openFrom is the shared way to click a button and take
 * the intent it starts; LicenceTest uses it as well. Each test appends a line with
 * MainApplication.appendLog and writes it with saveLog before the screen opens.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.LogItem;
import com.obterel.vk6000.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log screen as the viewer list opens it: the app's log lines listed, shown and exported. */
@RunWith(RobolectricTestRunner.class)
public class LoadLogActivityTest {

    /**
     * Empties the activity's started-activity queue first, so the intent returned is the one this
     * click started; it is null if the click starts none.
     */
    static Intent openFrom(Activity from, int buttonId) {
        while (shadowOf(from).getNextStartedActivity() != null) ;
        from.findViewById(buttonId).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    private LoadLogActivity openLogScreen() {
        Activity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        Intent intent = openFrom(list, R.id.logBtn);
        assertEquals(LoadLogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoadLogActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search for a TextView with the given id and exact text; returns the first found,
     * or null.
     */
    private static TextView findText(View view, int id, String text) {
        if (view instanceof TextView && view.getId() == id && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aLineTheAppLogged_isListedAndShown() {
        // a message with a line break (as ViewerActivity logs the page size) stays one line with its time
        MainApplication.appendLog("Device Resolution: Width=1280\nPage size: Width=1280, Height=800");
        // Writes the appended line to a log file before the screen opens.
        MainApplication.saveLog(false);
        LoadLogActivity activity = openLogScreen();

        ExpandableListView files = activity.findViewById(R.id.logFileListView);
        // One group in the file list, holding the file just saved as its first child.
        assertEquals(1, files.getExpandableListAdapter().getGroupCount());
        files.expandGroup(0);
        // Expanding needs a frame for the child rows to be laid out before they can be found and
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The child's map keeps the file name under "child", the text its row shows.
        String fileName = (String) ((java.util.Map<?, ?>) files.getExpandableListAdapter().getChild(0, 0)).get("child");
        TextView row = findText(files, R.id.logChild, fileName);
        assertNotNull("the log file is listed", row);
        row.performClick();

        // a phone shows the content pane in place of the list
        assertEquals(View.GONE, activity.findViewById(R.id.logFileListFragment).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logContentFragment).getVisibility());
        ListView lines = activity.findViewById(R.id.logListView);
        LogItem item = null;
        // Other lines may be logged too, so the line is picked by its text.
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            if (((LogItem) lines.getAdapter().getItem(i)).getLogString().startsWith("Device Resolution"))
                item = (LogItem) lines.getAdapter().getItem(i);
        // The line break becomes a space, so the message stays one list entry.
        assertEquals("Device Resolution: Width=1280 Page size: Width=1280, Height=800", item.getLogString());
        // The time reads as year-month-day, then hours, minutes and seconds, with milliseconds
        // after a colon.
        assertTrue(item.getLogTime(), item.getLogTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
    }

    @Test
    public void export_handsTheZippedLogsToAMailChooser() throws Exception {
        MainApplication.appendLog("Exit Viewer: room 4");
        MainApplication.saveLog(false);
        LoadLogActivity activity = openLogScreen();

        // Export goes through the same click helper, so the chooser is the intent export started.
        Intent chooser = openFrom(activity, R.id.exportBtn);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        // A content URI from the app's provider, whose authority is the package name plus
        // .provider.
        assertEquals(activity.getPackageName() + ".provider", zip.getAuthority());

        boolean found = false;
        // file_paths.xml: "logs" is the external files folder
        assertEquals("logs", zip.getPathSegments().get(0));
        // The last segment is the zip's name inside the external files directory.
        File file = new File(activity.getExternalFilesDir(null), zip.getLastPathSegment());
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(file))) {
            // Any .vklog entry holding the line counts; other entries are skipped.
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; )
                if (entry.getName().endsWith(".vklog"))
                    found |= new String(entries.readAllBytes(), StandardCharsets.UTF_8).contains("Exit Viewer: room 4");
        }
        assertTrue(found);
    }
}

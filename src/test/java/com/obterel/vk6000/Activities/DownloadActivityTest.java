/*
 * Checks on a large landscape screen that ticking a viewer of a known control box in
 * DownloadActivity's expandable list records the tick in the adapter and enables the download
 * button. The box is put into ControlBoxBook's list 1 before the activity starts and removed again
 * at the end, so later tests start without it.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    // A tablet shows the search pane and the result pane together.
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tickedViewerReachesTheDownloadSelection() {
        ControlBox box = new ControlBox();
        box.setIp("127.0.0.1");
        box.setModelName("VK2100");
        box.setDeviceId(3);
        box.setvList(new ArrayList<>(Arrays.asList("1_0041", "2_0042")));
        // Clearing list 1 first leaves this box as the only group, group 0.
        ControlBoxBook.getInstance().clearAllItem(1);
        ControlBoxBook.getInstance().addItem(1, box);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Lets the list fill and its group expand before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ExpandableListView list = activity.findViewById(R.id.downloadViewerListView);
        // The box's group opens by itself; tick its second viewer.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // The flat position serves both as the row view's index and the click position, which
        // holds only while the list is not scrolled; the id passed is the child index.
        list.performItemClick(list.getChildAt(flat), flat, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ExpandableAdapter adapter = (ExpandableAdapter) list.getExpandableListAdapter();
        // Group 0's check states: the first viewer left unticked, the second ticked.
        assertArrayEquals(new boolean[]{false, true}, adapter.getChildCheckStates().get(0));
        assertTrue(activity.findViewById(R.id.downloadBtn).isEnabled());
        ControlBoxBook.getInstance().clearAllItem(1);
    }
}

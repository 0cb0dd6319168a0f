package com.obterel.vk6000.Model.ObjectBook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterel.vk6000.Activities.ViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A variable sync command from the box (type 28) turned into a static text's label through its
 * CONDITION (stubs/README.md §7), as ViewerSyncThread drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class UIStaticSyncTest {

    @After
    public void dropViewer() {
        // The viewer instance is static. It is cleared so it does not leak into later tests.
        ReflectionHelpers.setStaticField(ViewerActivity.class, "instance", null);
    }

    @Test
    public void syncedValueSelectsTheTextOfItsCondition() {
        // changeUIByCommand is exercised with a viewer instance present.
        ReflectionHelpers.setStaticField(ViewerActivity.class, "instance", Robolectric.buildActivity(ViewerActivity.class).get());
        UIStatic text = new UIStatic();
        StaticProperties properties = new StaticProperties();
        properties.setCondition("[{\"varId\":\"7\",\"value\":\"1\",\"text\":\"Open\"},{\"varId\":\"7\",\"value\":\"0\",\"text\":\"Closed\"}]");
        text.setStaticProperties(properties);

        // "SV7;1" is variable 7 with value 1, which the condition maps to "Open".
        text.changeUIByCommand("SV7;1", 1);
        // The label change is posted to the main looper, so it is idled before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open", text.getWindowsName());

        text.changeUIByCommand("SV7;0", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed", text.getWindowsName());

        // a variable the condition does not name, and a value it has no text for, change nothing
        text.changeUIByCommand("SV8;1", 1);
        text.changeUIByCommand("SV7;5", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed", text.getWindowsName());
    }
}

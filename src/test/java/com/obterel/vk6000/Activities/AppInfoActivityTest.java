package com.obterel.vk6000.Activities;

import static com.obterel.vk6000.Activities.LoadLogActivityTest.openFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obterel.vk6000.Activities.DedicatedMode.DedicatedManagementActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;

import java.io.FileInputStream;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The about screen as the dedicated-mode screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @Test
    public void checksum_showsOnlyAfterButtonsOneTwoThree() throws Exception {
        // dedicated mode is the panels' (on other devices the screen leaves for the mode choice)
        ShadowBuild.setManufacturer("ATEN");
        ShadowBuild.setModel("VK330");
        Activity dedicated = Robolectric.buildActivity(DedicatedManagementActivity.class).setup().get();
        assertFalse(dedicated.isFinishing());
        Intent intent = openFrom(dedicated, R.id.appInfoButton);
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.apVersionView)).getText().toString().endsWith("4.0.393"));
        TextView checksum = info.findViewById(R.id.checksumView);

        // out of order: nothing
        info.findViewById(R.id.checksumButton2).performClick();
        info.findViewById(R.id.checksumButton3).performClick();
        assertEquals("", checksum.getText().toString());

        info.findViewById(R.id.checksumButton1).performClick();
        info.findViewById(R.id.checksumButton2).performClick();
        info.findViewById(R.id.checksumButton3).performClick();

        // CRC32 of the installed package file
        CRC32 crc = new CRC32();
        try (FileInputStream in = new FileInputStream(MainApplication.getContext().getPackageCodePath())) {
            crc.update(in.readAllBytes());
        }
        assertEquals(String.format("%08X", crc.getValue()), checksum.getText().toString());
    }
}

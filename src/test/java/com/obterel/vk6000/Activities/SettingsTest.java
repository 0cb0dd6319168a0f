package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static PasswordActivity openSettings() {
        ViewerListActivity hub = Robolectric.setupActivity(ViewerListActivity.class);
        hub.findViewById(R.id.settingBtn).performClick();
        Intent intent;
        do {
            intent = shadowOf(hub).getNextStartedActivity();
        } while (!PasswordActivity.class.getName().equals(intent.getComponent().getClassName()));
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Picks the entry showing value in the picker dialog opened by tapping the view, then Done. */
    private static void pick(TextView view, String value) {
        view.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.timePicker);
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** General settings set in the UI and saved with Set are read back from the preferences. */
    @Test
    public void generalSettings_savedAndReadBack() throws Exception {
        PasswordActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.passwordSwitch)).setChecked(true);
        ((EditText) settings.findViewById(R.id.passwordEdit)).setText("admin 01");
        ((MaterialSpinner) settings.findViewById(R.id.btnSoundMenu)).setSelectedIndex(1);
        pick(settings.findViewById(R.id.longPressTimeView), "15");
        pick(settings.findViewById(R.id.sleepTimeInterval), "60");
        pick(settings.findViewById(R.id.wakeModeOption), "Always on");
        ((CheckBox) settings.findViewById(R.id.textAutoSearch)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.textShowNetwork)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.ethernetShowError)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.demoModeOption)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.fastConnectOption)).setChecked(false);
        settings.findViewById(R.id.setBtn).performClick();

        VKPreferenceManager p = VKPreferenceManager.getInstance();
        assertEquals("admin 01", p.getPreference(VKPreferenceManager.PWD_IDX));
        assertEquals("true", p.getPreference(VKPreferenceManager.BUTTON_SOUND_IDX));
        assertEquals("15", p.getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX));
        assertEquals("60", p.getPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX));
        assertEquals("2", p.getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX));
        assertEquals("0", p.getPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.AUTO_SEARCH_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.SHOW_NETWORK_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX));
        assertEquals("true", p.getPreference(VKPreferenceManager.DEMO_MODE_IDX));
        assertEquals("false", p.getPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX));
    }
}

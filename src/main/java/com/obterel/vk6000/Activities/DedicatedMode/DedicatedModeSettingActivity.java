/*
 * Loads the dedicated-mode preferences into a password field, four enable/disable spinners and a
 * starred app list, and on Set writes them all back before opening the dedicated home screen.
 * Spinner index 0 stands for the false string and index 1 for the true string. The load step in
 * onCreate and the write step in the Set button use that mapping in opposite directions, so the
 * two must change together. A FileIntegrityException from the preference store, on load or on
 * save, shows the back-to-start alert and ends that step.
 */
package com.obterel.vk6000.Activities.DedicatedMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obterel.vk6000.Activities.AppSwitcher.StarAppListAdapter;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NormalDefine;

/**
 * Settings of dedicated (kiosk) mode: the password asked before the settings (pref 18), the
 * button and message sounds (19, 21), the floating RBS and app-list buttons (20, 23) and the app
 * started in dedicated mode (22), picked with a star in the app list.
 */
public class DedicatedModeSettingActivity extends Activity {
    /**
     * Each spinner's selected index is the stored flag: it is 1 only when the preference equals
     * NormalDefine.STRING_TRUE_DEF, and 0 otherwise.
     */
    MaterialSpinner btnSoundSpinner;
    MaterialSpinner rbsSpinner;
    MaterialSpinner msgSoundSpinner;
    MaterialSpinner appListSpinner;
    EditText passwordEdit;
    ListView startAppListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dedicated_mode_setting);

        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        btnSoundSpinner = (MaterialSpinner) findViewById(R.id.btnSoundMenu);
        rbsSpinner = (MaterialSpinner) findViewById(R.id.rbsDropMenu);
        msgSoundSpinner = (MaterialSpinner) findViewById(R.id.msgSoundMenu);
        appListSpinner = (MaterialSpinner) findViewById(R.id.appListMenu);
        // The item order fixes what the index means. On save, index 0 writes STRING_FALSE_DEF and
        // index 1 writes STRING_TRUE_DEF.
        btnSoundSpinner.setItems("disable", "enable");
        rbsSpinner.setItems("disable", "enable");
        msgSoundSpinner.setItems("disable", "enable");
        appListSpinner.setItems("disable", "enable");

        VKPreferenceManager prefs = VKPreferenceManager.getInstance();
        String startApp;
        try {
            passwordEdit.setText(prefs.getPreference(VKPreferenceManager.DEDICATED_PASSWORD_IDX));
            // compareTo(...) == 0 is an exact, case-sensitive string match. A stored
            // STRING_TRUE_DEF selects index 1 ("enable"), and any other stored value selects 0
            // ("disable").
            btnSoundSpinner.setSelectedIndex(prefs.getPreference(VKPreferenceManager.DEDICATED_BUTTON_SOUND_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0);
            rbsSpinner.setSelectedIndex(prefs.getPreference(VKPreferenceManager.DEDICATED_FLOATING_RBS_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0);
            msgSoundSpinner.setSelectedIndex(prefs.getPreference(VKPreferenceManager.DEDICATED_MSG_SOUND_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0);
            appListSpinner.setSelectedIndex(prefs.getPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0);
            // The start app is read in the same try block as the flags and is handed to the
            // adapter below, which uses it to place the star.
            startApp = prefs.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(this).show();
            // Returning here skips the rest of onCreate, so the list gets no adapter and the Back
            // and Set buttons get no listeners.
            return;
        }

        startAppListView = (ListView) findViewById(R.id.startAppList);
        // The adapter is final so that both listeners can reach it. The Set button saves whatever
        // package is in adapter.startAppPackageName when it is pressed.
        final StarAppListAdapter adapter = new StarAppListAdapter(this, startApp);
        startAppListView.setAdapter(adapter);
        startAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped app gets the star; it is saved as pref 22 by the Set button.
                adapter.startAppPackageName = adapter.packageName.get(position);
                // notifyDataSetChanged makes the list redraw its rows, so the star moves to the
                // tapped app.
                adapter.currentPackageName = adapter.startAppPackageName;
                adapter.notifyDataSetChanged();
            }
        });

        ((ImageButton) findViewById(R.id.backToBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((Button) findViewById(R.id.setBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPreferenceManager prefs = VKPreferenceManager.getInstance();
                try {
                    // The six preferences are written one at a time. If one write throws, the
                    // writes before it stay stored, the rest are skipped, and the toast, log line
                    // and screen change below do not run.
                    prefs.putPreference(VKPreferenceManager.DEDICATED_PASSWORD_IDX, passwordEdit.getText().toString());
                    prefs.putPreference(VKPreferenceManager.DEDICATED_BUTTON_SOUND_IDX, btnSoundSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                    prefs.putPreference(VKPreferenceManager.DEDICATED_FLOATING_RBS_IDX, rbsSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                    prefs.putPreference(VKPreferenceManager.DEDICATED_MSG_SOUND_IDX, msgSoundSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                    prefs.putPreference(VKPreferenceManager.DEDICATED_START_APP_IDX, adapter.startAppPackageName);
                    prefs.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, appListSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);
                } catch (FileIntegrityException e) {
                    e.createBackToStartPageAlert(DedicatedModeSettingActivity.this).show();
                    return;
                }
                // This point is reached only after all six writes have succeeded. The same finish
                // text goes both to the user and to the log file, together with its id.
                Toast.makeText(MainApplication.getContext(), getResources().getText(R.string.IDALERT_SET_CUSTOM_INFO_FINISH), Toast.LENGTH_SHORT).show();
                MainApplication.appendLogWithId(getString(R.string.IDALERT_SET_CUSTOM_INFO_FINISH), "00001029");
                // The kiosk home screen starts the chosen app.
                startActivity(new Intent(DedicatedModeSettingActivity.this, DedicatedManagementActivity.class));
                // Finishing this screen takes it off the back stack, so Back from the dedicated
                // home screen does not return here.
                finish();
            }
        });
    }
}

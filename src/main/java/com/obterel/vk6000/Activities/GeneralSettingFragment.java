/*
 * Builds a settings screen that loads stored preferences into widgets, lets the user change them
 * through picker dialogs, checkboxes and a spinner, and writes them back when the set button is
 * pressed. Static tables map each picker position to the long-press time, sleep interval, sleep
 * mode or wake mode it shows. onActivityCreated binds the views and reads each preference from
 * VKPreferenceManager; most read failures show a back-to-start alert and stop the setup. The sleep
 * and wake mode views keep their chosen code in the view tag, and SetSleepModeOption,
 * SetWakeModeOption and the enable helpers read those tags to enable or disable the controls that
 * depend on them. Unless the app is in demo mode, the set button's handler reads the widgets and
 * tags back and stores the settings.
 */
package com.obterel.vk6000.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NormalDefine;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GeneralSettingFragment extends Fragment implements NumberPicker.OnValueChangeListener {
    /**
     * Bound twice: once in onActivityCreated and again in onResume, both times from the activity's
     * view tree.
     */
    MaterialSpinner btnSoundSpinner;
    private EditText passwordEdit;
    TextView longPressTimeView;
    /**
     * Maps a picker position to the long-press value shown. Each key equals its picker index, so
     * the index the picker returns can be used directly as the map key.
     */
    private static Map<Integer, String> timeValues = new HashMap<>();
    /**
     * Maps a picker position to a sleep interval label. It has nine entries, keyed 0 to 8 in
     * display order.
     */
    private static Map<Integer, String> sleepTimeValues = new HashMap<>();
    /**
     * Maps a sleep mode code (0 or 1) to its label. The code is also the picker index and the tag
     * stored on sleepModeOptionView.
     */
    private static Map<Integer, String> sleepModeOption = new HashMap<>();
    /**
     * Pairs of (wake mode code, label). The list position is the picker index and first is the
     * code that gets stored. When the device check in MainApplication passes there are three
     * entries (0, 1, 2); otherwise there are two (1, 2), so the position and the code differ.
     */
    private static List<Pair<Integer, String>> wakeModeList = new ArrayList<>();
    TextView sleepModeOptionView;
    TextView wakeModeOptionView;
    TextView sleepModeInterval;
    CheckBox sleepAlwaysCheckBox;
    static {
        // Builds keys 0 to 13. Indexes 0-9 show 1-10, and 10, 11, 12 and 13 show 12, 15, 20 and
        // 30. For example, picker position 11 shows "15".
        for (int i = 0; i < 14; i++) {
            String intVal;
            if (i<10)
                intVal = Integer.toString(i+1);
            else
                if (i==10)
                    intVal = Integer.toString(12);
                else
                if (i==11)
                    intVal = Integer.toString(15);
                else
                if (i==12)
                    intVal = Integer.toString(20);
                else
                    if (i==13)
                        intVal = Integer.toString(30);
                    else
                        intVal = Integer.toString(0);

            timeValues.put(i, intVal);
            // Rebuilding after each put leaves timeValues as a LinkedHashMap in key order 0..13,
            // so values().toArray lines up with the picker indexes.
            timeValues = sortByValue(timeValues);
        }

        sleepTimeValues.put(0, "1");
        sleepTimeValues.put(1, "2");
        sleepTimeValues.put(2, "5");
        sleepTimeValues.put(3, "10");
        sleepTimeValues.put(4, "15");
        sleepTimeValues.put(5, "30");
        sleepTimeValues.put(6, "60");
        sleepTimeValues.put(7, "90");
        sleepTimeValues.put(8, "120");
        // Puts the interval map in key order so the array handed to setDisplayedValues matches the
        // index used by get().
        sleepTimeValues = sortByValue(sleepTimeValues);

        sleepModeOption.put(0, "Based on idle time");
        sleepModeOption.put(1, "Based on device setting");

        // Runs once, when the class loads, so the result of the device check is fixed in this list
        // for the life of the process.
        if (MainApplication.IsATENDeviceVK330A())
            wakeModeList.add(new Pair<Integer, String>(0, "Wake by sensor"));
        wakeModeList.add(new Pair<Integer, String>(1, "Tap to wake"));
        wakeModeList.add(new Pair<Integer, String>(2, "Always on"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_setting, container, false);
    }

    public void showTimePicker() {
        // Needs an attached activity: getActivity() is dereferenced for the system service, and
        // the dialog is built on it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View main = factory.inflate(R.layout.dialog_set_time, null);
        final NumberPicker intervalPicker = (NumberPicker)main.findViewById(R.id.timePicker);

        // For 14 entries the picker range is 0..13, and each position matches a key in timeValues.
        intervalPicker.setMaxValue(timeValues.size()-1);
        intervalPicker.setMinValue(0);
        String[] values = new String[timeValues.values().size()];
        timeValues.values().toArray(values);
        intervalPicker.setDisplayedValues(values);
        intervalPicker.setWrapSelectorWheel(false);
        intervalPicker.setOnValueChangedListener(this);

        // Preselects the entry whose label equals the current text, ignoring case. Text "15"
        // selects key 11; text with no match leaves position 0, which shows "1".
        String currentIntervalValue = longPressTimeView.getText().toString();
        int position= 0;
        for (Integer key: timeValues.keySet()) {
            if (timeValues.get(key).equalsIgnoreCase(currentIntervalValue)) {
                position = key;
                break;
            }
        }
        intervalPicker.setValue(position);


        alert.setView(main)
                .setPositiveButton(R.string.IDS_DONE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The picker value is a timeValues key, so the view shows the label and
                        // not the index. The view is changed only on Done.
                        int value = intervalPicker.getValue();
                        String temp = timeValues.get(value);
                        longPressTimeView.setText(temp);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = alert.create();
        dialog.show();
    }

    public void showSleepTimePicker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View main = factory.inflate(R.layout.dialog_set_time, null);
        // Reuses the time dialog layout and replaces its title with the sleep-mode picker title.
        TextView sub = (TextView) main.findViewById(R.id.alertTitle);
        sub.setText(getString(R.string.IDS_SLEEP_MODE_PICKER_TITLE));
        final NumberPicker intervalPicker = (NumberPicker)main.findViewById(R.id.timePicker);

        intervalPicker.setMinValue(0);
        intervalPicker.setMaxValue(sleepTimeValues.size()-1);
        String[] values = new String[sleepTimeValues.values().size()];
        sleepTimeValues.values().toArray(values);
        intervalPicker.setDisplayedValues(values);
        intervalPicker.setWrapSelectorWheel(false);
        intervalPicker.setOnValueChangedListener(this);

        // Finds the current interval text among the labels. For example, "10" gives key 3; an
        // unknown value falls back to position 0.
        String currentIntervalValue = sleepModeInterval.getText().toString();
        int position= 0;
        for (Integer key: sleepTimeValues.keySet()) {
            if (sleepTimeValues.get(key).equalsIgnoreCase(currentIntervalValue)) {
                position = key;
                break;
            }
        }
        intervalPicker.setValue(position);

        alert.setView(main)
                .setPositiveButton(R.string.IDS_DONE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int value = intervalPicker.getValue();
                        // Writes the chosen label into sleepModeInterval. The set button handler
                        // later stores that text as the sleep time preference.
                        String temp = sleepTimeValues.get(value);
                        sleepModeInterval.setText(temp);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = alert.create();
        dialog.show();
    }

    public void showSleepOptionPicker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View main = factory.inflate(R.layout.dialog_set_time, null);
        TextView sub = (TextView) main.findViewById(R.id.alertTitle);
        sub.setText(getString(R.string.IDS_SCREEN_MODE_TITLE));
        final NumberPicker intervalPicker = main.findViewById(R.id.timePicker);

        intervalPicker.setMinValue(0);
        intervalPicker.setMaxValue(sleepModeOption.size()-1);
        String[] values = new String[sleepModeOption.size()];
        sleepModeOption.values().toArray(values);
        intervalPicker.setDisplayedValues(values);
        intervalPicker.setWrapSelectorWheel(false);
        intervalPicker.setOnValueChangedListener(this);

        // The tag is set by SetSleepModeOption. If no Integer tag is present, mode 0 is used, and
        // it doubles as the picker index.
        Object temp = sleepModeOptionView.getTag();
        int mode = 0;
        if (temp instanceof Integer) {
            mode = (Integer) temp;
        }
        intervalPicker.setValue(mode);

        alert.setView(main)
                .setPositiveButton(R.string.IDS_DONE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int value = intervalPicker.getValue();
                        // Goes through SetSleepModeOption so that the tag, the label and the
                        // dependent enable states all change together.
                        SetSleepModeOption(value);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, (dialog, whichButton) -> dialog.dismiss());

        Dialog dialog = alert.create();
        dialog.show();
    }

    public void showWakeOptionPicker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View main = factory.inflate(R.layout.dialog_set_time, null);
        TextView sub = (TextView) main.findViewById(R.id.alertTitle);
        sub.setText(getString(R.string.IDS_SCREEN_MODE_TITLE));
        final NumberPicker intervalPicker = (NumberPicker)main.findViewById(R.id.timePicker);
        // Labels are taken in list order, so picker position i shows the label of wakeModeList
        // entry i.
        String[] values = new String[wakeModeList.size()];
        for (int i = 0; i < wakeModeList.size(); i++)
            values[i] = (wakeModeList.get(i).second);

        intervalPicker.setMinValue(0);
        intervalPicker.setMaxValue(wakeModeList.size()-1);
        intervalPicker.setDisplayedValues(values);

        Object temp = wakeModeOptionView.getTag();
        // Without an Integer tag the code defaults to 1. The loop then turns the code into a list
        // position: with the two-entry list, code 2 becomes index 1, and a code not in the list
        // leaves index 0.
        int mode = 1;
        if (temp instanceof Integer) {
            mode = (Integer) temp;
        }

        int index = 0;
        for (int i = 0; i < wakeModeList.size(); i++)
            if (wakeModeList.get(i).first == mode) {
                index = i;
                break;
            }
        intervalPicker.setValue(index);

        alert.setView(main)
                .setPositiveButton(R.string.IDS_DONE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int value = intervalPicker.getValue();
                        // Maps the picker position back to a mode code. With the two-entry list,
                        // position 0 gives code 1, not 0.
                        int mode = wakeModeList.get(value).first;
                        SetWakeModeOption(mode);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, (dialog, whichButton) -> dialog.dismiss());

        Dialog dialog = alert.create();
        dialog.show();
    }


    /**
     * Copies the entries into a list, sorts it, and rebuilds a LinkedHashMap whose insertion order
     * fixes the order of iteration. Keys are cast to Integer, so a map with keys of any other type
     * throws ClassCastException.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        // Ordered by the integer key, not by the value
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                // Subtracting keys gives an ascending order; with the small picker indexes used
                // here the difference cannot overflow.
                return ((Integer) o1.getKey()) - ((Integer) o2.getKey());
            }
        });

        // A LinkedHashMap keeps the sorted order for the values() and keySet() loops in the picker
        // methods.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        btnSoundSpinner = (MaterialSpinner) getActivity().findViewById(R.id.btnSoundMenu);
        btnSoundSpinner.setItems("disable","enable");
        VKPreferenceManager p=VKPreferenceManager.getInstance();
        try {
            String value = p.getPreference(VKPreferenceManager.BUTTON_SOUND_IDX);
            // Only a stored value equal to NormalDefine.STRING_TRUE_DEF selects index 1
            // ("enable"); any other value, including an empty one, selects "disable".
            int index = value.compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0;
            btnSoundSpinner.setSelectedIndex(index);
        }
        catch (FileIntegrityException e){
            // On an integrity failure the alert is shown, and the spinner keeps the selection it
            // already had.
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btnSoundSpinner = (MaterialSpinner) getActivity().findViewById(R.id.btnSoundMenu);
        btnSoundSpinner.setItems("disable","enable");

        // getView() must be non-null here, so the layout from onCreateView has to exist already.
        final Button setButton = getView().findViewById(R.id.setBtn);
        passwordEdit = (EditText) getView().findViewById(R.id.passwordEdit);

        final VKPreferenceManager p=VKPreferenceManager.getInstance();
        String pwd= "";
        try {
            pwd = p.getPreference(VKPreferenceManager.PWD_IDX);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            // Returning here skips all the later bindings: the views keep no listeners and the set
            // button does nothing.
            return;
        }

        boolean findPWD = true;
        // An empty stored password means password protection is off. This decides the switch state
        // further down.
        if (pwd.isEmpty()) {
            findPWD = false;
            pwd = "";
        }

        longPressTimeView = (TextView) getView().findViewById(R.id.longPressTimeView);
        sleepModeInterval = (TextView) getView().findViewById(R.id.sleepTimeInterval);
        sleepModeOptionView = (TextView) getView().findViewById(R.id.sleepModeOption);
        wakeModeOptionView = (TextView) getView().findViewById(R.id.wakeModeOption);

        String temp = "";

        try {
            temp = p.getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        // When no long-press time is stored, the min_long_press_time resource value is shown,
        // which also sits inside the range the set button accepts.
        if (temp.isEmpty())
            temp = String.valueOf(getResources().getInteger(R.integer.min_long_press_time));
        longPressTimeView.setText(temp);
        longPressTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        temp = "";
        try {
            // A read failure here is ignored and temp stays "", which is then treated as unset.
            temp = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.SLEEP_MODE_ALWAYS_IDX);
        }
        catch (FileIntegrityException e){
        }
        String sleepModeSetValue = temp;
        // An unset "sleep always" value is treated as "true", and that selects wake mode 2 below
        // when no sleep mode is stored.
        if (temp.isEmpty())
            sleepModeSetValue = "true";

        sleepModeOptionView.setText("");
        sleepModeOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepOptionPicker();
            }
        });

        wakeModeOptionView.setText("");
        wakeModeOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWakeOptionPicker();
            }
        });

        temp = "";
        try {
            temp = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX);
        }
        catch (FileIntegrityException e){
        }

        // Stored sleep mode may be empty, an index, or a named value
        if (temp.compareTo("") == 0) {
            // The sleep mode is set before the wake mode because SetWakeModeOption reads the sleep
            // tag through SetSleepModeEnable, and SetWakeModeOption(2) has to run last so the
            // interval stays disabled.
            SetSleepModeOption(0);
            if (sleepModeSetValue.compareTo("true") == 0)
                SetWakeModeOption(2);
            else
                if (MainApplication.IsATENDeviceVK330A())
                    SetWakeModeOption(0);
                else
                    SetWakeModeOption(1);
        } else
            if (temp.equals(String.valueOf(0))) {
                // Stored codes "0" and "1" map directly to the sleep mode keys.
                SetSleepModeOption(0);
            }
            else
                if (temp.equals(String.valueOf(1)))
                    SetSleepModeOption(1);
                else
                    if (temp.equals("Auto Lock"))
                        SetSleepModeOption(1);
                    else
                        if (temp.equals("Always On")) {
                            // The named value "Always On" becomes sleep mode 0 with wake mode 2,
                            // and "Auto Lock" above becomes sleep mode 1.
                            SetSleepModeOption(0);
                            SetWakeModeOption(2);
                        } else {
                            // Any other stored text falls back to the model's default wake mode (0
                            // when the device check passes, otherwise 1) together with sleep mode
                            // 0.
                            if (MainApplication.IsATENDeviceVK330A())
                                SetWakeModeOption(0);
                            else
                                SetWakeModeOption(1);
                            SetSleepModeOption(0);
                        }

        temp = "";
        try {
            temp = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX);
        }
        catch (FileIntegrityException e){
        }

        // The stored wake mode is applied after the sleep mode block, so it replaces any wake mode
        // chosen there. When it is empty, the model default is set, which replaces a wake mode 2
        // picked from the "sleep always" flag. Values other than "0", "1" or "2" leave the earlier
        // choice in place.
        if (temp.compareTo("") == 0) {
            if (MainApplication.IsATENDeviceVK330A())
                SetWakeModeOption(0);
            else
                SetWakeModeOption(1);
        } else
            if (temp.equals(String.valueOf(2))) {
                SetWakeModeOption(2);
            }
            else
                if (temp.equals(String.valueOf(1)))
                    SetWakeModeOption(1);
                else
                    if (temp.equals(String.valueOf(0)))
                        SetWakeModeOption(0);

        temp = "";
        try {
            temp = p.getPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        // With no stored sleep time, "10" is shown, which is key 3 in sleepTimeValues.
        if (temp.isEmpty())
            temp = String.valueOf(10);
        sleepModeInterval.setText(temp);
        sleepModeInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepTimePicker();
            }
        });

        final CheckBox showPwdBtn = (CheckBox) getView().findViewById(R.id.showPwdBtn);
        final Switch enablePwdSwitch=(Switch)getView().findViewById(R.id.passwordSwitch);

        // Turning the switch off hides the show-password checkbox and disables the field, but
        // keeps its text.
        enablePwdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    showPwdBtn.setVisibility(View.VISIBLE);
                    passwordEdit.setEnabled(true);
                }else{
                    showPwdBtn.setVisibility(View.INVISIBLE);
                    passwordEdit.setEnabled(false);
                }
            }
        });

        //init UI when fragment is initiate
        if (true==findPWD) {
            // Setting the switch fires the listener above, which already sets the visibility and
            // enabled state; the lines that follow set the same state directly and also fill in
            // the saved password.
            enablePwdSwitch.setChecked(true);
            showPwdBtn.setVisibility(View.VISIBLE);
            passwordEdit.setEnabled(true);
            passwordEdit.setText(pwd);
        }
        else{
            enablePwdSwitch.setChecked(false);
            showPwdBtn.setVisibility(View.INVISIBLE);
            passwordEdit.setEnabled(false);
        }

        final CheckBox autoSearch = (CheckBox) getView().findViewById(R.id.textAutoSearch);
        boolean bAutoRetrySetting = true;
        try {
            String retry = p.getPreference(VKPreferenceManager.AUTO_SEARCH_IDX);
            // An empty value gives false. Otherwise Boolean.valueOf is true only for "true"
            // (ignoring case), so any other text also gives false.
            if ("".equals(retry))
                bAutoRetrySetting = false;
            else
                bAutoRetrySetting = Boolean.valueOf(retry);
            Log.e("bAutoRetrySetting:", "" + bAutoRetrySetting);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        // The checkbox shows the reverse of the stored value: stored "true" leaves it unchecked,
        // and an empty value (false) checks it. The set button writes it back reversed as well.
        autoSearch.setChecked(!bAutoRetrySetting);

        final CheckBox showNetwork = (CheckBox) getView().findViewById(R.id.textShowNetwork);
        boolean bShowNetwork = true;
        try {
            // An empty value defaults to true, so the checkbox starts checked until "false" is
            // saved.
            String allowShowNetwork = p.getPreference(VKPreferenceManager.SHOW_NETWORK_IDX);
            if ("".equals(allowShowNetwork))
                bShowNetwork = true;
            else
                bShowNetwork = Boolean.valueOf(allowShowNetwork);
            Log.e("bShowNetwork:", "" + bShowNetwork);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }
        showNetwork.setChecked(bShowNetwork);

        final CheckBox ethernetShowError = (CheckBox) getView().findViewById(R.id.ethernetShowError);
        boolean bShowEthernetError = true;
        try {
            String allowShowEthernetErrorInfo = p.getPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX);
            if ("".equals(allowShowEthernetErrorInfo))
                bShowEthernetError = true;
            else
                bShowEthernetError = Boolean.valueOf(allowShowEthernetErrorInfo);
            Log.e("bShowEthernetError:", "" + bShowEthernetError);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }
        ethernetShowError.setChecked(bShowEthernetError);

        final CheckBox demoModeOption = (CheckBox) getView().findViewById(R.id.demoModeOption);
        // Unlike the network and ethernet options, demo mode defaults to off when nothing is
        // stored.
        boolean bDemoMode = false;
        try {
            String allowShowDemoMode = p.getPreference(VKPreferenceManager.DEMO_MODE_IDX);
            if ("".equals(allowShowDemoMode))
                bDemoMode = false;
            else
                bDemoMode = Boolean.valueOf(allowShowDemoMode);
            Log.e("bDemoMode:", "" + bDemoMode);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        demoModeOption.setChecked(bDemoMode);

        try {
            String btnSound = p.getPreference(VKPreferenceManager.BUTTON_SOUND_IDX);
            // Same mapping as in onResume: only STRING_TRUE_DEF selects "enable".
            int index = btnSound.compareTo(NormalDefine.STRING_TRUE_DEF) == 0 ? 1 : 0;
            btnSoundSpinner.setSelectedIndex(index);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        final CheckBox tcpFastConnect = (CheckBox) getView().findViewById(R.id.fastConnectOption);
        boolean bFastConnect = true;
        try {
            String fastConnectInfo = p.getPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX);
            if ("".equals(fastConnectInfo))
                bFastConnect = true;
            else
                bFastConnect = Boolean.valueOf(fastConnectInfo);
            Log.e("bTcpFastConnection:", "" + bFastConnect);
        }
        catch (FileIntegrityException e){
            AlertDialog dialog = e.createBackToStartPageAlert(getActivity());
            dialog.show();
            return;
        }

        // The null check covers layouts that have no fast-connect checkbox, but the set button
        // handler calls isChecked on it without a check.
        if (tcpFastConnect != null)
            tcpFastConnect.setChecked(bFastConnect);

        final CheckBox phyBtnOption = (CheckBox) getView().findViewById(R.id.phyBtnOption);
        Log.e("VK", DeviceInfo.getDeviceIdentify());
        // When the device check fails, the physical button option is hidden and the set button's
        // top margin is set to 220 pixels to fill the space. The hidden checkbox is then skipped
        // when settings are applied.
        if (!MainApplication.IsATENDevice()) {
            phyBtnOption.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) setButton.getLayoutParams();
            layoutParams.setMargins(0, 220, 0, 0);
        }  else {
            // An empty button status counts as enabled, so the box starts checked.
            if ((MainApplication.getPhysicalButtonStatus().equals("enabled")) ||
                    MainApplication.getPhysicalButtonStatus().equals("")) {
                phyBtnOption.setChecked(true);
            } else {
                phyBtnOption.setChecked(false);
            }
        }

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode nothing is stored and no message is shown.
                if (MainApplication.isDemo())
                    return;

                String pwd=passwordEdit.getText().toString();
                // enabled becomes 1 only after the password is saved or cleared. An out-of-range
                // long-press time sets it back to 0, and 0 suppresses the success toast and the
                // physical-button change.
                int enabled = 0;
                try{
                    if (enablePwdSwitch.isChecked()) {
                        // With the switch on and an empty field, the password is left as it is,
                        // but the settings that follow are still written.
                        if (pwd.isEmpty()){
                            Toast.makeText(MainApplication.getContext(),getResources().getText(R.string.IDALERT_PASSWORD_EMPTY), Toast.LENGTH_SHORT).show();
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_PASSWORD_EMPTY),"00001027");
                        }
                        else{
                            p.putPreference(VKPreferenceManager.PWD_IDX, pwd);
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_SET_CUSTOM_INFO_FINISH),"00001028");
                            enabled = 1;
                        }
                    }
                    else {
                        p.putPreference(VKPreferenceManager.PWD_IDX, "");
                        enabled = 1;
                    }
                    // Empty text gives 0 and is therefore rejected. For example, "15" is stored
                    // only if it lies between the min_long_press_time and max_long_press_time
                    // resources.
                    String value = longPressTimeView.getText().toString();
                    int time = 0;
                    if (!value.isEmpty())
                        time = Integer.parseInt(value);

                    // Text that is not a number would throw NumberFormatException here, which the
                    // FileIntegrityException catch does not handle.
                    if ((getResources().getInteger(R.integer.min_long_press_time) <= time) &&
                            ((getResources().getInteger(R.integer.max_long_press_time) >= time)))
                        p.putPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX, longPressTimeView.getText().toString());
                    else {
                        Toast.makeText(MainApplication.getContext(),getResources().getText(R.string.IDS_OVER_EXITVIEWER_TIME), Toast.LENGTH_SHORT).show();
                        enabled = 0;
                    }

                    // Reversed on purpose to match the way it is loaded: a checked box stores
                    // "false".
                    if (autoSearch.isChecked())
                        p.putPreference(VKPreferenceManager.AUTO_SEARCH_IDX, "false");
                    else
                        p.putPreference(VKPreferenceManager.AUTO_SEARCH_IDX, "true");

                    if (showNetwork.isChecked())
                        p.putPreference(VKPreferenceManager.SHOW_NETWORK_IDX, "true");
                    else
                        p.putPreference(VKPreferenceManager.SHOW_NETWORK_IDX, "false");

                    // Stores the interval label as shown, for example "30", not the picker index.
                    String sleepInterval = sleepModeInterval.getText().toString();
                    p.putPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX, sleepInterval);

                    int sleepMode;
                    int wakeMode;
                    // The modes come from the view tags set by SetSleepModeOption and
                    // SetWakeModeOption. A missing tag stores 0 for either one.
                    Object temp = sleepModeOptionView.getTag();
                    sleepMode = 0;
                    if (temp instanceof Integer) {
                        sleepMode = (Integer) temp;
                    }

                    temp = wakeModeOptionView.getTag();
                    wakeMode = 0;
                    if (temp instanceof Integer) {
                        wakeMode = (Integer) temp;
                    }

                    p.putPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX, String.valueOf(sleepMode));
                    p.putPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX, String.valueOf(wakeMode));

                    if (ethernetShowError.isChecked())
                        p.putPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX, "true");
                    else
                        p.putPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX, "false");

                    if (demoModeOption.isChecked())
                        p.putPreference(VKPreferenceManager.DEMO_MODE_IDX, "true");
                    else
                        p.putPreference(VKPreferenceManager.DEMO_MODE_IDX, "false");

                    MaterialSpinner btnSoundSpinner = (MaterialSpinner) getView().findViewById(R.id.btnSoundMenu);
                    // Looks up the spinner in the fragment's own view. Index 0 ("disable") stores
                    // STRING_FALSE_DEF and index 1 stores STRING_TRUE_DEF.
                    p.putPreference(VKPreferenceManager.BUTTON_SOUND_IDX, btnSoundSpinner.getSelectedIndex() == 0 ? NormalDefine.STRING_FALSE_DEF : NormalDefine.STRING_TRUE_DEF);

                    if (tcpFastConnect.isChecked())
                        p.putPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX, "true");
                    else
                        p.putPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX, "false");

                    // Wake mode 0 is the sensor option, so only that mode turns the radar/PIR
                    // feature on; codes 1 and 2 turn it off.
                    if (wakeMode == 0)
                        MainApplication.EnableRadarPIR(true);
                    else
                        MainApplication.EnableRadarPIR(false);

                    // All preference writes above happen whether or not enabled is set; this block
                    // only controls the success message, the log entry and the physical-button
                    // change.
                    if (enabled != 0) {
                        Toast.makeText(MainApplication.getContext(), getResources().getText(R.string.IDALERT_SET_CUSTOM_INFO_FINISH), Toast.LENGTH_SHORT).show();
                        MainApplication.appendLogWithId(getString(R.string.IDALERT_SET_CUSTOM_INFO_FINISH),"00001029");
                        // A checked box means the buttons stay usable, so disablePhysicalButtons
                        // receives false.
                        if (phyBtnOption.getVisibility() == View.VISIBLE) {
                            if (phyBtnOption.isChecked()) {
                                MainApplication.disablePhysicalButtons(false);
                            } else if (phyBtnOption.isChecked() != true) {
                                MainApplication.disablePhysicalButtons(true);
                            }
                        }
                    }
                }catch (FileIntegrityException e){

                }
            }
        });

        showPwdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //set visible of password
                if (isChecked) {
                    // When checked, the field gets only the password variation flag, with no input
                    // class; when unchecked, it gets text class plus password variation.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // The length filter runs first, then the character filter, on each edit.
        final int lengthLimit = getResources().getInteger(R.integer.admin_password_length);
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lengthLimit),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {

                        // An empty source is an edit that deletes characters, and it is always
                        // allowed through.
                        if(source.equals("")){
                            return source;
                        }

                        if (source.length()==0) {
                            return source;
                        }
                        String str = source.toString();
                        // The whole inserted chunk has to be letters, digits or spaces. Pasting
                        // "ab#" rejects all three characters, not only "#".
                        if (str.matches("[a-zA-Z0-9 ]+")) {
                            return source;
                        }else{
                            Toast.makeText(MainApplication.getContext(),getResources().getText(R.string.IDALERT_PASSWORD_FORMAT_INCORRECT), Toast.LENGTH_SHORT).show();
                            // Returning "" keeps the field unchanged; the toast tells the user why
                            // the input was dropped.
                            return "";
                        }
                    }
                }
        });
    }

    /**
     * Every picker registers this listener, but selections are read only when Done is pressed, so
     * this does nothing.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    /**
     * Sets the label and the tag together, because the picker preselection and the set button both
     * read the tag. Only codes 0 and 1 exist in sleepModeOption.
     */
    void SetSleepModeOption(int mode) {
        String value = sleepModeOption.get(mode);
        sleepModeOptionView.setText(value);
        sleepModeOptionView.setTag(mode);

        // Mode 1 disables both the wake mode selector and the interval; mode 0 enables both. Any
        // other code leaves the enable states as they were.
        if (mode == 1) {
            wakeModeOptionView.setEnabled(false);
            SetSleepModeTimeEnable(false);
        } else if (mode == 0) {
            wakeModeOptionView.setEnabled(true);
            SetSleepModeTimeEnable(true);
        }
    }

    void SetWakeModeOption(int mode) {
        // Fallback used when mode is not in wakeModeList: on the two-entry list, code 0 resolves
        // to (1, "Tap to wake"), so the tag stores 1.
        Pair<Integer, String> temp = null;
        if (MainApplication.IsATENDeviceVK330A())
            temp =
                new Pair(0, "Wake by sensor");
        else
            temp = new Pair(1, "Tap to wake");
        for (int i = 0; i < wakeModeList.size(); i++) {
            if (wakeModeList.get(i).first == mode) {
                temp = wakeModeList.get(i);
                break;
            }
        }

        // The tag receives the resolved code, which can differ from the requested mode when the
        // fallback applies.
        wakeModeOptionView.setText(temp.second);
        wakeModeOptionView.setTag(temp.first);

        // Always on disables the sleep mode selector and the interval. Every other mode re-enables
        // the selector and lets SetSleepModeEnable decide about the interval.
        if (mode == 2) {
            SetSleepModeEnable(false);
            SetSleepModeTimeEnable(false);
        } else
            SetSleepModeEnable(true);
    }

    /**
     * Toggles only whether the interval can be tapped; the text shown is not changed.
     */
    void SetSleepModeTimeEnable(boolean enable) {
        if (enable) {
            sleepModeInterval.setEnabled(true);
        } else {
            sleepModeInterval.setEnabled(false);
        }
    }

    /**
     * Enables or disables the sleep mode selector, then reads the current sleep tag (default 0) to
     * decide about the interval.
     */
    void SetSleepModeEnable(boolean enable) {
        Object temp = sleepModeOptionView.getTag();
        int mode = 0;

        if (temp instanceof Integer) {
            mode = (Integer) temp;
        }
        if (enable) {
            sleepModeOptionView.setEnabled(true);
        } else {
            sleepModeOptionView.setEnabled(false);
        }

        // With sleep mode 0 the interval is enabled; with mode 1 it keeps the state
        // SetSleepModeOption gave it.
        if (mode == 0) {
            sleepModeInterval.setEnabled(true);
        } else if (mode == 0) {
            sleepModeInterval.setEnabled(false);
        }
    }
}

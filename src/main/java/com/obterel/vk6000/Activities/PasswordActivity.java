/*
 * A settings screen whose radio group switches the R.id.settingFragment container between
 * GeneralSettingFragment and AdvanceSettingFragment. The checked-change listener is the only place
 * that swaps fragments and records currentSel; onCreate and onResume drive it through
 * performClick. onStart colours the status bar, adds a demo-quit button in demo mode, wires the
 * back button, and matches the floating-button preferences to the overlay permission. Both the
 * back button and the Back key open ViewerListActivity.
 */
package com.obterel.vk6000.Activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.NormalDefine;

public class PasswordActivity extends FragmentActivity
{
    RadioGroup rGroup;
    Fragment fragment;
    RadioButton checkedGenerate;
    RadioButton checkedAdvanced;
    /**
     * The last chosen radio id, so onResume can show the same tab again. It defaults to the
     * general tab.
     */
    int currentSel = R.id.generalSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones (isTablet false) that start in landscape are switched to portrait; tablets keep
        // any orientation.
        if(!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        setContentView(R.layout.activity_password);
        rGroup = (RadioGroup)findViewById(R.id.settingMode);
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                currentSel = checkedId;
                if(checkedId == R.id.generalSetting)
                {
                    fragment = new GeneralSettingFragment();
                }
                else
                {
                    fragment = new AdvanceSettingFragment();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.settingFragment,fragment);
                // Each switch is pushed onto the back stack, but the Back key does not pop these
                // entries because onBackPressed does not call super.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        checkedGenerate = (RadioButton)rGroup.findViewById(R.id.generalSetting);
        checkedAdvanced = (RadioButton)rGroup.findViewById(R.id.advanceSetting);
        boolean selectedAdvancedFlag = false;
        Bundle intentBundle = this.getIntent().getExtras();
        if(intentBundle != null)
        {
            String fromString = intentBundle.getString("from");
            if(fromString != null)
            {
                // An extra "from" equal to "app management" or "back" opens the advanced tab. A
                // missing or different value opens the general tab.
                if(fromString.compareTo("app management") == 0 || fromString.compareTo("back") == 0)
                {
                    // Checks the radio button, which fires the listener and loads the matching
                    // fragment.
                    checkedAdvanced.performClick();
                    selectedAdvancedFlag = true;
                }
            }

        }
        if(!selectedAdvancedFlag)
            checkedGenerate.performClick();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Calling performClick on a RadioButton that is already checked leaves it checked and
        // fires no change. The fragment is therefore only replaced here when the checked button
        // differs from currentSel.
        if(currentSel == R.id.generalSetting)
            checkedGenerate.performClick();
        else
            checkedAdvanced.performClick();
        Log.e("password", "onResume");
    }
    /**
     * Reads the demo_quit drawable's size without decoding its pixels (inJustDecodeBounds) and
     * sizes the button to it, pinned to the layout's top-end corner. Tapping the button turns demo
     * mode off, opens StartActivity and finishes this activity.
     */
    public void attachQuitDemoButton(RelativeLayout layout)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), R.drawable.demo_quit, options);
        ImageButton demoQuit = new ImageButton(MainApplication.getContext());
        RelativeLayout.LayoutParams demoQuitParam = new RelativeLayout.LayoutParams(options.outWidth, options.outHeight);
        demoQuitParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        demoQuitParam.addRule(RelativeLayout.ALIGN_PARENT_END);
        demoQuit.setBackground(getResources().getDrawable(R.drawable.demo_quit));
        demoQuit.setLayoutParams(demoQuitParam);
        demoQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(PasswordActivity.this, StartActivity.class);
                startActivity(intent);
                PasswordActivity.this.finish();
            }
        });
        VKSettingButtonOnTouchListener demoQuitBtnOnTouchListener = new VKSettingButtonOnTouchListener();
        demoQuitBtnOnTouchListener.setResources(getResources());
        demoQuit.setOnTouchListener(demoQuitBtnOnTouchListener);
        layout.addView(demoQuit);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Opaque black. The status bar colour only takes effect because
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first.
        window.setStatusBarColor(0xFF000000);
        if(MainApplication.isDemo())
        {
            // In demo mode the existing passwordLayout is taken from the decor view, given the
            // quit button, and set as the content view again.
            RelativeLayout password = (RelativeLayout)getWindow().getDecorView().findViewById(R.id.passwordLayout);
            attachQuitDemoButton(password);
            setContentView(password);
        }
        // Opens ViewerListActivity without finishing this activity.
        ImageButton backToBtn = (ImageButton)findViewById(R.id.backToBtn);
        backToBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Intent intent = new Intent(PasswordActivity.this,ViewerListActivity.class);
                startActivity(intent);
            }
        });
        VKSettingButtonOnTouchListener backToBtnOnTouchListener = new VKSettingButtonOnTouchListener();
        backToBtnOnTouchListener.setResources(this.getResources());
        backToBtn.setOnTouchListener(backToBtnOnTouchListener);
        // Without overlay permission, both floating preferences are forced to false, and if the
        // advanced tab is showing, its two spinners are reset to index 0. Any exception here is
        // ignored. With permission, the floating button is shown instead.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
            try {
                preferenceManager.putPreference(VKPreferenceManager.FLOATING_RBS_IDX, NormalDefine.STRING_FALSE_DEF);
                preferenceManager.putPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX, NormalDefine.STRING_FALSE_DEF);
                if (fragment instanceof AdvanceSettingFragment) {
                    AdvanceSettingFragment advanceSettingFragment = (AdvanceSettingFragment) fragment;
                    advanceSettingFragment.rbsSpinner.setSelectedIndex(0);
                    advanceSettingFragment.appSpinner.setSelectedIndex(0);
                }
            } catch (Exception ignored) {

            }
        }
        else
        {
            MainApplication.showFloatingButton(PasswordActivity.this);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hide the soft keyboard on any touch
        if(this.getCurrentFocus()!=null)
        {
            InputMethodManager inputMethodManager =(InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent( this, ViewerListActivity.class );
        startActivity(intent);
    }
}

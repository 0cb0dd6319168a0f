/*
 * Shows the app version and a back button, and reveals a checksum only after three hidden buttons
 * are pressed in order. Two flags track the press sequence; onStart clears them and the checksum
 * text, so the sequence restarts each time the screen becomes visible. In demo mode, onStart also
 * adds a quit button that leaves demo mode and returns to StartActivity.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.R;

public class AppInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // phones are kept in portrait
        if(!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        setContentView(R.layout.activity_app_info);
        TextView aerInfoView = (TextView) findViewById(R.id.apVersionView);
        StringBuffer aerInfo = new StringBuffer();
        // The version label is the localized prefix followed by a fixed string.
        aerInfo.append(getString(R.string.IDS_VERSION)).append("4.0.393");
        aerInfoView.setText(aerInfo);

        ImageButton backBtn = (ImageButton) findViewById(R.id.backToBtn);

        backBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                onBackPressed();
            }
        });
        VKSettingButtonOnTouchListener bTouchListen = new VKSettingButtonOnTouchListener();
        bTouchListen.setResources(this.getResources());
        backBtn.setOnTouchListener(bTouchListen);

        Button b1 = (Button)findViewById(R.id.checksumButton1);
        b1.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Button 1 arms the sequence; the flag is cleared only in onStart.
                bButton1check = true;
            }
        });
        Button b2 = (Button)findViewById(R.id.checksumButton2);
        b2.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Button 2 counts only after button 1, and a press before arming clears the second
                // flag. Pressing 1, 2, 3 shows the checksum; 1, 3 or 2, 3 shows nothing.
                if (bButton1check) {
                    bButton2check = true;
                }
                else {
                    bButton2check = false;
                }
            }
        });
        Button b3 = (Button)findViewById(R.id.checksumButton3);
        b3.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Button 3 reveals the checksum only when the second flag is set.
                if (bButton2check) {
                    displayChecksum();
                }
            }
        });
    }
    //
    // if demo version, show demo quit button
    //
    public void attachQuitDemoButton(RelativeLayout layout){
        ImageButton qButton = null;

        // to fetch the size of resource image!!!
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the drawable's dimensions are decoded, with no bitmap allocated; outWidth and
        // outHeight then size the button to the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(),
                R.drawable.demo_quit, options);

        qButton = new ImageButton(MainApplication.getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                options.outWidth,
                options.outHeight);

        // Pins the button to the layout's top and end corner.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_END);

        qButton.setBackground(getResources().getDrawable(R.drawable.demo_quit));
        qButton.setLayoutParams(rlp);

        qButton.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View v) {
                // Demo mode is cleared before StartActivity opens, and finish() removes this
                // screen from the back stack.
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(AppInfoActivity.this, StartActivity.class);
                //Launch a specific Activity intent.
                startActivity(intent);
                finish();
            }
        });
        // set touch listener with different image
        VKSettingButtonOnTouchListener touchListener = new VKSettingButtonOnTouchListener();
        touchListener.setResources(this.getResources());
        qButton.setOnTouchListener(touchListener);
        layout.addView(qButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        if(MainApplication.isDemo()){
            // The button is added to the already-inflated root layout, which is then set again as
            // the content view.
            RelativeLayout layout = (RelativeLayout) this.getWindow().getDecorView().findViewById(R.id.appInfoLayout);
            attachQuitDemoButton(layout);
            this.setContentView(layout);
        }
        TextView tView = (TextView)findViewById(R.id.checksumView);
        tView.setText("");
        bButton1check = false;
        bButton2check = false;
    }

    private boolean bButton1check=false;
    private boolean bButton2check=false;
    public void displayChecksum(){
        TextView tView = (TextView)findViewById(R.id.checksumView);
        // The text comes from MainApplication.getChecksum().
        tView.setText(MainApplication.getChecksum());
    }

}

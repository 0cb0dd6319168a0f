/*
 * Builds a subpage's view: after the base page is created, an ImageView is sized and placed by the
 * scale ratio and shows either a background image (from assets in demo mode, otherwise from the
 * memory cache or an asynchronous load) or a solid colour, with the page's alpha applied. A touch
 * listener turns a press held longer than a configured number of seconds into
 * ViewerActivity.onLongPressed, and the press is cancelled on release or cancel.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

public class UISubpage extends UIBasePage{


	public UISubpage() {
	}

	@Override
	public void createObject() {
		super.createObject();

		ImageView imageView = new ImageView(MainApplication.getContext());
		setObjView(imageView);

		double dRatio = MainApplication.getScaleRatio();
		int iWidth_SR=	(int)(getWidth() * dRatio);
		int iHeight_SR= (int)(getHeight() * dRatio);

		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(iWidth_SR , iHeight_SR );

		// scale
		int iOffsetX = (int)(getX() * dRatio) ;
		// Unlike UIStatic, no global offset is added here.
		int iOffsetY =(int)(getY() * dRatio) ;

		imageViewParams.leftMargin= iOffsetX;
		imageViewParams.topMargin= iOffsetY ;

		imageView.setLayoutParams(imageViewParams);

		String bgFileName = getPageProperties().getBackgroundImg();
		Bitmap bitmap;
		// Type 0 means a background image; any other value means a solid colour.
		int iType = getPageProperties().getBkType() ;
		int bgColor =getPageProperties().getBackgroundColor();

		if(MainApplication.isDemo()) {
			if(iType == 0) {
				bitmap = MainApplication.getBitmapFromAsset(bgFileName, iWidth_SR, iHeight_SR);

				BitmapDrawable bdrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);

				imageView.setBackground(bdrawable);
			}
			else{
				imageView.setBackgroundColor(bgColor);
			}
		}
		else{
			if (iType == 0) {
				bitmap = getBitmapFromMemCache(bgFileName);

                if (bitmap == null) {
					loadBitmap(bgFileName, imageView, iWidth_SR, iHeight_SR);
				}
				else{
					BitmapDrawable bdrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
					imageView.setBackground(bdrawable);
				}
			}

			else {
				imageView.setBackgroundColor(bgColor);
			}



		}

		// Alpha is a 0–1 fraction scaled to 0–255 and truncated, so 0.5 gives 127.
		int alphaValue = (int)(getPageProperties().getAlphaValue()*255.0);
		imageView.getBackground().setAlpha(alphaValue);



		// long press goes back to the first page
		final Runnable run = new Runnable() {
			public void run() {
				Log.i("VK" , "Exit Viewer");
				ViewerActivity.getInstance().onLongPressed();
			}
		};
		
		final Handler handler = new Handler();


		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				// The preference is read on every touch event. An integrity failure shows an alert
				// and returns false, so the gesture is not consumed.
				final int iAction = ev.getAction();
				String szDate = "";
				int iMilliTime = 1000;
				try {
					szDate = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX);
				} catch (FileIntegrityException e) {
					e.createBackToStartPageAlert(ViewerActivity.getInstance()).show();
					return false;
				}

				// The default delay is the resource minimum in seconds, or 1 second in demo mode.
				// A non-empty preference overrides it; for example "3" gives 3000 ms.
				if(!MainApplication.isDemo()) {
					int minTime = ViewerActivity.getInstance().getResources().getInteger(R.integer.min_long_press_time);
					iMilliTime = minTime*1000;
				}
				else {
					int minTime = 1;
					iMilliTime = minTime*1000;
				}

				if(!szDate.isEmpty()) {
					iMilliTime = Integer.parseInt(szDate)*1000 ;
				}

				// ACTION_MOVE is not handled, so moving the finger does not cancel the pending
				// long press.
				switch (iAction) {
					case MotionEvent.ACTION_CANCEL:
						handler.removeCallbacks(run);
						break;

					case MotionEvent.ACTION_DOWN:

						// the callback runs once the delay has passed
						// unless it is removed first
						handler.postDelayed(run, iMilliTime);
						break;
					case MotionEvent.ACTION_UP:
						handler.removeCallbacks(run);
						break;
				}

				// Consuming the touch down makes sure the matching UP or CANCEL arrives and
				// removes the pending callback.
				return true;
			}
		});

	}

}

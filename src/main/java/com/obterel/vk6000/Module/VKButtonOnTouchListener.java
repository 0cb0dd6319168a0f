/*
 * Switches a button view between its press and release looks as touches arrive, and performs the
 * view's click when a touch lifts inside the bounds recorded on the press. onTouch first reads
 * shared state from the ViewerActivity instance: the object book, the button's group and the
 * reconnect flag. It then branches on buttonMode and bgType. Colour looks come straight from the
 * two OperationProperties. Image looks come from the shared MainApplication.mLruCache, falling
 * back to loadBitmap, which decodes the file, caches it and applies it. UP and CANCEL rely on the
 * rect recorded by DOWN; until one exists, UP only performs a click and CANCEL leaves the look as
 * it is.
 */
package com.obterel.vk6000.Module;

import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.OperationProperties;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIGroup;
import com.obterel.vk6000.R;

public class VKButtonOnTouchListener implements View.OnTouchListener {
    /**
     * Pressed and released looks: each supplies a colour for bgType 1 and an image path that also
     * serves as the cache key.
     */
    private OperationProperties pressProperties;
    private OperationProperties releaseProperties;
    /**
     * 1 selects colour backgrounds; on DOWN any other value uses images, but UP restores an image
     * only for 0.
     */
    private int bgType;
    private String buttonMode;
    /**
     * Bounds of the view in its parent's coordinates, taken on ACTION_DOWN and never cleared, so
     * it holds the bounds from the last press.
     */
    private Rect rect = null;
    /**
     * Last bitmap decoded or applied; most branches reassign it, and loadBitmap recycles it before
     * decoding a new one.
     */
    Bitmap bitmap = null;

    UIButton button;
    Resources mResources;

    public VKButtonOnTouchListener()
    {

    }

    public VKButtonOnTouchListener(UIButton btn, OperationProperties pressProperties, OperationProperties releaseProperties, String buttonMode, int bgType){
        this.pressProperties = pressProperties;
        this.releaseProperties = releaseProperties;
        this.bgType = bgType;
        this.buttonMode = buttonMode;
        button = btn;
    }

    public Resources getResources()
    {
        return mResources;
    }

    public void setResources(Resources r)
    {
        mResources = r;
    }

    /**
     * Decodes the file at path, down-sampled toward width x height, adds it to the shared cache
     * under the path and shows it on v; if decoding fails the view is painted black instead. The
     * bitmap held before the call is recycled first.
     */
    public void loadBitmap(String path, View v, int width, int height){
        recycleBitmap();

        bitmap =  MainApplication.decodeSampledBitmapFromFile(path, width, height);
        // String.valueOf turns a null path into the key "null" rather than passing null to the
        // cache.
        addBitmapToMemoryCache(String.valueOf(path), bitmap);

        if(v != null && bitmap != null)
            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
        else
            v.setBackgroundColor(Color.BLACK);
    }

    public void recycleBitmap(){
        // The already-recycled check lets this be called repeatedly; the field is cleared only
        // when a recycle actually happens.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, so the first bitmap stored under a path stays
        // cached; null bitmaps are never stored.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            MainApplication.mLruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MainApplication.mLruCache.get(key);
    }

    /**
     * Decodes imageName afresh at the view's size and compares it pixel by pixel with the current
     * background via Bitmap.sameAs. It returns false when decoding fails or the background is not
     * a BitmapDrawable. Each call reads the file again.
     */
    private boolean matchesBackground(String imageName, View v) {
        Bitmap decoded = MainApplication.decodeSampledBitmapFromFile(imageName, v.getWidth(), v.getHeight());
        return decoded != null && v.getBackground() instanceof BitmapDrawable
                && decoded.sameAs(((BitmapDrawable) v.getBackground()).getBitmap());
    }



    /**
     * Every path returns true, so the listener consumes every event it receives. The alpha step at
     * the end runs only for events that reach it, not for the early returns.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Checked state is read once, before any branch can change it.
        boolean isChecked = button.isChecked();
        ViewerActivity activity = ViewerActivity.getInstance();
        // Without an object book there is nothing to look up, so the touch is swallowed with no
        // visual change.
        if(activity.objectBook == null)
            return true;
        UIGroup group = activity.objectBook.lookupUIGroup(button.getGroupId());
        // This test uses the mode from the button properties, not the buttonMode field. A mode
        // "00000006" button ignores touches while checked or while its group is disabled; a group
        // that cannot be found does not block it.
        if (button.getButtonProperties().getMode().equals("00000006") && (isChecked ||(group != null && !group.isGroupEnable())) ) {
            Log.e("isChecked isGroupEnable", isChecked + " " + (group != null && group.isGroupEnable()));
            return true;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting the rest of the gesture, so the matching UP
                // or CANCEL comes back to this listener.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // While reconnecting, the press shows an alert and returns before rect is
                // recorded.
                if (ViewerActivity.getInstance().isBgReconnecting() )
                {
                    ViewerActivity.getInstance().showAlert(ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION),
                            ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT), "", false);
                    return true;
                }

                // Enable type 1 consumes the press without any visual change; UP does the same.
                if(button.getButtonProperties().getEnableType() == 1)
                    return true;


                // getLeft/getTop/getRight/getBottom are relative to the parent, so UP must shift
                // event coordinates by the same offset before testing.
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                if ( buttonMode.equals("00000001") ||  buttonMode.equals("00000008") ||
                        buttonMode.equals("00000009") ||  buttonMode.equals("0000000a") ||
                        buttonMode.equals("0000000b") ||  buttonMode.equals("0000000c") )
                {
                    // With drag support, the click fires at once on DOWN, and the drag carries the
                    // object id as plain text labelled "objid". The shadow is limited to 20% of
                    // the screen in each dimension.
                    if(button.getButtonProperties().getSupportDrag() == 1)
                    {
                        v.performClick();
                        ClipData dragData = ClipData.newPlainText("objid", button.getObjId());

                        Size originalSize = new Size(v.getWidth(), v.getHeight());
                        Size scaledSize = VKButtonVideoOnTouchListener.adjustSizeToScreen(originalSize, 0.2F);

                        v.startDragAndDrop(dragData,
                                ImageDragShadowBuilder.scaleShadow(MainApplication.getContext(), v, scaledSize, scaledSize),
                                null,
                                0);
                    }

                    // Demo mode decodes the press image from assets on every press and bypasses
                    // the cache.
                    if (MainApplication.isDemo()) {
                        bitmap = MainApplication.getBitmapFromAsset(pressProperties.getImageName(), v.getWidth(), v.getHeight());
                        v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                    }else if(bgType == 1)
                        v.setBackgroundColor(pressProperties.getBgColor());
                    else {
                        // On a cache miss the field has just been set to null, so loadBitmap's
                        // recycle step has nothing to free before it decodes and caches the image.
                        if ((bitmap = getBitmapFromMemCache(pressProperties.getImageName())) == null) {
                            loadBitmap(pressProperties.getImageName(), v, v.getWidth(), v.getHeight());
                        } else {
                            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                        }
                    }
                }
                else if(  buttonMode.equals("00000002") )
                {
                    // Toggle: flip between the press and release look
                    if(bgType == 1) {
                        // Colour toggle: if the current colour equals the press colour it switches
                        // to the release colour; any other colour, including the release one,
                        // switches to the press colour.
                        if (((ColorDrawable) v.getBackground()).getColor() == pressProperties.getBgColor()) {
                            v.setBackgroundColor(releaseProperties.getBgColor());
                        } else {
                            v.setBackgroundColor(pressProperties.getBgColor());
                        }
                    }else{
                        // state records which image was found: 2 means the press image was showing
                        // and the release image is now chosen, 1 means the reverse, and 0 means
                        // neither matched.
                        int state = 0;
                        if(matchesBackground(pressProperties.getImageName(), v)) {
                            bitmap = MainApplication.decodeSampledBitmapFromFile(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                            state = 2;
                            Log.e("Up", "p");
                        }else if(matchesBackground(releaseProperties.getImageName(), v)){
                            bitmap = MainApplication.decodeSampledBitmapFromFile(pressProperties.getImageName(), v.getWidth(), v.getHeight());
                            state = 1;
                            Log.e("Ur", "r");
                        }

                        // When neither image matched, the field keeps its earlier value and that
                        // bitmap is shown if non-null. Only a null bitmap leads to a load from
                        // file: the release image for state 2, otherwise the press image.
                        if(bitmap == null) {
                            if (state == 2)
                                loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                            else
                                loadBitmap(pressProperties.getImageName(), v, v.getWidth(), v.getHeight());
                        } else
                            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                    }
                }
                else if( buttonMode.equals("00000006"))
                {
                    // Checks the live checked state again: an already checked button keeps its
                    // look on press.
                    if(!button.isChecked())
                    {
                        if (MainApplication.isDemo()) {
                            bitmap = MainApplication.getBitmapFromAsset(pressProperties.getImageName(), v.getWidth(), v.getHeight());
                            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                        } else if (bgType == 1)
                            v.setBackgroundColor(pressProperties.getBgColor());
                        else {
                            if ((bitmap = getBitmapFromMemCache(pressProperties.getImageName())) == null) {
                                loadBitmap(pressProperties.getImageName(), v, v.getWidth(), v.getHeight());
                            } else {
                                v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                            }
                        }
                    }
                }

                // Forces a redraw so the new background appears before the finger lifts.
                v.invalidate();

                break;

            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(true);

                if (ViewerActivity.getInstance().isBgReconnecting() )
                    return true;

                // Matches the DOWN rule for enable type 1, so such a button never shows a press or
                // release change.
                if(button.getButtonProperties().getEnableType() == 1)
                    return true;

                // Declared at switch scope; the CANCEL case reuses this variable.
                int state = 0;

                if( rect != null && ( buttonMode.equals("00000001") || buttonMode.equals("00000008") || buttonMode.equals("00000009") ||  buttonMode.equals("0000000a")
                        ||  buttonMode.equals("0000000b") || buttonMode.equals("0000000c")))
                {
                    // The touch point is shifted into parent coordinates before the test. Example:
                    // view at left 100, top 50, touch at x 30, y 20 gives (130, 70), inside a rect
                    // of (100, 50, 200, 150), so the click fires.
                    if(rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
                    {
                        v.performClick();
                        // Only the demo path clears the background's colour filter after restoring
                        // the release image.
                        if(MainApplication.isDemo()){
                            {
                                bitmap = MainApplication.getBitmapFromAsset(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                                v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                                v.getBackground().clearColorFilter();
                            }
                        }else if(bgType == 1)
                            v.setBackgroundColor(releaseProperties.getBgColor());
                        else if(bgType == 0)
                        {
                            if((bitmap = getBitmapFromMemCache(releaseProperties.getImageName())) == null)
                                loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                            else
                                v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                        }


                        v.invalidate();
                    }
                    else {

                        // A lift outside the recorded bounds restores the release look without
                        // clicking.
                        if(v.getBackground() != null) {
                            if(MainApplication.isDemo()){
                                {
                                    bitmap = MainApplication.getBitmapFromAsset(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                                }
                            }else if (bgType == 1)
                                v.setBackgroundColor(releaseProperties.getBgColor());
                            else if (bgType == 0) {
                                if ((bitmap = getBitmapFromMemCache(releaseProperties.getImageName())) == null)
                                    loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                                else
                                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                            }

                            v.invalidate();
                        }
                    }
                }
                else if( rect != null && buttonMode.equals("00000002") )
                {
                     // Toggle: a lift inside only clicks and keeps the look flipped on DOWN; a
                     // lift outside flips it back, undoing the press.
                     if(rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
                     {
                         Log.e("toggle", "perform");
                         v.performClick();
                     }
                     else {
                         Log.e("toggle", "recover");
                         if(v.getBackground() != null) {
                             if(bgType == 1) {
                                 if (((ColorDrawable) v.getBackground()).getColor() == pressProperties.getBgColor()) {
                                     v.setBackgroundColor(releaseProperties.getBgColor());
                                 } else {
                                     v.setBackgroundColor(pressProperties.getBgColor());
                                 }
                             }
                             else{

                                 // Each logging call decodes and compares an image, which adds two
                                 // file reads before the real test below.
                                 Log.e("Up", "" + matchesBackground(pressProperties.getImageName(), v));
                                 Log.e("Up", "" + matchesBackground(releaseProperties.getImageName(), v));
                                 if(matchesBackground(pressProperties.getImageName(), v)) {
                                     bitmap = MainApplication.decodeSampledBitmapFromFile(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                                     state = 2;
                                     Log.e("Up", "p");
                                 }else if(matchesBackground(releaseProperties.getImageName(), v)){
                                     bitmap = MainApplication.decodeSampledBitmapFromFile(pressProperties.getImageName(), v.getWidth(), v.getHeight());
                                     state = 1;
                                     Log.e("Ur", "r");
                                 }

                                 if(bitmap == null) {
                                     if (state == 2)
                                         loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                                     else
                                         loadBitmap(pressProperties.getImageName(), v, v.getWidth(), v.getHeight());
                                 } else
                                     v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                             }
                         }
                     }

                }else if( rect != null &&  buttonMode.equals("00000006") ) {
                    // A lift inside clicks without changing the look; a lift outside restores the
                    // release look.
                    if(rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        v.performClick();
                    }
                    else {

                        if(v.getBackground() != null) {
                            if(MainApplication.isDemo()){
                                {
                                    bitmap = MainApplication.getBitmapFromAsset(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                                }
                            }else if (bgType == 1)
                                v.setBackgroundColor(releaseProperties.getBgColor());
                            else if (bgType == 0) {
                                if ((bitmap = getBitmapFromMemCache(releaseProperties.getImageName())) == null)
                                    loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                                else
                                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                            }

                            v.invalidate();
                        }
                    }
                }
                else
                {
                    // Reached for other modes, and for any mode while rect is still null, so such
                    // a lift always clicks.
                    v.performClick();
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (ViewerActivity.getInstance().isBgReconnecting() )
                    return true;

                // Cancel flips the look the same way the toggle does, whatever the mode; after a
                // normal press showing the press look, this restores the release look.
                if(rect != null) {
                    if(v.getBackground() != null) {
                        if (bgType == 1) {
                            if (((ColorDrawable) v.getBackground()).getColor() == pressProperties.getBgColor()) {
                                v.setBackgroundColor(releaseProperties.getBgColor());
                            } else {
                                v.setBackgroundColor(pressProperties.getBgColor());
                            }
                        } else {
                            // state shares the switch block's scope with the UP case, but its
                            // initialiser ran only there, so it must be assigned here before use.
                            state = 0;
                            // A non-bitmap background matches neither image, so it falls
                            // through to loadBitmap.
                            if (v.getBackground() instanceof BitmapDrawable) {
                                if (matchesBackground(pressProperties.getImageName(), v)) {
                                    bitmap = MainApplication.decodeSampledBitmapFromFile(releaseProperties.getImageName(), v.getWidth(), v.getHeight());
                                    state = 2;
                                    Log.e("Up", "p");
                                } else if (matchesBackground(releaseProperties.getImageName(), v)) {
                                    bitmap = MainApplication.decodeSampledBitmapFromFile(pressProperties.getImageName(), v.getWidth(), v.getHeight());
                                    state = 1;
                                    Log.e("Ur", "r");
                                }
                            }

                            if (bitmap == null) {
                                if (state == 2)
                                    loadBitmap(releaseProperties.getImageName(), v, v.getWidth(), v.getHeight());
                                else
                                    loadBitmap(pressProperties.getImageName(), v, v.getWidth(), v.getHeight());
                            } else
                                v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                        }
                    }
                    v.invalidate();
                }
                break;

            default:
                break;

        }

        // Alpha is taken as a fraction and scaled to 0–255 with truncation; for example, 0.5 gives
        // 127 (127.5 cut down).
        if(v.getBackground() != null && button != null) {
            double alpha = button.getButtonProperties().getAlphaValue();
            v.getBackground().setAlpha((int)(alpha*255D));
        }
        return true;

    }
}

/*
 * Builds and updates an on-screen static text object from parsed layout data. parseXmlData fills
 * staticProperties (always) and dialInfo (when a DIAL node exists), and createObject needs
 * staticProperties to be set, because it reads it with no null check. createObject builds a
 * TextView and, when a border is wanted, a CustomRectangle frame, wraps them in a RelativeLayout,
 * scales every position and size by the app scale ratio, then applies gravity, font and
 * background. changeUIByCommand turns a command into display text, decodes it, caches it in
 * mapCond and posts updateContent to the UI thread. destroyObject drops the view references and
 * recycles bitmaps.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.CustomRectangle;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.CmdConvertVisitorWrapper;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Node;

/**
 * The Class UIStatic.
 *
 */
public class UIStatic extends UIObject {
    
    /** The static properties. */
    private StaticProperties staticProperties;
    
    /** The dial info. */
    private DialInfo dialInfo;
    
    /** The string transformer. */
    StringTransformer st;
    
    /** Cache of command results, keyed by command. */
    Map<String, String> mapCond;
    
    /** The handler. */
    private Handler handler = null;
    
    /** The runnable. */
    private Runnable runnable = null;
    
    /** The scroll view bound width and height. */
    private int scrollViewBoundWidth, scrollViewBoundHeight;
    
    
    /**
     * Instantiates a new uI static.
     */
    public UIStatic() {
        // Used only by changeUIByCommand to decode hex payloads tagged "1a" or "1b".
        st = new StringTransformer();
        // Keyed by the full command string, with decoded text as the value; changeUIByCommand
        // keeps it to at most 11 entries.
        mapCond = new HashMap<>();
        // Bounds are in unscaled layout units; createObject multiplies them by the scale ratio and
        // uses them as the frame's layout size in its first branch.
        scrollViewBoundWidth = 0;
        scrollViewBoundHeight = 0;

    }
    /**
     * Gets the scroll view bound width.
     */
    public int getScrollViewBoundWidth() {
        return scrollViewBoundWidth;
    }

    /**
     * Sets the scroll view bound width.
     */
    public void setScrollViewBoundWidth(int val) {
        scrollViewBoundWidth = val;
    }

    /**
     * Gets the scroll view bound height.
     */
    public int getScrollViewBoundHeight() {
        return scrollViewBoundHeight;
    }

    /**
     * Sets the scroll view bound height.
     */
    public void setScrollViewBoundHeight(int val) {
        scrollViewBoundHeight = val;
    }

    /** The text view. */
    TextView text_view = null;

    /** The frame. */
    View frame = null;

    /**
     * Gets the text view.
     *
     * @return the text view
     */
    public TextView getTextView() {

        return text_view;
    }
    
    /**
     * Sets the text view.
     *
     * @param tv
     *            the new text view
     */
    public void setTextView(TextView tv) {

        this.text_view = tv;
    }    
    /**
     * Gets the dial info.
     *
     * @return the dial info
     */
    public DialInfo getDialInfo() {
        return dialInfo;
    }

    /**
     * Sets the dial info.
     *
     * @param dialInfo
     *            the new dial info
     */
    public void setDialInfo(DialInfo dialInfo) {
        this.dialInfo = dialInfo;
    }

    /**
     * Gets the static properties.
     *
     * @return the static properties
     */
    public StaticProperties getStaticProperties() {
        return staticProperties;
    }

    /**
     * Sets the static properties.
     *
     * @param staticProperties
     *            the new static properties
     */
    public void setStaticProperties(StaticProperties staticProperties) {
        this.staticProperties = staticProperties;
    }

    /**
     * Needs staticProperties set beforehand. The result is a RelativeLayout set as the object
     * view, holding the text view on top of an optional frame, with both placed by margins derived
     * from getX/getY.
     */
    @Override
    public void createObject() {
        text_view = new TextView(MainApplication.getContext());
        text_view.setOnTouchListener(new View.OnTouchListener() {
                // Consume all touches on the text
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The action value is discarded; returning true alone is what keeps touches
                    // from reaching views underneath.
                    event.getAction();
                    return true;
                }
            });
        
        // Registering the text view lets updateContent and destroyObject reach it through
        // objViewList.
        objViewList.add(text_view);
        
        // Design units become pixels by multiplying and truncating; for example a width of 201 at
        // ratio 1.5 gives 301.5, cast to 301.
        double dRatio = MainApplication.getScaleRatio();
        int iWidth_SR =(int) (getWidth() * dRatio);
        int iHeight_SR = (int) (getHeight() * dRatio);

        RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(iWidth_SR, iHeight_SR);

        // The global offset is only added in the else branch below.
        Point point = MainApplication.getOffsetXY();
        int iScrollBoundWidth = (int) (getScrollViewBoundWidth()* dRatio);
        int iScrollBoundHeight = (int) (getScrollViewBoundHeight()* dRatio);

        // Objects whose parent id starts with "f6" or "ef", or whose own id starts with "f9", are
        // placed without the global offset; all others are shifted by it.
        if(getParentId().startsWith("f6") || getObjId().startsWith("f9") || getParentId().startsWith("ef")){
            textParam.leftMargin= (int)(getX() * dRatio ) ;
            textParam.topMargin= (int)(getY() * dRatio );

            // The frame rectangle is inset by half the border on each side. The cast happens
            // before the division, so integer division applies: x=10, width=100, border=5 gives
            // left 12 and right 108.
            int iLeft = (getX() + (int)getStaticProperties().getBorder()/2) ;
            int iTop = (getY() + (int)getStaticProperties().getBorder()/2) ;
            int iRight =  ((getX()+getWidth())-(int)getStaticProperties().getBorder()/2) ;
            int iBottom = ((getY()+getHeight())-(int)getStaticProperties().getBorder()/2) ;

            Point frameTopLeft = new Point((int)(iLeft* dRatio) , (int)(iTop* dRatio)) ;
            Point frameBottomRight = new Point((int)(iRight* dRatio) , (int)(iBottom* dRatio)) ;
            // Border width stays a float so thin scaled borders are not truncated to zero; the
            // corner radius is truncated to an int.
            float fBorder = (float)(getStaticProperties().getBorder()*dRatio) ;
            int iRounded = (int) (getStaticProperties().getArcOffset()*dRatio) ;

            //Use a RelativeLayout to show a rectangle and text simultaneously
            RelativeLayout relativeParent = new RelativeLayout(MainApplication.getContext());
            // The wrapper itself has zero margins and wraps its content; the children's margins
            // and corner points do the positioning.
            RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pLayoutParams.leftMargin = 0 ;
            pLayoutParams.topMargin = 0 ;
            relativeParent.setLayoutParams(pLayoutParams);

            // No frame view is created when the border colour is not drawn, so only the text view
            // goes into the wrapper.
            if(getStaticProperties().isDrawBorderColor()) {
                frame = new CustomRectangle(MainApplication.getContext(), null,getStaticProperties().getBgColor(), frameTopLeft, frameBottomRight,
                        fBorder, iRounded, getStaticProperties().getBorderColor(), getStaticProperties().getBorderType(),
                        (float) (getStaticProperties().getDotLineLength() * dRatio),
                        (float) (getStaticProperties().getDotSpaceLength() * dRatio),
                        getStaticProperties().isDrawBkColor(),
                        getStaticProperties().isDrawBorderColor(), 1);
                // Here the frame's layout box is the scaled scroll bound, while the rectangle it
                // draws comes from frameTopLeft and frameBottomRight.
                RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(iScrollBoundWidth, iScrollBoundHeight);
                frame.setLayoutParams(frameLayoutParams);

                relativeParent.addView(frame);
            }
            relativeParent.addView(text_view);
            // Keeps the text drawn above the frame.
            text_view.bringToFront();
            setObjView(relativeParent);

        }else{
            // The same offset is added to the text margins and to both frame corners so text and
            // border move together.
            textParam.leftMargin= (int)(getX() * dRatio )+ point.x;
            textParam.topMargin = (int)(getY() * dRatio ) + point.y;

            int iLeft = (getX() + (int)getStaticProperties().getBorder()/2) ;
            int iTop = (getY() + (int)getStaticProperties().getBorder()/2) ;
            int iRight =  ((getX()+getWidth())-(int)getStaticProperties().getBorder()/2) ;
            int iBottom = ((getY()+getHeight())-(int)getStaticProperties().getBorder()/2) ;

            Point frameTopLeft = new Point((int)(iLeft* dRatio) + point.x, (int)(iTop* dRatio) + point.y) ;
            Point frameBottomRight = new Point((int)(iRight* dRatio) + point.x, (int)(iBottom* dRatio) + point.y) ;

            float fBorder = (float)(getStaticProperties().getBorder()*dRatio) ;

            int iRounded = (int) (getStaticProperties().getArcOffset()*dRatio) ;

            //Use a RelativeLayout to show a rectangle and text simultaneously
            RelativeLayout relativeParent = new RelativeLayout(MainApplication.getContext());
            RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pLayoutParams.leftMargin = 0 ;
            pLayoutParams.topMargin = 0 ;
            relativeParent.setLayoutParams(pLayoutParams);

            if(getStaticProperties().isDrawBorderColor()) {
                frame = new CustomRectangle(MainApplication.getContext(),null, getStaticProperties().getBgColor(), frameTopLeft, frameBottomRight,
                        fBorder, iRounded, getStaticProperties().getBorderColor(), getStaticProperties().getBorderType(),
                        (float) (getStaticProperties().getDotLineLength() * dRatio),
                        (float) (getStaticProperties().getDotSpaceLength() * dRatio),
                        getStaticProperties().isDrawBkColor(),
                        getStaticProperties().isDrawBorderColor(), 1);
                // In this branch the frame reuses the wrapper's WRAP_CONTENT params instead of the
                // scroll-bound size.
                frame.setLayoutParams(pLayoutParams);
                relativeParent.addView(frame);

            }

            relativeParent.addView(text_view);
            setObjView(relativeParent);
        }

        // Zero padding makes the text area match the scaled rectangle exactly, so gravity aligns
        // against its edges.
        text_view.setPadding(0, 0, 0, 0);

        /*
         * hAlignment: 1 = left, 2 = right, 3 = center, 4 = left, others = no flag
         * textview hAlignment: 8388611=start 1=center 8388613=end
         */
        int gravityFlag = 0;
        switch (getStaticProperties().gethAlignment()) {
            case 1:
                gravityFlag = 8388611;
                break;
            case 2:
                gravityFlag = 8388613;
                break;
            case 3:
                gravityFlag = 1;
                break;
            case 4:
                gravityFlag = 8388611;
                break;
            default:
                break;
        }

        // The vertical code is ORed into the horizontal bits: 17 and 20 give TOP, 19 gives
        // CENTER_VERTICAL and 18 gives BOTTOM. For example hAlignment 3 with vAlignment 19 gives 1
        // | 16 = 17, which is Gravity.CENTER. Other codes add no vertical bit.
        switch (getStaticProperties().getvAlignment()) {
            case 17:
                gravityFlag |= Gravity.TOP;
                break;
            case 19:
                gravityFlag |= Gravity.CENTER_VERTICAL;
                break;
            case 18:
                gravityFlag |= Gravity.BOTTOM;
                break;
            case 20:
                gravityFlag |= Gravity.TOP;
                break;
            default:
                break;
        }

        // Also sets the displayed text from getWindowsName, so the initial text comes from parsed
        // data, not from a command.
        assignFontProperties();

        String fileName = getStaticProperties().getBackground();
        Bitmap bitmap;
        // Demo mode always loads the background from assets, scaled to the view size, and ignores
        // bgType.
        if(MainApplication.isDemo()) {
            bitmap = MainApplication.getBitmapFromAsset(fileName, iWidth_SR, iHeight_SR);
            BitmapDrawable bdrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
            text_view.setBackground(bdrawable);
        }
        else {
            // bgType "1" means a solid colour. Any other non-null value uses the memory-cached
            // bitmap, or hands the file name, target view and scaled size to loadBitmap on a cache
            // miss. A null bgType sets no background.
            if(getStaticProperties().getBgType() != null) {
                if(getStaticProperties().getBgType().equalsIgnoreCase(String.valueOf(1))){
                    text_view.setBackgroundColor(getStaticProperties().getBgColor());
                }
                else {
                    bitmap = getBitmapFromMemCache(fileName);

                    if (bitmap == null) {
                        loadBitmap(fileName, text_view, iWidth_SR, iHeight_SR);
                    } else {
                        BitmapDrawable bdrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
                        text_view.setBackground(bdrawable);
                    }
                }
            }
        }
        // Alpha 0 makes whatever background the text view holds at this point fully transparent,
        // so the visible fill comes from the frame when one exists.
        if(text_view.getBackground() != null){
            text_view.getBackground().setAlpha(0);
        }

        // Gravity and layout params are applied last, after the text and font are in place.
        text_view.setGravity(gravityFlag);
        text_view.setLayoutParams(textParam);

    }

    /**
     * Assign font properties.
     */
    private void assignFontProperties(){
        // Builds one Typeface from the bold, italic and font-name flags, then sets the text,
        // colour and scaled size on text_view, which createObject must already have created.
        FontAttribute fontAttribute = getStaticProperties().getFontAttribute();
        int styleFlag = 0;
        int iStyle = Typeface.NORMAL ;

        // Bold and italic together give BOLD | ITALIC (value 3); the second check reads the same
        // FontAttribute object again through getStaticProperties.
        if( fontAttribute.isBold() &&  getStaticProperties().getFontAttribute().isItalic()){
            styleFlag = (Typeface.BOLD | Typeface.ITALIC) ;

        }
        else if( fontAttribute.isBold() ) {
            styleFlag = Typeface.BOLD ;
        }
        else if( fontAttribute.isItalic() ) {
            styleFlag = Typeface.ITALIC ;
        }
        else {
            styleFlag = iStyle;
        }
        Typeface customTypeface = null ;
        // Only the exact names "Droid Sans" and "Droid Serif" pick a family; any other name falls
        // back to the default typeface. getOsDepend must not be null here.
        if( fontAttribute.getOsDepend().equals( "Droid Sans" ) ) {

            customTypeface = Typeface.create(Typeface.SANS_SERIF, styleFlag);
        }
        else if(fontAttribute.getOsDepend().equals( "Droid Serif" ) ) {
            customTypeface = Typeface.create(Typeface.SERIF, styleFlag);
        }
        else {
            customTypeface = Typeface.create(Typeface.DEFAULT, styleFlag);
        }
        text_view.setTypeface(customTypeface);

        // The underline span covers the whole string, from 0 to its length.
        if(fontAttribute.isUnderline()){
            SpannableString content = new SpannableString(getWindowsName());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            text_view.setText(content);
        }
        else{
            text_view.setText(getWindowsName());
        }

        text_view.setTextColor(fontAttribute.getColor());

        DisplayMetrics dm =MainApplication.getContext().getResources().getDisplayMetrics() ;

        float fDensity =  dm.density ;
        // Size is font size / density × scale ratio × 0.85, plus 0.5, kept as a float in dip. For
        // example size 24, density 2, ratio 1.5 gives 12 × 1.5 × 0.85 + 0.5 = 15.8 dip.
        float fSize = (float)(fontAttribute.getSize()/fDensity*(float)MainApplication.getScaleRatio()*0.85 + 0.5);
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fSize );
    }

    @Override
    public String toString() {
        return "UIStatic{" +
                "staticProperties=" + staticProperties +
                '}';
    }

    @Override
    public void destroyObject(boolean isVarDestroy) {
        // Removes any pending callback before the views are released.
        if (handler != null && runnable != null)
            handler.removeCallbacks(runnable);

        // After clearing, updateContent's loop over objViewList has nothing left to update.
        objViewList.clear();


        // View references are dropped only when an object view exists; after this, text_view is
        // null, and updateContent checks for that.
        if (getObjView() != null) {

            setObjView(null);
            text_view = null;
            frame = null;
        }
        // The flag is passed through unchanged to the base class's bitmap recycling.
        super.recycleBitmap(isVarDestroy);
    }


    @Override
    public void updateContent(ProtocolInfo protocolData) {
        // String.replace removes every "msg=" occurrence, not only a leading one.
        String protocolData_revise = protocolData.getDataContent().replace("msg=","");
        // Storing the text as the windows name lets changeUIByCommand skip later commands that
        // would produce the same text.
        setWindowsName(protocolData_revise);
        if(text_view != null) {
            text_view.setText(protocolData_revise);
        }
        // Updates any other TextViews registered in objViewList, skipping nulls and the main text
        // view, which was already set above.
        for(View v: objViewList) {
            if (v == null)
                continue;

            if (v instanceof TextView && text_view != v) {

                ((TextView) v).setText(protocolData_revise);

            }
        }
    }
    /**
     * My replace.
     *
     * @param input
     *            the input
     * @param search
     *            the search
     * @param replace
     *            the replace
     * @return the string
     */

    public String myReplace(String input, String search, String replace) {
        // Example: input "a-b-c", search "-", replace "+" matches at i=1 (output "a+", k=2) and at
        // i=3 (output "a+b+", k=4), and the tail gives "a+b+c". With input "aaa" and search "aa",
        // the match at i=1 is skipped because 1 < k=2.
        String strOutput = "";

        int k = 0;
        int iFound = 0;

        // Replaces every non-overlapping occurrence of search, left to right; a match starting
        // before k is skipped. Returns "" for empty input and cuts input at k when search is empty.
        for (int i = 0; i < input.length(); i++) {
            if (i + search.length() <= input.length()) {
                if (i >= k && search.equals(input.substring(i, i + search.length()))) {

                    if (iFound == 0) {
                        strOutput += input.substring(0, i) + replace;
                        k = i + search.length();
                        iFound = iFound + 1;
                    } else {
                        strOutput += input.substring(k, i) + replace;
                        k = i + search.length();
                    }
                }
            }
        }

        // Appends the unmatched tail; when nothing matched, k is 0 and the whole input is
        // returned.
        if (k < input.length()) {
            strOutput += input.substring(k, input.length());
        }

        return strOutput;
    }

    @Override
    public void changeUIByCommand(String strCommand, int varId) {
        // An object with no condition ignores all commands.
        if (getStaticProperties().getCondition() == null
                || getStaticProperties().getCondition().length() == 0)
            return;

        // When the first ';' is past index 2, the text between index 2 and that ';' is treated as
        // a varId. For "ab12;x" the condition must contain "varId":"12", or the command is
        // ignored. Commands with no ';' skip this filter.
        if(strCommand.indexOf(";")>2) {
            int startVarid = 2; //skip cmd
            int endVarid = strCommand.indexOf(";");

            String strCompare = "\"varId\":\"" + strCommand.substring(startVarid, endVarid) + "\"";
            if(!getStaticProperties().getCondition().contains(strCompare))
                return;
        }

        // A cache hit skips both the conversion and the decoding below.
        String strCached = mapCond.get(strCommand);
        String strResult = strCached;
        if (strResult == null) {
            // A null result from the converter means the command leaves the text unchanged.
            strResult = CmdConvertVisitorWrapper.getInstance().newStatic(strCommand, this.getObjId(), this.getGroupId(), this.getParentId(), this.getStaticProperties().getCondition(), varId);
        }
        if (strResult != null) {

            String szSearch = strResult;

            // Cached results are already decoded
            if (strCached == null) {
                int iLength = strResult.length();
                boolean foundToken = false;

                String szTagString = "";
                // The first two characters select the decoder, but only when the result is longer
                // than 2 characters.
                if (iLength > 2) {

                    if (strResult.substring(0, 2).compareTo("1a") == 0) {
                        szTagString = "1a";
                    } else if (strResult.substring(0, 2).compareTo("1b") == 0) {
                        szTagString = "1b";
                    }

                }

                // StringTokenizer treats each of the characters m, s, g and = as a separate
                // delimiter, not the string "msg=". Tokens are read in pairs and the second of the
                // last pair is kept, so "1amsg=4142" gives tokens "1a" and "4142" and keeps
                // "4142". An unpaired last token leaves "". Hex digits contain none of these
                // characters.
                StringTokenizer tokenizer = new StringTokenizer(strResult, "msg=");

                while (tokenizer.hasMoreTokens()) {
                    szSearch = tokenizer.nextToken();
                    if( tokenizer.hasMoreTokens() )
                        szSearch = tokenizer.nextToken();
                    else
                        szSearch = "";
                    foundToken = true;
                }

                if (!foundToken)
                    szSearch = "";

                if (szTagString.compareTo("1a") == 0){
                    szSearch=st.hexToString(szSearch);
                }
                else if (szTagString.compareTo("1b") == 0) {
                    szSearch=st.hexToStringUnicode(szSearch);
                }

                // store in a map, dropping one entry if the map is too big
                if (mapCond.size() > 10) {
                    Iterator it = mapCond.entrySet().iterator();
                    String lastKey = "";
                    if (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        lastKey = (String) pair.getKey();
                    }
                    mapCond.remove(lastKey);
                    mapCond.put(strCommand, szSearch);
                } else
                    mapCond.put(strCommand, szSearch);
            }

            // Skips posting a UI update when the decoded text equals the current text.
            if(getWindowsName().compareTo(szSearch) == 0) {
                return;
            }

            // updateContent takes a ProtocolInfo, so the decoded text is wrapped in one; it is
            // final so the runnable can capture it.
            final ProtocolInfo tmpInfo = new ProtocolInfo();
            tmpInfo.setDataContent(szSearch);

            // The view change is posted to the UI thread, so this method itself touches no views.
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateContent(tmpInfo);
                }
            });
        }
    }



    /**
     * Parses the xml data.
     *
     * @param atrNode
     *            the atr node
     * @param strNodeType
     *            the str node type
     */
    @Override
    public void parseXmlData(Node atrNode, String strNodeType) {
        // The base class parses common attributes first. staticProperties is always replaced, and
        // keeps defaults when there is no PROPERTIES node; dialInfo is replaced only when a DIAL
        // node exists and otherwise keeps its earlier value.
        super.parseXmlData(atrNode, strNodeType);
        this.staticProperties = new StaticProperties();

        if (atrNode.selectSingleNode("PROPERTIES") != null)
            this.staticProperties.parseXmlData(
                    atrNode.selectSingleNode("PROPERTIES"), strNodeType);

        if (atrNode.selectSingleNode("DIAL") != null) {
            this.dialInfo = new DialInfo();
            this.dialInfo
                    .parseXmlData(atrNode.selectSingleNode("DIAL"), strNodeType);
        }
    }

}

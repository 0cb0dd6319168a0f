/*
 * Shows a QR code rendered with ZXing from the configured text, or a default background image when
 * the text is empty. Placement depends on the parent id prefix. updateContent re-renders from new
 * text and copies the bitmap to every other ImageView in objViewList. changeUIByCommand evaluates
 * a command against the configured condition through CmdConvertVisitorWrapper, converts the
 * message according to its 1a/1b header, caches results in mapCond, and posts updateContent to the
 * UI thread when the text changed. parseXmlData must run before createObject to supply
 * qrCodeProperties.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.CmdConvertVisitorWrapper;
import com.obterel.vk6000.Utils.StringTransformer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dom4j.Node;

public class UIQRCode extends UIObject {
    private QRCodeProperties qrCodeProperties;
    /**
     * Null until createObject runs; updateContent stores new text but returns before drawing while
     * it is null.
     */
    ImageView imageView = null;
    /**
     * Maps a raw command to its converted message, so a repeated command skips the converter and
     * the hex conversion. It holds at most 11 entries.
     */
    Map<String, String> mapCond = new HashMap<>();
    StringTransformer st = new StringTransformer();

    public QRCodeProperties getQRCodeProperties() {
        return qrCodeProperties;
    }

    public void setQRCodeProperties(QRCodeProperties qrCodeProperties) {
        this.qrCodeProperties = qrCodeProperties;
    }

    /*****************************************************************************
     * Function: createObject
     * Description: 描述創建該QRCode物件所需要的參數與事件（繼承自UIObject）。
     ******************************************************************************/
    @Override
    public void createObject() {
        imageView = new ImageView(MainApplication.getContext());
        // Returning true consumes every touch, so presses on the code do not reach views beneath
        // it.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setObjView(imageView);
        double scaleRatio = MainApplication.getScaleRatio();
        int layoutParam_Width =  (int) (getWidth() * scaleRatio);
        // Both sides are scaled, but the QR bitmap is rendered as a square of layoutParam_Width
        // pixels.
        int layoutParam_Height =  (int) (getHeight() * scaleRatio);	// 資料：圖片大小 * 放大/縮小比例

        assignProperties(scaleRatio, layoutParam_Width, layoutParam_Height);

        // do not scale size in here，開始讀取預設圖
        String defaultImage = getQRCodeProperties().getBackground();

        // Non-empty text is rendered directly. Any exception is swallowed and leaves the view
        // without an image.
        if(qrCodeProperties.getQrCodeString().compareTo("") != 0){
            try{
                Bitmap bitmap = generateQRCodeWithSmallWhiteBorder(qrCodeProperties.getQrCodeString(), layoutParam_Width);
                imageView.setImageBitmap(bitmap);
            }catch(Exception e){
                // nothing
            }
        }else{
            // Demo mode sets the asset as the background; otherwise a cached or loaded image is
            // set as the image bitmap.
            if(MainApplication.isDemo()){
                bitmap = MainApplication.getBitmapFromAsset(defaultImage, layoutParam_Width, layoutParam_Height);
                BitmapDrawable drawable = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
                imageView.setBackground(drawable);
            }else{
                bitmap = getBitmapFromMemCache(defaultImage);	//先從快取中查看
                if (bitmap == null) {							//沒有快取，載入圖片
                    loadBitmapOriginal(defaultImage, imageView, layoutParam_Width, layoutParam_Height);
                } else {										//有快取，將已有圖片直接顯示
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Parent ids beginning with "f6" or "ef" get margins from scaled x/y alone; all others also
     * get the global offset. For example, x=50, ratio 2.0 and offset.x=30 give 100 or 130.
     */
    public void assignProperties(double scaleRatio, int layoutParam_Width, int layoutParam_Height){
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutParam_Width, layoutParam_Height);

        Point offsetXY = MainApplication.getOffsetXY();
        int leftMargin		= 0;
        int topMargin		= 0;
        if(getParentId().startsWith("f6")){
            leftMargin  = (int) (getX() * scaleRatio);
            topMargin   = (int) (getY() * scaleRatio);
        }else if(getParentId().startsWith("ef")){
            leftMargin  = (int) (getX() * scaleRatio);
            topMargin   = (int) (getY() * scaleRatio);
        }else{
            leftMargin  = (int) (getX() * scaleRatio) + offsetXY.x;
            topMargin   = (int) (getY() * scaleRatio) + offsetXY.y;
        }


        param.leftMargin = leftMargin;
        param.topMargin = topMargin;


        imageView.setLayoutParams(param);
    }

    @Override
    public void destroyObject(boolean changePage)
    {
        // Bitmaps are recycled before the view's background and drawable are cleared and the view
        // reference is dropped.
        super.recycleBitmap(changePage);

        if(this.getObjView() != null){
            ImageView imageView = (ImageView)this.getObjView();
            imageView.setBackground(null);
            imageView.setImageDrawable(null);
            this.setObjView(null);
        }
    }

    @Override
    public String toString() {
        return "UIImage{" +
                "qrCodeProperties=" + qrCodeProperties +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String pageID) {
        super.parseXmlData(node, pageID);
        // A fresh QRCodeProperties is built on every parse; without a PROPERTIES child it keeps
        // its defaults.
        qrCodeProperties = new QRCodeProperties();
        if(node.selectSingleNode("PROPERTIES") != null)
            qrCodeProperties.parseXmlData(node.selectSingleNode("PROPERTIES"), pageID);
    }

    /**
     * Sets each pixel one by one into an RGB_565 bitmap, using ZXing's default hints.
     */
    private Bitmap generateQRCode(String text, int size) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;
    }

    /**
     * Encodes as UTF-8 with a quiet-zone margin of 1 instead of ZXing's default of 4, so the code
     * fills more of the square.
     */
    private Bitmap generateQRCodeWithSmallWhiteBorder(String text, int size) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1); // 設置邊框寬度

        BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // pixels is row-major, so pixel (x, y) sits at y*size + x, matching the stride passed to
        // setPixels.
        int[] pixels = new int[size * size];
        // The chunked inner loop visits the columns in blocks of 8 but writes the same values as a
        // plain column loop would.
        int maxLines = 8;
        for (int y = 0; y < size; y++) {
            int index = y * size;
            int maxLine = 0;
            // fill the row in chunks of maxLines pixels
            while (maxLine < size) {
                int limit = Math.min(maxLine + maxLines, size);
                while(maxLine < limit){
                    pixels[index + maxLine] = bitMatrix.get(maxLine, y) ? Color.BLACK : Color.WHITE;
                    maxLine++;
                }
            }
        }


        // Rows are split evenly across the thread pool, and the last thread also takes the
        // remainder. With size 300 and 8 cores, each thread gets 37 rows and the last covers rows
        // 259 to 299. If size is smaller than the thread count, every row goes to the last thread.
        // The threads write disjoint rows of the shared array.
        int numOfThreads = Runtime.getRuntime().availableProcessors();
        ExecutorService deamons = Executors.newFixedThreadPool(numOfThreads);
        int oneThreadHandlRows = size/numOfThreads;
        for (int i = 0; i < numOfThreads; i++) {
            final int start = i * oneThreadHandlRows;
            final int end = i == numOfThreads - 1 ? size : (i + 1) * oneThreadHandlRows;
            deamons.execute(() -> {
                for (int y = start; y < end; y++) {
                    int index = y * size;
                    int maxLine = 0;
                    int limit = 0;
                    while (maxLine < size) {
                        limit = Math.min(maxLine + maxLines, size);
                        while(maxLine < limit){
                            pixels[index + maxLine] = bitMatrix.get(maxLine, y) ? Color.BLACK : Color.WHITE;
                            maxLine++;
                        }
                    }
                }
            });
        }
        // shutdown lets the queued tasks finish, and awaitTermination blocks until they all
        // complete, so setPixels sees the finished array. An interrupt is only printed, and the
        // method carries on.
        deamons.shutdown();
        try {
            deamons.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bitmap.setPixels(pixels, 0,  size, 0, 0, size, size);

        return bitmap;
    }

    /*****************************************************************************
     * Function: updateContent
     * Description: 更新QRCODE 的 文字
     * Parameter:
     * 		1.protocolInfo : carries the new QR code text.
     ******************************************************************************/
    @Override
    public void updateContent(final ProtocolInfo protocolInfo){
        // The "msg=" prefix is removed, and the resulting text is both encoded and stored as the
        // QR string.
        String decryptMsg = protocolInfo.getDataContent().replace("msg=", "");
        double scaleRatio = MainApplication.getScaleRatio();
        int layoutParam_Width =  (int) (getWidth() * scaleRatio);
        int layoutParam_Height =  (int) (getHeight() * scaleRatio);	// 資料：圖片大小 * 放大/縮小比例

        // The text is stored before the imageView check, so it is kept even when no view exists
        // yet. The replace call above removes every "msg=" in the content, not only a leading one.
        this.qrCodeProperties.setQrCodeString(decryptMsg);
        Bitmap newBitmap = null;

        if(imageView == null){
            return;
        }

        assignProperties(scaleRatio, layoutParam_Width, layoutParam_Height);

        try{
            // Empty text restores the default background image on the main view and then on the
            // other ImageViews.
            if(decryptMsg.compareTo("") == 0){
                // do not scale size in here, 開始讀取預設圖
                String defaultImage = getQRCodeProperties().getBackground();
                bitmap = getBitmapFromMemCache(defaultImage);	//先從快取中查看
                if (bitmap == null) {							//沒有快取，載入圖片
                    loadBitmapOriginal(defaultImage, imageView, layoutParam_Width, layoutParam_Height);
                } else {										//有快取，將已有圖片直接顯示
                    imageView.setImageBitmap(bitmap);
                }

                // The main view and null entries are skipped. On a cache miss, each remaining
                // ImageView starts its own loadBitmapOriginal.
                for(View view : objViewList){
                    if(view != null){
                        if(view instanceof ImageView) {
                            if(imageView != view){
                                if (bitmap == null) {						//沒有快取，載入圖片
                                    loadBitmapOriginal(defaultImage, view, layoutParam_Width, layoutParam_Height);
                                } else {									//有快取，將已有圖片直接顯示
                                    ((ImageView) view).setImageBitmap(bitmap);
                                }

                            }
                        }
                    }
                }
                return;
            }
            else{
                newBitmap =  generateQRCodeWithSmallWhiteBorder(decryptMsg, layoutParam_Width);
            }
        }catch(Exception e){
            // Any failure, including a ZXing WriterException, abandons the update and leaves the
            // old images showing.
            return;
        }

        if(imageView != null){
            if(newBitmap != null){
                imageView.setImageBitmap(newBitmap);
            }
        }

        // The same Bitmap instance is set on every other ImageView in objViewList, so they all
        // share one bitmap.
        for(View view : objViewList){
            if(view != null){
                if(view instanceof ImageView) {
                    if(imageView != view){
                        if(newBitmap != null){
                            ((ImageView) view).setImageBitmap(newBitmap);
                        }
                    }
                }
            }
        }
    } // End of updateContent

    @Override
    public void changeUIByCommand(String cmd, int value){
        // A null or empty condition means this object reacts to no command.
        if(getQRCodeProperties().getCondition() == null)
            return;
        if(getQRCodeProperties().getCondition().length() == 0)
            return;

        // When a ';' sits beyond index 2, the characters from index 2 up to it are taken as a
        // variable id. For example, "ab42;..." gives "42", and the command is dropped unless the
        // condition contains "varId":"42".
        if(cmd.indexOf(";") > 2){
            String varId = cmd.substring(2, cmd.indexOf(";"));
            String patternSearch = "\"varId\":\"" + varId + "\"";
            if(!getQRCodeProperties().getCondition().contains(patternSearch))
                return;
        }
        // A cache miss asks CmdConvertVisitorWrapper for a result; a null result from it means
        // nothing changes.
        String result = mapCond.get(cmd);
        if(result == null){
            result = CmdConvertVisitorWrapper.getInstance().newStatic(cmd, getObjId(),  getGroupId(), getParentId(), getQRCodeProperties().getCondition(), value);
        }


        if(result != null){
            String msgString = result;
            // Only freshly computed results are parsed here, because cached values are already
            // final message strings.
            if(mapCond.get(cmd) == null){
                int headType = -1;
                boolean hasMsg = false;
                // A result longer than two characters that starts with "1a" is converted with
                // hexToString, and one that starts with "1b" with hexToStringUnicode. Any other
                // start leaves the text after "msg=" unchanged.
                if(result.length() > 2){
                    if(result.substring(0, 2).compareTo("1a") == 0)
                        headType = 0;
                    else if(result.substring(0, 2).compareTo("1b") == 0)
                        headType = 1;
                }

                // The text after the first whole "msg=" marker becomes msgString.
                int msgIdx = result.indexOf("msg=");
                // Without a "msg=" marker the message becomes empty, and updateContent then falls
                // back to the default image.
                if(msgIdx >= 0) {
                    msgString = result.substring(msgIdx + 4);
                    hasMsg = true;
                }

                if(!hasMsg)
                    msgString = "";

                if(headType == 0){
                    msgString = st.hexToString(msgString);
                }else if(headType == 1){
                    msgString = st.hexToStringUnicode(msgString);
                }

                // Eviction starts only once 11 entries exist, so the map never grows past 11. The
                // entry removed is whichever the HashMap iterator yields first, not the oldest
                // one.
                if(mapCond.size() > 10){
                    String rmvKey = "";
                    Iterator<Map.Entry<String, String>> iterator = mapCond.entrySet().iterator();
                    if(iterator.hasNext()) {
                        Map.Entry<String, String> firstEntry = iterator.next();
                        rmvKey = firstEntry.getKey();
                    }
                    mapCond.remove(rmvKey);
                    mapCond.put(cmd, msgString);
                }else{
                    mapCond.put(cmd, msgString);
                }
            }

            // Text equal to the current QR string skips re-rendering.
            if(getQRCodeProperties().getQrCodeString().compareTo(msgString) == 0){
                return;
            }

            // updateContent strips "msg=" again, but msgString here already excludes the marker
            // prefix.
            final ProtocolInfo tmpProtocolInfo = new ProtocolInfo();

            tmpProtocolInfo.setDataContent(msgString);

            // runOnUiThread runs the update at once when already on the UI thread, and otherwise
            // queues it there, because it changes views.
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //中间执行UI，将更新图片消息设置到UI界面上
                    updateContent(tmpProtocolInfo);
                }
            });
        }
    }
}

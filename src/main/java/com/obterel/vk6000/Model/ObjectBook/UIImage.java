/*
 * Shows a static image as an ImageView whose background is the bitmap named in its properties,
 * scaled to the object's size and position. parseXmlData fills ImageProperties from the PROPERTIES
 * child. createObject later reads that object for the image path and alpha, and destroyObject
 * releases the bitmap and detaches the drawables.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;

import org.dom4j.Node;

public class UIImage extends UIObject {

    private ImageProperties imageProperties;
    public ImageProperties getImageProperties() {
        return imageProperties;
    }

    public void setImageProperties(ImageProperties imageProperties) {
        this.imageProperties = imageProperties;
    }

    @Override
    public void createObject() {
        ImageView imgView = new ImageView(MainApplication.getContext());

        // The listener consumes every touch without acting on it, so touches on the image do not
        // reach views beneath it.
        imgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Do nothing
                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return true;
            }
        });

        setObjView(imgView);

        double scaleRatio = MainApplication.getScaleRatio();

        int scaledWidth = (int) (getWidth() * scaleRatio);
        int scaledHeight = (int) (getHeight() * scaleRatio);

        RelativeLayout.LayoutParams prams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);

        Point offsetPoint = MainApplication.getOffsetXY();

        // Under parents whose id starts with "f6" or "ef", margins omit the screen offset. For
        // example, x 100 at ratio 1.5 gives margin 150 there, and 150 plus offset x elsewhere.
        if (getParentId().startsWith("f6"))
        {
            prams.leftMargin = (int)(getX() * scaleRatio);
            prams.topMargin = (int)(getY() * scaleRatio);
        }
        else if (getParentId().startsWith("ef"))
        {
            prams.leftMargin = (int)(getX() * scaleRatio);
            prams.topMargin = (int)(getY() * scaleRatio);
        }
        else {
            prams.leftMargin = (int)(getX() * scaleRatio) + offsetPoint.x;
            prams.topMargin = (int)(getY() * scaleRatio) + offsetPoint.y;
        }


        imgView.setLayoutParams(prams);
        String resPath = getImageProperties().getBackground();
        // Demo mode decodes from app assets at the target size. Otherwise a cached bitmap is used,
        // or loadBitmap is asked to load one into imgView.
        if (MainApplication.isDemo()) {
			Bitmap fitBitmap = MainApplication.getBitmapFromAsset(resPath, scaledWidth, scaledHeight);
			imgView.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), fitBitmap));
		}
		else {
			Bitmap fitBitmap = getBitmapFromMemCache(resPath);

			if (fitBitmap == null) {
				loadBitmap(resPath, imgView, scaledWidth, scaledHeight);
			}
			else {
				imgView.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), fitBitmap));
			}
	    }

        // The alpha value is a fraction mapped to 0-255, e.g. 0.5 gives 127.
        imgView.getBackground().setAlpha((int)(getImageProperties().getAlphaValue() * 255));
    }

    @Override
    public void destroyObject(boolean bFromActiveDestroy) {

        // Bitmap recycling runs first, then the view's drawables are cleared so the view no longer
        // references them.
        super.recycleBitmap(bFromActiveDestroy);

        if (getObjView() != null) {
            ImageView imgView = (ImageView)getObjView();
            imgView.setBackground(null);
            imgView.setImageDrawable(null);
            setObjView(null);
        }
    }

    @Override
    public String toString() {
        return "UIImage{" +
                "imageProperties=" + imageProperties +
                "}";
    }

    @Override
    public void parseXmlData(Node xmlNode, String returnString) {
        super.parseXmlData(xmlNode, returnString);
        // A new ImageProperties is made even without a PROPERTIES child, so later reads always
        // find an object.
        imageProperties = new ImageProperties();
        if (xmlNode.selectSingleNode("PROPERTIES") != null) {
            Node propertiesNode = xmlNode.selectSingleNode("PROPERTIES");
            imageProperties.parseXmlData(propertiesNode, returnString);
        }
    }
}

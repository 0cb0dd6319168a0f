package com.obterel.vk6000.Model.VEPreview;

import android.graphics.Bitmap;

/**
 * One preview image of a TX device, with the list it came from and the name of its VE box.
 */
public class VEUpdateImageModel {
    private Bitmap mUpdateImage;
    private VEDeviceListDataModel mDeviceList;
    private VEDeviceDataModel mDevice;
    private String mUpdateFromDev;

    /**
     * Stores the given references, not copies, so the bitmap and models stay shared with the
     * caller.
     */
    public VEUpdateImageModel(Bitmap updateImage, VEDeviceListDataModel deviceList, VEDeviceDataModel device, String updateFromDev) {
        this.mUpdateImage = updateImage;
        this.mDeviceList = deviceList;
        this.mDevice = device;
        this.mUpdateFromDev = updateFromDev;
    }

    public Bitmap getmUpdateImage() {
        return mUpdateImage;
    }

    public VEDeviceListDataModel getmDeviceList() {
        return mDeviceList;
    }

    public VEDeviceDataModel getmDevice() {
        return mDevice;
    }

    public String getmUpdateFromDev() {
        return mUpdateFromDev;
    }
}

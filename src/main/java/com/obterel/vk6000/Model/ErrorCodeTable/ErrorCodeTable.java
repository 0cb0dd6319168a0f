/*
 * Builds, once per process, a table of error codes read from an XML asset and looks up entries by
 * device name, protocol name and numeric code. The table is nested: device types hold protocols,
 * and protocols hold ErrorCodeData entries. getInstance reads the asset, hands its bytes to
 * VKErrorCodeParser and keeps the parsed table. getErrorData then walks the three levels in list
 * order.
 */
package com.obterel.vk6000.Model.ErrorCodeTable;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.XML.VKErrorCodeParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ErrorCodeTable {

    private static ErrorCodeTable errorCodeTable;
    private ArrayList<ErrorCodeDeviceType> deviceTypes = new ArrayList<>();
    private double version;

    private ErrorCodeTable() {

    }

    public ArrayList<ErrorCodeDeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(ArrayList<ErrorCodeDeviceType> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    /**
     * Device and protocol names match ignoring case, and the code must match exactly. The first
     * hit in list order is returned, so later duplicates are never reached; with no match the
     * result is null.
     */
    public ErrorCodeData getErrorData(String deviceName, String protocolName, int errorCode) {

        ErrorCodeData result = null;

        for (ErrorCodeDeviceType errorCodeDeviceType : deviceTypes) {
            if (errorCodeDeviceType.getDeviceName().equalsIgnoreCase(deviceName)) {
                for (ErrorCodeProtocol errorCodeProtocol : errorCodeDeviceType.getProtocols()) {
                    if (errorCodeProtocol.getProtocolName().equalsIgnoreCase(protocolName)) {
                        for (ErrorCodeData errorCodeData : errorCodeProtocol.getErrorCodeDatas()) {
                            if (errorCodeData.getErrorCode() == errorCode) {
                                return errorCodeData;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    public static ErrorCodeTable getInstance() {
        if (errorCodeTable == null) {
            errorCodeTable = new ErrorCodeTable();

            //從 XML 讀 Table
            try {
                // If opening or reading the asset throws, the empty instance created above stays
                // in place, so every lookup finds nothing and returns null.
                InputStream xmlInputStream = MainApplication.getContext().getAssets().open("ErrorCodeTable/Error_Code_String_Table_MUI.xml");
                //Read bytes
                byte[] buffer = new byte[xmlInputStream.available()];
                xmlInputStream.read(buffer);
                xmlInputStream.close();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
                VKErrorCodeParser vkErrorCodeParser = new VKErrorCodeParser();
                errorCodeTable = vkErrorCodeParser.parseErrorCodeTable(byteArrayInputStream);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return errorCodeTable;
    }
}

/*
 * Groups the error code entries of one protocol under its name, which ErrorCodeTable matches
 * ignoring case when it looks up a code.
 */
package com.obterel.vk6000.Model.ErrorCodeTable;

import java.util.ArrayList;

public class ErrorCodeProtocol {
    private String protocolName;
    private ArrayList<ErrorCodeData> errorCodeDatas = new ArrayList<>();

    public ArrayList<ErrorCodeData> getErrorCodeDatas() {
        return errorCodeDatas;
    }

    public void setErrorCodeDatas(ArrayList<ErrorCodeData> errorCodeDatas) {
        this.errorCodeDatas = errorCodeDatas;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }
}

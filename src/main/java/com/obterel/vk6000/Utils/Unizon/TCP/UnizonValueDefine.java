/*
 * Protocol constants: the listening port and header field sizes in bytes (1+2+8+1 makes HEADER_LEN
 * 12). The command codes are the ones dispatched in UnizonDataHandler.onData, and the last three
 * are result codes.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

public class UnizonValueDefine {
    public final static int SERVER_PORT = 13346;

    public final static int HEADER_LEN = 12;
    public final static int VERSION_LEN = 1;
    public final static int CMD_LEN = 2;
    public final static int PACKAGE_LEN = 8;
    public final static int CHECKSUM_LEN = 1;

    /**
     * Its top hex digit is the C that onData puts in each ack code.
     */
    public final static int RESP_CODE = 0xC000;

    public final static int CMD_LOGIN = 0x0001;
    public final static int CMD_GET_INFO = 0x0002;
    public final static int CMD_CMS_OPERATION = 0x0400;
    public final static int CMD_SET_CMS = 0x0401;
    public final static int CMD_GET_CMS = 0x0402;
    public final static int CMD_DELETE_CMS = 0x0403;
    public final static int CMD_SUCCESS = 0;
    public final static int CMD_FAIL = 1;
    public final static int WRONG_DATA = 2;
}

package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.Arrays;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Box replies through the native parser (stubs/README.md §1) into ProtocolInfo, and on into the
 * ControlBox that the box list is built from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MainApplication is not in the build yet
public class ProtocolWrapperTest {

    private final ProtocolWrapper wrapper = ProtocolWrapper.getInstance();

    @Test
    public void getinfoReplyBecomesAControlBox() {
        ProtocolInfo info = new ProtocolInfo();
        info.setIp("127.0.0.1:8443"); // set by GetInfoRequest before parsing; the reply has no Ip
        String reply = "{\"Data\":{\"CgiVersion\":2,\"DeviceId\":7,\"EnAccKeyType\":2,\"FwVersion\":\"V1.2.3\","
                + "\"License\":\"3/10\",\"MacAddress\":\"00:10:74:00:00:07\",\"ModelName\":\"VK2100\","
                + "\"RList\":\"Meeting \u00e9,Hall\",\"VList\":\"1_0056,2_0057\"},\"Result\":0}";

        assertEquals(0, wrapper.parseHttpData(info, reply));
        ControlBox box = wrapper.extractControlBoxInfo(info);

        assertEquals("127.0.0.1:8443", box.getIp());
        assertEquals(7, box.getDeviceId());
        assertEquals(2, box.getCgiVersion());
        assertEquals(2, box.getEnAccKeyType());
        assertEquals("00:10:74:00:00:07", box.getMac());
        assertEquals("VK2100", box.getModelName());
        assertEquals(Arrays.asList("1_0056", "2_0057"), box.getvList());
        assertEquals(Arrays.asList("Meeting \u00e9", "Hall"), box.getrList());
        assertEquals(3, box.getLicenseCurrentUsage());
        assertEquals(10, box.getLicenseLimitNumber());
    }

    @Test
    public void resultHeaderAndBufferPaddingAroundTheRecordAreSkipped() {
        // DownloadTask hands over its whole 4 KB read buffer when it starts with "A9"
        byte[] buffer = new byte[4096];
        byte[] record = "A9{\"Result\":2}".getBytes();
        System.arraycopy(record, 0, buffer, 0, record.length);
        ProtocolInfo info = new ProtocolInfo();

        assertEquals(0, wrapper.parseHttpData(info, new String(buffer)));
        assertEquals(2, info.getResult());
    }

    @Test
    public void keepAliveLineCarriesTypeObjectAndContent() {
        ProtocolInfo info = new ProtocolInfo();
        String line = "{\"Result\":0,\"Data\":{\"DataType\":10,\"ObjId\":\"fd000001\",\"DataContent\":\"48656c6c6f\"}}";

        assertEquals(0, wrapper.parseHttpData(info, line));
        assertEquals(10, info.getDataType());
        // the callers compare the object id in hex, the log object included
        assertEquals("fd000001", Integer.toHexString(info.getObjId()));
        assertEquals("48656c6c6f", info.getDataContent());
        assertEquals(10, info.getDataLen());
    }

    @Test
    public void unreadableRepliesGiveACodeWithAMessage() {
        ProtocolInfo info = new ProtocolInfo();
        int noJson = wrapper.parseHttpData(info, "<html>502 Bad Gateway</html>");
        int broken = wrapper.parseHttpData(info, "{\"Result\":0,\"Data\":{");
        int wrongType = wrapper.parseHttpData(info, "{\"Result\":0,\"Data\":{\"VList\":[1,2]}}");
        // GetFeatureRequest passes null when the body could not be decoded
        int none = wrapper.parseHttpData(info, null);

        for (int code : new int[] {noJson, broken, wrongType, none}) {
            assertNotEquals(0, code);
            assertFalse(wrapper.getJniErrorMsg(code).isEmpty());
        }
        assertNotEquals(noJson, broken);
        assertNotEquals(broken, wrongType);
        assertEquals("", info.getvList());
    }
}

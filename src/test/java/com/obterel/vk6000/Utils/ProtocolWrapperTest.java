package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.obterel.vk6000.Model.ProtocolInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Box reply records through the native parser (stubs/README.md §1) as the download, keep-alive and
 * request classes hand them over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the parser needs no app
public class ProtocolWrapperTest {

    private final ProtocolWrapper wrapper = ProtocolWrapper.getInstance();

    @Test
    public void resultHeaderAndBufferPaddingAroundTheRecordAreSkipped() {
        // DownloadTask hands over its whole 4 KB read buffer when it starts with "A9"
        byte[] buffer = new byte[4096];
        // The record is ASCII, so the default charset below leaves it as it is.
        byte[] record = "A9{\"Result\":2}".getBytes();
        System.arraycopy(record, 0, buffer, 0, record.length);
        ProtocolInfo info = new ProtocolInfo();

        // The remaining 4096 - 14 = 4082 bytes are zeros and reach the parser as NUL characters
        // after the record.
        assertEquals(0, wrapper.parseHttpData(info, new String(buffer)));
        assertEquals(2, info.getResult());
    }

    @Test
    public void keepAliveLineCarriesTypeObjectAndContent() {
        ProtocolInfo info = new ProtocolInfo();
        // 0xfd000001 is above Integer.MAX_VALUE, so the int is negative and only its hex form
        // matches the text.
        String line = "{\"Result\":0,\"Data\":{\"DataType\":10,\"ObjId\":\"fd000001\",\"DataContent\":\"48656c6c6f\"}}";

        assertEquals(0, wrapper.parseHttpData(info, line));
        assertEquals(10, info.getDataType());
        // the callers compare the object id in hex, the log object included
        assertEquals("fd000001", Integer.toHexString(info.getObjId()));
        assertEquals("48656c6c6f", info.getDataContent());
        // The length of the hex text, 10 characters, not the 5 bytes it encodes.
        assertEquals(10, info.getDataLen());
    }

    @Test
    public void unreadableRepliesGiveACodeWithAMessage() {
        ProtocolInfo info = new ProtocolInfo();
        // Not JSON, JSON cut short, and "Data" with a field of an unexpected type.
        int noJson = wrapper.parseHttpData(info, "<html>502 Bad Gateway</html>");
        int broken = wrapper.parseHttpData(info, "{\"Result\":0,\"Data\":{");
        int wrongType = wrapper.parseHttpData(info, "{\"Result\":0,\"Data\":{\"VList\":[1,2]}}");
        // GetFeatureRequest passes null when the body could not be decoded
        int none = wrapper.parseHttpData(info, null);

        for (int code : new int[] {noJson, broken, wrongType, none}) {
            assertNotEquals(0, code);
            assertFalse(wrapper.getJniErrorMsg(code).isEmpty());
        }
        // The first three failures are told apart by their codes.
        assertNotEquals(noJson, broken);
        assertNotEquals(broken, wrongType);
        // The failed parses leave the vList empty.
        assertEquals("", info.getvList());
    }
}

package com.obterel.vk6000.NetworkModule.COAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The viewer name in the CoAP info reply, written and read through JsonObjectMappingUtility.
 */
public class ViewerDataInfoTest {

    @Test
    public void viewerNameGoesToJsonAndBack() {
        String json = new ViewerDataInfo("Lobby \u5927\u5ef3").toString();
        assertTrue(json.contains("\"viewerName\" : \"Lobby \u5927\u5ef3\""));
        assertEquals("Lobby \u5927\u5ef3", ViewerDataInfo.toObject(json).getViewerName());
        assertEquals("Hall", ViewerDataInfo.toObject("{\"viewerName\":\"Hall\"}").getViewerName());
    }

    @Test
    public void unsetNameIsLeftOutAndBadJsonGivesNull() {
        assertFalse(new ViewerDataInfo().toString().contains("viewerName"));
        assertNull(ViewerDataInfo.toObject("{\"viewerName\":"));
    }
}

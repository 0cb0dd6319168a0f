/*
 * Turns CoAP status and info reply models into JSON the way the observers send them, then reads
 * that JSON back with Jackson. Each test checks the keys that appear and the keys left out when a
 * model has no items.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The CoAP status and info replies, as StatusChangeCoapObserve and InfoChangeCoapObserve send
 * them: the model's JSON with its line breaks taken out.
 */
public class CoapResponseModelTest {

    private static JsonNode sent(Object model) throws Exception {
        // Strips CR and LF characters before parsing, so the assertions see the same single-line
        // text that the CoAP peers receive.
        String json = model.toString().replaceAll("(\\r|\\n)", "");
        return new ObjectMapper().readTree(json);
    }

    @Test
    public void statusReplyCarriesTheChangedViewer() throws Exception {
        List<CoapItemBaseModel> items = new ArrayList<>();
        items.add(new CoapViewerInfoModel(new ViewerDataInfo("Lobby")));
        CoapResponseModel reply = new CoapResponseModel("00:10:74:AA:BB:CC", items);

        JsonNode json = sent(reply);
        assertEquals("00:10:74:AA:BB:CC", json.get("identity").asText());
        // attributeList is an array; each item names its payload key and carries the payload under
        // that key.
        JsonNode item = json.get("attributeList").get(0);
        assertEquals("viewerInfo", item.get("key").asText());
        assertEquals("Lobby", item.get("viewerInfo").get("viewerName").asText());
    }

    @Test
    public void repliesWithoutItemsLeaveTheListOut() throws Exception {
        // With a null item list the key is missing altogether, rather than being null or an empty
        // array.
        JsonNode status = sent(new CoapResponseModel("00:10:74:AA:BB:CC", null));
        assertEquals("00:10:74:AA:BB:CC", status.get("identity").asText());
        assertFalse(status.has("attributeList"));

        JsonNode info = sent(new CoapResponseInfoModel("00:10:74:AA:BB:CC", null));
        assertTrue(info.has("identity"));
        assertFalse(info.has("infoList"));
    }
}

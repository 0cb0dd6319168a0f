/*
 * Tests CmsList, the JSON list of CMS entries. It covers parsing, writing back with toJsonString,
 * the duplicate rules for normal and retry entries, and removal by id and by IPv4 address.
 * Malformed input leaves the list empty. The last test feeds ObserverInfo's JSON through
 * CmsData.parse and checks that it still matches a stored entry by address.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The CMS list kept as JSON in preference 27: set over TCP, read back by the CoAP handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the models need no app; MainApplication is not needed here
public class CmsListTest {

    /**
     * The second entry omits port, httpsPort and ip6Addr, so it exercises the default values.
     */
    private static final String STORED = "[{\"id\":\"1\",\"ip4Addr\":\"127.0.0.1\",\"port\":5683,"
            + "\"macAddr\":\"00:10:74:AA:BB:01\",\"httpsPort\":443,\"ip6Addr\":\"::1\"},"
            + "{\"id\":\"2\",\"ip4Addr\":\"127.0.0.2\",\"macAddr\":\"00:10:74:AA:BB:02\"}]";

    @Test
    public void storedListParsesAndWritesBackTheSameEntries() throws Exception {
        CmsList list = new CmsList();
        list.parse(STORED);
        assertEquals(2, list.getCmsList().size());
        CmsData first = list.getCmsData("1");
        assertEquals("127.0.0.1", first.getIp4Addr());
        assertEquals(5683, first.getPort());
        assertEquals(443, first.getHttpsPort());
        assertEquals("::1", first.getIp6Addr());
        // keys missing in the JSON keep their defaults
        CmsData second = list.getCmsData("2");
        // Keys missing from the JSON come back as 0 for numbers and an empty string for text.
        assertEquals(0, second.getPort());
        assertEquals("", second.getIp6Addr());
        // An id that is not in the list gives null.
        assertNull(list.getCmsData("3"));

        // The writer emits every key, defaults included, so the second entry gains httpsPort 0 and
        // ip6Addr "".
        JSONArray written = new JSONArray(list.toJsonString());
        assertEquals(2, written.length());
        JSONObject w = written.getJSONObject(1);
        assertEquals("00:10:74:AA:BB:02", w.getString("macAddr"));
        assertEquals(0, w.getInt("httpsPort"));
        assertEquals("", w.getString("ip6Addr"));

        CmsList again = new CmsList();
        again.parse(list.toJsonString());
        // Parsing the written JSON again gives an identical toString, so nothing is lost in the
        // round trip.
        assertEquals(list.toString(), again.toString());
    }

    @Test
    public void malformedListLeavesItEmpty() {
        CmsList list = new CmsList();
        list.parse(STORED);
        // Bad input does not keep the old entries; the earlier two are gone. An empty string also
        // leaves the list empty.
        list.parse("not json");
        assertTrue(list.getCmsList().isEmpty());
        list.parse("");
        assertTrue(list.getCmsList().isEmpty());
    }

    @Test
    public void addKeepsOneEntryPerMacAndRetryOnePerAddress() {
        CmsList list = new CmsList();
        list.addCms(new CmsData("1", "00:10:74:AA:BB:01", "127.0.0.1", "", 5683, 0));
        // The second entry has the same MAC address as the first, so it is dropped; the first one
        // added stays.
        list.addCms(new CmsData("2", "00:10:74:AA:BB:01", "127.0.0.9", "", 5683, 0));
        assertEquals(1, list.getCmsList().size());
        assertEquals("1", list.getCmsList().get(0).getId());

        CmsList retry = new CmsList();
        // A null is ignored instead of being stored.
        retry.addRetryCms(null);
        retry.addRetryCms(new CmsData("1", "00:10:74:AA:BB:01", "127.0.0.1", "", 5683, 0));
        retry.addRetryCms(new CmsData("2", "00:10:74:AA:BB:02", "127.0.0.1", "", 5684, 0));
        assertEquals(1, retry.getCmsList().size());
        // contain matches on the IPv4 address alone; the id, the empty MAC and the port 0 do not
        // prevent the match.
        assertTrue(retry.contain(new CmsData("9", "", "127.0.0.1", "", 0, 0)));
    }

    @Test
    public void removeByIdTellsWhetherAnEntryWasFound() {
        CmsList list = new CmsList();
        list.parse(STORED);
        // removeCms returns 0 when it removes an entry and -1 when the id is not found.
        assertEquals(0, list.removeCms("2"));
        assertEquals(-1, list.removeCms("2"));
        assertEquals(1, list.getCmsList().size());
        // The only remaining entry has this IPv4 address, so removing by IP empties the list.
        list.removeCmsByIp("127.0.0.1");
        assertTrue(list.getCmsList().isEmpty());
    }

    @Test
    public void droppedObserverParsesAsTheRetryCmsAddress() {
        // StatusChangeCoapObserve hands ObserverInfo's JSON to CoapHandler.addRetryCms, which
        // parses it as CmsData and matches the stored CMS by IPv4 address
        ObserverInfo observer = new ObserverInfo("127.0.0.1", 40000);
        observer.setViewerChanged(true);
        // ObserverInfo's address and port come back as CmsData's ip4Addr and port; the
        // viewer-changed flag plays no part.
        CmsData parsed = new CmsData().parse(observer.toJsonString());
        assertEquals("127.0.0.1", parsed.getIp4Addr());
        assertEquals(40000, parsed.getPort());

        CmsList stored = new CmsList();
        stored.parse(STORED);
        // The stored entry uses port 5683, so the match with port 40000 again comes from the
        // address alone.
        assertTrue(stored.contain(parsed));
    }
}

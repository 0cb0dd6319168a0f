/*
 * Builds a KE9970SessionState from three button configs, a device list and two
 * receiver-to-transmitter links, once with the desk transmitter on and once with it off. It checks
 * the button states, the active transmitter ids, which buttons take each transmitter's preview,
 * and what compare reports as changed. A second test checks how a device name yields the id that
 * is matched against a config's userDefinedId.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import static org.junit.Assert.assertEquals;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The viewer's KE9970 buttons: configs matched to the managed devices by the number after the
 * last underscore of their name; a receiver is On only while connected to a transmitter that is On.
 */
public class KE9970SessionStateTest {

    /**
     * A button's config: its type, the app object id of the button, and the id its device's name
     * is matched against.
     */
    private static KE9970Config config(KE9970Config.Type type, String objectId, String userId) {
        KE9970Config c = new KE9970Config();
        c.type = type;
        c.appObjectId = objectId;
        c.userDefinedId = userId;
        return c;
    }

    private static KE9970API.TX tx(String id, String name, int status) {
        KE9970API.TX t = new KE9970API.TX();
        t.id = id;
        t.name = name;
        t.status = status;
        return t;
    }

    private static KE9970API.RX rx(String id, String name, int status) {
        KE9970API.RX r = new KE9970API.RX();
        r.id = id;
        r.name = name;
        r.status = status;
        return r;
    }

    /**
     * Link from a receiver to the transmitter it targets.
     */
    private static KE9970API.Connection link(String rxId, String txId) {
        KE9970API.Connection c = new KE9970API.Connection();
        c.rxId = rxId;
        c.targetId = txId;
        return c;
    }

    /**
     * t1 is named desk_1, so it matches config 1; r2 and r3 match configs 2 and 3 through room_2
     * and room_3, and t9 (lab_9) matches no config. r2 watches t9 and r3 watches t1, so of the
     * receivers only btnRoom3 depends on deskStatus.
     */
    private static KE9970SessionState state(int deskStatus) {
        List<KE9970Config> configs = Arrays.asList(
                config(KE9970Config.Type.Transmitter, "btnDesk", "1"),
                config(KE9970Config.Type.Receiver, "btnRoom2", "2"),
                config(KE9970Config.Type.Receiver, "btnRoom3", "3"));
        KE9970API.ManagedDevices devices = new KE9970API.ManagedDevices();
        devices.TXs.add(tx("t1", "desk_1", deskStatus));
        devices.TXs.add(tx("t9", "lab_9", 1)); // in no config
        devices.RXs.add(rx("r2", "room_2", 1));
        devices.RXs.add(rx("r3", "room_3", 1));
        return KE9970SessionState.create(configs, devices,
                Arrays.asList(link("r2", "t9"), link("r3", "t1")));
    }

    @Test
    public void receiversFollowTheTransmitterTheyWatch() {
        // With t1 on, every button is On. btnRoom2 follows t9, which is on in both cases.
        KE9970SessionState on = state(1);
        Map<String, AppObjectState> expected = new HashMap<>();
        expected.put("btnDesk", AppObjectState.On);
        expected.put("btnRoom2", AppObjectState.On);
        expected.put("btnRoom3", AppObjectState.On);
        assertEquals(expected, on.getAppObjectStates());
        assertEquals(new HashSet<>(Arrays.asList("t1", "t9")), new HashSet<>(on.getActiveTxIds()));
        // t1's preview goes to its own button and to the receiver watching it
        assertEquals(Arrays.asList("btnDesk", "btnRoom3"), on.getAppObjectIds("t1"));
        assertEquals(Arrays.asList("btnRoom2"), on.getAppObjectIds("t9"));

        // With t1 off, btnDesk is Off, and btnRoom3, which watches t1, becomes NoImage rather than
        // Off. t9 is then the only active transmitter.
        KE9970SessionState off = state(0);
        assertEquals(AppObjectState.Off, off.getAppObjectStates().get("btnDesk"));
        assertEquals(AppObjectState.NoImage, off.getAppObjectStates().get("btnRoom3"));
        assertEquals(Arrays.asList("t9"), off.getActiveTxIds());

        // compare returns only the buttons whose state differs, each with the state it has in the
        // argument.
        Map<String, AppObjectState> changed = new HashMap<>();
        changed.put("btnDesk", AppObjectState.Off);
        changed.put("btnRoom3", AppObjectState.NoImage);
        assertEquals(changed, on.compare(off));
    }

    @Test
    public void userDefinedIdIsTheNumberAfterTheLastUnderscore() {
        // desk_a_12 gives 12, the part after the last underscore. With no underscore (desk), or
        // when that part is not all digits (a_b1), the whole name comes back.
        assertEquals("12", KE9970SessionState.extractUserDefinedId("desk_a_12"));
        assertEquals("desk", KE9970SessionState.extractUserDefinedId("desk"));
        assertEquals("a_b1", KE9970SessionState.extractUserDefinedId("a_b1"));
    }
}

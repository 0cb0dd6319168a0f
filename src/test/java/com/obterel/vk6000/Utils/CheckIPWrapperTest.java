/*
 * Table-style checks of CheckIPWrapper's return codes and of PunycodeConverterWrapper's output,
 * using one checker per test instance.
 */
package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The address checks behind the IP mapping dialog and DownloadTask's LAN/WAN split, and the
 * punycode form that box addresses are compared and resolved in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the checks need no app
public class CheckIPWrapperTest {

    private final CheckIPWrapper checker = new CheckIPWrapper();

    @Test
    public void malformedAddressesAreRefused() {
        // Each input is also the assertion message, so a failure names the address that was
        // accepted. The cases are an octet over 255, three octets, empty text, a space, ports 0
        // and 99999, and a leading hyphen.
        for (String ip : new String[] {"192.168.1.256", "1.2.3", "", "box name", "10.0.0.1:0", "10.0.0.1:99999", "-box.example"}) {
            assertEquals(ip, -1, checker.checkIPAddress(ip));
        }
    }

    @Test
    public void addressKindsAndInnerOrOuter() {
        // The codes seen here are 4 for bare IPv4, 3 for IPv4 with a port, 6 for IPv6 and 10 for
        // host names, including non-ASCII ones.
        assertEquals(4, checker.checkIPAddress("192.168.1.10"));
        assertEquals(3, checker.checkIPAddress("203.0.113.5:8443"));
        assertEquals(6, checker.checkIPAddress("fe80::1"));
        assertEquals(10, checker.checkIPAddress("box.example.com"));
        assertEquals(10, checker.checkIPAddress("b\u00fccher.example"));

        assertEquals(1, checker.checkIPType("192.168.1.10"));
        assertEquals(1, checker.checkIPType("172.31.0.1"));
        assertEquals(2, checker.checkIPType("172.32.0.1"));
        assertEquals(2, checker.checkIPType("8.8.8.8"));
    }

    @Test
    public void internationalHostNamesBecomePunycodeAndKeepTheirPort() {
        PunycodeConverterWrapper converter = new PunycodeConverterWrapper();
        // Only the non-ASCII label is converted and a trailing :port is kept. A pure ASCII name
        // comes back unchanged.
        assertEquals("xn--bcher-kva.example", converter.Convert("b\u00fccher.example"));
        assertEquals("xn--bcher-kva.example:8443", converter.Convert("b\u00fccher.example:8443"));
        assertEquals("box.example", converter.Convert("box.example"));
    }
}

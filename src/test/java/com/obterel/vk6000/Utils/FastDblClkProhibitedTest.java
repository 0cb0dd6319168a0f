package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The guard the buttons use: a second click within 500 ms is ignored.
 */
public class FastDblClkProhibitedTest {

    @Test
    public void secondClickWithinHalfASecondIsBlocked() throws Exception {
        // The guard's state is static; waiting 510 ms first puts any earlier click in the JVM
        // outside the window.
        Thread.sleep(510);
        assertFalse(FastDblClkProhibited.isFastDoubleClick());
        assertTrue(FastDblClkProhibited.isFastDoubleClick());
        Thread.sleep(510);
        assertFalse(FastDblClkProhibited.isFastDoubleClick());
    }
}

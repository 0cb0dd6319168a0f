package com.obterel.vk6000.Utils.Compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;

import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The compatibility checks ViewerActivity runs after getfeature.cgi, before it connects
 * (stubs/README.md §6): 254 / -2 reject the connection, -1 only warns.
 */
@RunWith(RobolectricTestRunner.class)
public class CMPTInfoWrapperTest {

    private final CMPTInfoWrapper wrapper = new CMPTInfoWrapper();

    /**
     * Before and after each test, since the book is a singleton shared across tests.
     */
    @Before
    @After
    public void clearBoxes() {
        ControlBoxBook.getInstance().clearAllItem(ControlBoxBook.DOWNLOAD_Q_IDX);
    }

    /**
     * Registers a box at the IP in the download queue and returns a connect queue holding only
     * that IP.
     */
    private static Queue<String> boxAt(String ip, String nonProjectFeatures) {
        ControlBox box = new ControlBox();
        box.setIp(ip);
        box.setModelName("VK2100");
        box.setCmptNonProject(nonProjectFeatures);
        ControlBoxBook.getInstance().addItem(ControlBoxBook.DOWNLOAD_Q_IDX, box);
        Queue<String> connectQ = new ArrayDeque<>();
        connectQ.add(ip);
        return connectQ;
    }

    /**
     * A project whose feature value is the given hex string, with feature 0 listed as "UDP".
     */
    private static CMPT_Info_Table project(String features) {
        CMPT_Info_Table table = new CMPT_Info_Table();
        table.setCmptValue(features);
        table.getCmptList().put(0, "UDP");
        return table;
    }

    @Test
    public void boxFeaturesDecideQuickCommandsRoomBookingOrRejection() {
        // every feature, room booking and both script servers included
        Queue<String> full = boxAt("127.0.0.1", "7FF");
        // 0x7FF sets feature bits 0 to 10; 0 means nothing is missing.
        assertEquals(0, wrapper.checkCMPTNonProject(full));
        assertTrue(wrapper.getRbsFeature(full));
        clearBoxes();

        // neither the TCP (3) nor the HTTP (9) script server, and no room booking (1)
        Queue<String> old = boxAt("127.0.0.1", "1F5");
        // 0x1F5 clears bits 1, 3, 9 and 10 of 0x7FF; 0xFE is 254, a rejection.
        assertEquals(0xFE, wrapper.checkCMPTNonProject(old));
        assertFalse(wrapper.getRbsFeature(old));
    }

    /**
     * Thirteen hex digits cover features 0 to 51; the fifth digit from the right of
     * "FFFFFFFFEFFFF" is E, clearing bit 16, and 0x30000000000001 sets bits 0, 52 and 53.
     */
    @Test
    public void projectFeaturesAgainstTheAppsFeatures() {
        // UDP (feature 0) used; the app has everything but feature 16
        assertEquals(0, wrapper.checkCMPTProject(project("1"), "FFFFFFFFEFFFF"));
        // an app without UDP rejects the project
        assertEquals(-2, wrapper.checkCMPTProject(project("1"), "FFFFFFFFEFFFE"));
        // features 52 and 53 are newer than the app's table: warnings only
        assertEquals(-1, wrapper.checkCMPTProject(project("30000000000001"), "FFFFFFFFEFFFF"));
    }

    @Test
    public void projectFeatureTheBoxLacksIsAWarningWithinTheMask() {
        Queue<String> connectQ = boxAt("127.0.0.1", "7FF");
        // The box's project features end in E, lacking feature 0, so a project using feature 0
        // gets -1 and one using only feature 1 gets 0.
        ControlBoxBook.getInstance().getBoxByIp("127.0.0.1", ControlBoxBook.DOWNLOAD_Q_IDX).get(0).setCmptProject("FFFFFFFFFFFFE");
        assertEquals(-1, wrapper.checkRawCMPT(connectQ, project("1")));
        assertEquals(0, wrapper.checkRawCMPT(connectQ, project("2")));
    }
}

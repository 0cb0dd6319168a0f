/*
 * Scrambles a small UTF-8 XML document into a viewer GUI file with
 * ScrambleWrapper.genSecurityFileFromRawData and then reads that file back. The file's bytes go to
 * HeaderParser.parseScrambleHeader, which returns a HeaderInfo. That HeaderInfo supplies the key
 * map, the data map, the version bytes and the AP version that getXMLDataFromFile needs to recover
 * the XML. Both tests use the singleton ScrambleWrapper and write into a fresh temporary folder.
 * The second test checks two failures: a header CRC that no longer matches, and a scramble version
 * the wrapper does not accept.
 */
package com.obterel.vk6000.Module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A viewer's GUI file (stubs/README.md §2) read the way ViewerActivity and DownloadTask read it:
 * HeaderParser for the header, then ScrambleWrapper for the XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the file reading needs no app
public class ScrambleWrapperTest {

    /**
     * Each test gets its own directory, deleted afterwards, so the fixed file name "1_Room" never
     * holds output from an earlier test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The NAME text holds non-ASCII characters, so the round trip only compares equal if the UTF-8
     * bytes survive scrambling unchanged.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT><INFO><CONDVERSION>1</CONDVERSION>"
            + "</INFO><LAYOUT><W>1280</W><H>800</H></LAYOUT><UI><SHOWPAGE/></UI><NAME>Salle \u00e9t\u00e9</NAME></ROOT>";

    @Test
    public void guiFileWrittenByGenSecurityFileIsReadBackThroughItsHeader() throws Exception {
        File raw = tmp.newFile("raw.xml");
        Files.write(raw.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        File gui = new File(tmp.getRoot(), "1_Room");
        ScrambleWrapper wrapper = ScrambleWrapper.getInstance();

        // A return of 0 is what the test takes as success.
        assertEquals(0, wrapper.genSecurityFileFromRawData(raw.getPath(), gui.getPath()));
        byte[] file = Files.readAllBytes(gui.toPath());
        // ISO-8859-1 maps each byte to one character, so any byte content decodes; the missing
        // "<ROOT>" shows the XML is not stored as plain text.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("<ROOT>"));

        HeaderInfo header = new HeaderParser().parseScrambleHeader(file);
        // bChecksum is true when the CRC stored in the header matches the header that was parsed.
        assertTrue(header.bChecksum);
        byte[] ver = header.getStructureVer();
        // ver[0] is the version that is passed to getXMLDataFromFile below.
        assertEquals(1, ver[0]);
        assertEquals(3, ver[5]);
        // The GUI checksum is the CRC32 of the raw XML bytes, written as eight uppercase hex
        // digits with leading zeros, so a CRC of 0x1A2B would read "00001A2B".
        CRC32 crc = new CRC32();
        crc.update(XML.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%08X", crc.getValue()), header.getGuiChecksum());

        // the callers pass the data offset in the data length slot too
        byte[] xml = wrapper.getXMLDataFromFile(gui.getPath(), header.getScrambleKeyMap().x, header.getScrambleKeyMap().y,
                header.getScrambleDataMap().x, header.getScrambleDataMap().x, (int) ver[0], header.getApVersion());
        // The recovered bytes decode back to the exact input, accents included.
        assertEquals(XML, new String(xml, StandardCharsets.UTF_8));
        // decryptFileToBuf takes only the path and returns the XML as a String.
        assertEquals(XML, wrapper.decryptFileToBuf(gui.getPath()));
    }

    @Test
    public void aChangedHeaderFailsItsCrcAndAnUnknownScrambleVersionGivesNoData() throws Exception {
        File raw = tmp.newFile("raw.xml");
        Files.write(raw.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        File gui = new File(tmp.getRoot(), "1_Room");
        ScrambleWrapper wrapper = ScrambleWrapper.getInstance();
        wrapper.genSecurityFileFromRawData(raw.getPath(), gui.getPath());
        byte[] file = Files.readAllBytes(gui.toPath());

        // Only the in-memory copy is changed; the file on disk keeps its original header.
        file[67 + 5] = 2; // the XML version byte in the structure version section
        HeaderInfo header = new HeaderParser().parseScrambleHeader(file);
        // Any change to a byte the CRC covers turns bChecksum false.
        assertFalse(header.bChecksum);

        // The file on disk is untouched, so the null comes from the version argument 2 alone.
        assertNull(wrapper.getXMLDataFromFile(gui.getPath(), header.getScrambleKeyMap().x, header.getScrambleKeyMap().y,
                header.getScrambleDataMap().x, header.getScrambleDataMap().x, 2, header.getApVersion()));
        // A path with no file returns null rather than throwing.
        assertNull(wrapper.decryptFileToBuf(new File(tmp.getRoot(), "missing").getPath()));
    }
}

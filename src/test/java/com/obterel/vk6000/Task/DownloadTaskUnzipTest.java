/*
 * Builds tiny zips in a temporary folder, each with one entry whose name climbs out of the target.
 * It expects DownloadTask.unzip to throw for each one and to leave no file at the path the entry
 * name resolves to.
 */
package com.obterel.vk6000.Task;

import com.obterel.vk6000.Model.ViewerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * DownloadTask.unzip refuses a downloaded zip whose entries would land outside the viewer folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskUnzipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and text, so zip("a", "x") makes one entry named a holding x.
     * An odd count fails on the missing text.
     */
    private File zip(String... nameAndText) throws Exception {
        File z = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return z;
    }

    @Test
    public void refusesEntriesLeavingTheViewerFolder() throws Exception {
        File box = tmp.newFolder("box");
        // The viewer folder itself is never created; only its absolute path is passed in.
        String viewerPath = new File(box, "viewer").getAbsolutePath();
        // the second escapes into a sibling folder whose name starts with the viewer folder's
        for (String bad : new String[] {"../evil", "../viewerX/evil"}) {
            ViewerInfo info = new ViewerInfo();
            try {
                DownloadTask.unzip(info, zip(bad, "x").getPath(), viewerPath);
                fail(bad + " was unpacked");
            } catch (Exception expected) {
                // Any exception passes if its message names the traversal. A normal return reaches
                // fail instead.
                assertTrue(expected.getMessage().contains("Zip Path Traversal"));
            }
            // The check looks where the entry name would resolve, box/evil or box/viewerX/evil.
            assertFalse(new File(new File(viewerPath), bad).exists());
        }
    }
}

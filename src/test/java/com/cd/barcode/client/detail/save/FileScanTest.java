/*
 * Builds a small folder tree under APP_DIR and checks what FileScan.getFileDirectory reports for
 * it. Only non-hidden subfolders are named, each with the count of its own entries, along with the
 * scanned path and its parent.
 */
package com.cd.barcode.client.detail.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cd.barcode.AppTest;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class FileScanTest extends AppTest {

    @Test
    public void listsVisibleFoldersWithTheirEntryCountsAndTheirParent() throws Exception {
        File root = new File(APP_DIR, "scan");
        File folder = new File(root, "photos");
        new File(folder, "sub").mkdirs();
        new File(folder, ".hidden").mkdirs();
        new File(folder, "a.jpg").createNewFile();
        new File(root, ".thumbs").mkdirs();
        new File(root, "notes.txt").createNewFile();

        DirectoryInfo info = new FileScan().getFileDirectory(root.getPath());
        assertEquals(List.of("photos"), info.directoryName);
        // photos holds sub, .hidden and a.jpg, so its count is 3: inside a folder, hidden entries
        // and files are counted, though at the scanned level .thumbs and notes.txt are not listed.
        assertEquals(List.of("3"), info.childDirectoryContain);
        assertEquals(APP_DIR.getPath(), info.fatherDirectory);
        assertEquals(root.getPath(), info.currentDirectory);
        // For /sdcard no parent is reported.
        assertNull(new FileScan().getFileDirectory("/sdcard").fatherDirectory);
    }
}

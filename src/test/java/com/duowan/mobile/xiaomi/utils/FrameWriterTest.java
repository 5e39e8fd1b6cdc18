/*
 * Checks that FrameWriter stays off when setStatus(true) comes after an open whose frame file
 * cannot be created. A later successful open turns it on without calling setStatus again.
 */
package com.duowan.mobile.xiaomi.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FrameWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFrameFileThatCannotBeOpenedLeavesTheWriterOffUntilAnOpenWorks() throws Exception {
        // what VideoPlayThreadImpl.setFrameWriter(true, ...) does: open, then switch on
        FrameWriter writer = new FrameWriter();
        File missingFolder = new File(folder.getRoot(), "no-such-folder");
        // The frame file's parent folder is never created, so this open cannot succeed.
        writer.open(new File(missingFolder, "frames.264").getPath(), folder.newFile("meta.txt").getPath());
        // Switching on is asked for here, but getStatus stays false because the open failed.
        writer.setStatus(true);
        assertFalse(writer.getStatus());

        writer.open(folder.newFile("frames.264").getPath(), folder.newFile("meta2.txt").getPath());
        // No new setStatus call is made: the earlier request takes effect once the open works.
        assertTrue(writer.getStatus());
        writer.close();
    }
}

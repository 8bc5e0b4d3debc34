package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import standin.BrowserHost;

/** Job 19: a local module whose SHA-1 differs from the site's is downloaded again; stale copies go. */
public class ModuleUpdateTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    @Test
    public void aStaleModuleIsReplacedAndOldCopiesAreCleaned() throws Exception {
        BrowserHost host = Pages.page();
        Path module = Pages.moduleDir().resolve("jvideoMac_x86.tar");
        Path oldCopy = Pages.moduleDir().resolve("jvideoMac_x860.tar");
        Files.createDirectories(Pages.moduleDir());
        Files.writeString(module, "an older module");
        Files.writeString(oldCopy, "an older copy");
        Path other = Files.writeString(Pages.moduleDir().resolve("notes.txt"), "kept");
        Pages.open(host);
        assertArrayEquals(Files.readAllBytes(Pages.SITE_DIR.resolve("jvideoMac_x86.tar")), Files.readAllBytes(module));
        assertTrue(AppletConfig.initialized);
        assertFalse(Files.exists(oldCopy));
        assertTrue(Files.exists(other));
    }
}

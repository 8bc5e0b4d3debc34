/*
 * Checks module installation against the site's SHA-1 file. A local module with other content is
 * replaced, the copy beside it is deleted and an unrelated file is kept. A download whose hash
 * does not match leaves libraryLoaded false and shows the load error. SignatureCheck must also
 * read a hash file that ends with a newline.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.BrowserHost;

/**
 * A local module whose SHA-1 differs from the site's is downloaded again; stale copies go.
 * A download that does not match the site's SHA-1 is never loaded.
 * The refused download runs first: the module file must not be rewritten once this JVM loaded it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModuleUpdateTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    @Test
    public void aStaleModuleIsReplacedAndOldCopiesAreCleaned() throws Exception {
        BrowserHost host = Pages.page();
        // The module folder is seeded before the page opens: a module with other content, an older
        // copy beside it and an unrelated file.
        Path module = Pages.moduleDir().resolve("jvideoMac_x86.tar");
        Path oldCopy = Pages.moduleDir().resolve("jvideoMac_x860.tar");
        Files.createDirectories(Pages.moduleDir());
        Files.writeString(module, "an older module");
        Files.writeString(oldCopy, "an older copy");
        Path other = Files.writeString(Pages.moduleDir().resolve("notes.txt"), "kept");
        Pages.open(host);
        // Once open() returns, the module must equal the site's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Pages.SITE_DIR.resolve("jvideoMac_x86.tar")), Files.readAllBytes(module));
        assertTrue(AppletConfig.initialized);
        assertFalse(Files.exists(oldCopy));
        assertTrue(Files.exists(other));
    }

    @Test
    public void aDownloadThatDoesNotMatchTheSitesHashIsNotLoaded() throws Exception {
        Path site = Files.createDirectories(Pages.SITE_DIR.resolve("mismatch"));
        // The mismatch folder gets the real module but a hash file that the module does not match,
        // and moduleBase points the page there.
        Files.copy(Pages.SITE_DIR.resolve("jvideoMac_x86.tar"), site.resolve("jvideoMac_x86.tar"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(site.resolve("jvideoMac_x86.tar.sha1"), "0".repeat(40));
        BrowserHost host = Pages.page("moduleBase", Pages.SITE + "mismatch/");
        AppletConfig.libraryLoaded = false; // set again only by a successful load
        // Pages.open would wait for the ready call, so the page is opened directly and the test
        // waits for the load error on the status line.
        CyveriaVideoApplet applet = (CyveriaVideoApplet) host.open();
        Pages.waitFor("the load error", () -> AppletConfig.videoModuleLoadError.equals(Pages.status(applet)), 20000);
        assertFalse(AppletConfig.libraryLoaded);
        // This host was not opened through Pages.open, so leavePage would not close it.
        host.close();
    }

    @Test
    public void theSignatureCheckReadsAHashFileWithALineEnd() throws Exception {
        Pages.startServers();
        String hex = Files.readString(Pages.SITE_DIR.resolve("jvideoMac_x86.tar.sha1"));
        Files.writeString(Pages.SITE_DIR.resolve("signature.sha1"), hex + "\n");
        short[] expected = new short[20];
        // Each pair of hex digits becomes one short: "a3" gives 163, so the forty digits fill
        // twenty entries.
        for (int i = 0; i < 20; i++) {
            expected[i] = Short.parseShort(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // run() must give 20, the byte count of a SHA-1, even though the file ends with a newline.
        assertEquals(20, new SignatureCheck(Pages.SITE + "signature.sha1", expected).run());
    }
}

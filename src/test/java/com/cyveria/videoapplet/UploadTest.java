package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

import netscape.javascript.JSObject;
import standin.BrowserHost;

/** Upload to the site's script, to S3 and by the simple upload, and the page file calls. */
public class UploadTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    private BrowserHost host;
    private CyveriaVideoApplet applet;
    private byte[] recording;
    /**
     * System.nanoTime gives each test its own upload name, so files left in the uploads folder by
     * earlier runs can't match.
     */
    private final String name = "clip" + System.nanoTime();

    /**
     * Turns IOException into an unchecked exception so the read can run inside the anyMatch
     * lambda, which may not throw checked exceptions.
     */
    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void recordOn(String... params) throws Exception {
        host = Pages.page(params);
        applet = Pages.open(host);
        Pages.record(host, applet, 1000);
        recording = Files.readAllBytes(Pages.moduleDir().resolve("videobuf.mp4"));
        // Dropping the calls made so far lets uploaded wait for a status 1 sent by the upload
        // itself.
        JSObject.calls.clear();
    }

    private void uploaded() throws Exception {
        Pages.waitFor("uploaded", () -> Pages.told("setStatus('1',"), 10000);
        assertFalse(Files.exists(Pages.moduleDir().resolve("videobuf.mp4")));
        host.close();
    }

    @Test
    public void uploadVideoSendsTheFormWithItsFieldsAndKeepsADatedCopy() throws Exception {
        recordOn("copyOnUpload", "true");
        host.call("SETPARAMETER name Ann");
        host.call("UPLOAD_VIDEO " + name);
        uploaded();
        assertArrayEquals(recording, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/" + name + ".mp4")));
        // The value set by SETPARAMETER must reach the script as a form field.
        assertEquals("name=Ann\n", Files.readString(Pages.SITE_DIR.resolve("uploads/" + name + ".mp4.fields")));
        try (Stream<Path> copies = Files.list(Pages.moduleDir().resolve("upload"))) {
            // The dated copy is named video, then six underscore-joined number groups, then .mp4,
            // and it must match the recording byte for byte.
            assertTrue(copies.anyMatch(copy -> copy.getFileName().toString().matches("video(_\\d+){6}\\.mp4")
                    && Arrays.equals(recording, read(copy))));
        }
    }

    @Test
    public void theUploadButtonAsksForTheNameOrTakesTheOneThePageSet() throws Exception {
        recordOn();
        // The click runs on another thread, so this one stays free to fill in the name dialog that
        // the click opens.
        new Thread(applet.uploadButton::doClick).start();
        Pages.waitFor("the dialog", () -> applet.uploadDialog.isVisible(), 5000);
        // The name is typed without an extension. The upload is expected under that name with .mp4
        // added, and getUploadFileName reports it that way.
        applet.uploadDialog.patternField.setText(name + "a");
        applet.uploadDialog.okButton.doClick();
        Pages.waitFor("uploaded", () -> Pages.told("setStatus('1',"), 10000);
        assertArrayEquals(recording, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/" + name + "a.mp4")));
        assertEquals(name + "a.mp4", host.call("getUploadFileName"));

        Pages.record(host, applet, 800);
        recording = Files.readAllBytes(Pages.moduleDir().resolve("videobuf.mp4"));
        host.call("setUploadFileName " + name + "b.mov");
        // With the name already set by the page, the click sends at once, here on this thread, and
        // the .mov extension is kept.
        applet.uploadButton.doClick();
        uploaded();
        assertArrayEquals(recording, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/" + name + "b.mov")));
    }

    @Test
    public void theRawStreamGoesToTheScriptsFolder() throws Exception {
        recordOn("streamFolder", "incoming");
        host.call("UPLOAD_VIDEO " + name);
        uploaded();
        assertArrayEquals(recording, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/incoming/" + name + ".mp4")));
    }

    @Test
    public void theSimpleUploadSendsTheFileUnderItsName() throws Exception {
        recordOn("uploadMode", "simple");
        host.call("UPLOAD_VIDEO " + name);
        uploaded();
        // The simple upload stores the file under the bare name, with no extension added.
        assertArrayEquals(recording, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/" + name)));
    }

    @Test
    public void s3UploadMovesThePublicObjectToTheUsersFolder() throws Exception {
        recordOn("uploadMode", "s3", "s3UserFolder", "users/ann");
        host.call("SETPARAMETER title holiday");
        host.call("UPLOAD_VIDEO " + name + ".mp4");
        uploaded();
        Path object = Pages.s3Dir.resolve("videos/users/ann/" + name + ".mp4");
        assertArrayEquals(recording, Files.readAllBytes(object));
        Properties meta = new Properties();
        meta.load(Files.newInputStream(object.resolveSibling(name + ".mp4.meta")));
        assertEquals("public-read", meta.getProperty("x-amz-acl"));
        assertEquals("holiday", meta.getProperty("x-amz-meta-title"));
        assertEquals("video/mp4", meta.getProperty("content-type"));
        // The object must end up in the user's folder with a public ACL, the SETPARAMETER value as
        // metadata and the MP4 content type. Nothing may stay at videos/videobuf.mp4.
        assertFalse(Files.exists(Pages.s3Dir.resolve("videos/videobuf.mp4")));
    }

    @Test
    public void anS3BucketThatIsNotThereFailsTheUpload() throws Exception {
        recordOn("uploadMode", "s3", "s3Bucket", "nobucket");
        host.call("UPLOAD_VIDEO " + name + ".mp4");
        Pages.waitFor("the failure", () -> AppletConfig.uploadFailedMessage.equals(Pages.status(applet))
                && applet.uploadButton.isEnabled(), 10000);
        // A failed upload clears uploadTask and the uploading flag, and Upload is enabled so it
        // can be pressed again.
        assertNull(applet.uploadTask);
        assertFalse(applet.isUploading());
        host.close();
    }

    @Test
    public void anUnreachableScriptFailsTheUpload() throws Exception {
        // Port 9 on the local host normally has no listener, so the connection is refused.
        recordOn("uploadUrl", "http://127.0.0.1:9/upload");
        host.call("UPLOAD_VIDEO " + name);
        Pages.waitFor("the failure", () -> AppletConfig.uploadFailedMessage.equals(Pages.status(applet))
                && applet.uploadButton.isEnabled(), 10000);
        assertNull(applet.uploadTask);
        assertFalse(applet.isUploading());
        assertFalse(Pages.told("setStatus('1',"));
        // The recording is kept after a failed upload.
        assertTrue(Files.exists(Pages.moduleDir().resolve("videobuf.mp4")));
        host.close();
    }

    @Test
    public void badFileNamesAreRefused() throws Exception {
        recordOn();
        // A slash is refused before any upload task starts.
        host.call("UPLOAD_VIDEO a/b");
        Thread.sleep(800);
        assertNull(applet.uploadTask);
        assertFalse(applet.isUploading());
        Method check = CyveriaVideoApplet.class.getDeclaredMethod("checkFileName", String.class);
        check.setAccessible(true);
        assertEquals(0, check.invoke(applet, ".mp4"));
        // checkFileName returns the index of the refused character, or -1 when the name passes. In
        // clip:1.mp4 the colon sits at index 4, and my_clip passes and is stored as my_clip.mp4 in
        // checkedFileName.
        assertEquals(4, check.invoke(applet, "clip:1.mp4"));
        assertEquals(-1, check.invoke(applet, "my_clip"));
        assertEquals("my_clip.mp4", AppletConfig.checkedFileName);
        Method find = CyveriaVideoApplet.class.getDeclaredMethod("findInvalidChar", String.class);
        find.setAccessible(true);
        for (char c : "\\.,/:?\"<>|@#%^&+*".toCharArray()) {
            // Each listed character placed at index 2 must be found there, while spaces, hyphens,
            // underscores and digits pass.
            assertEquals("character " + c, 2, find.invoke(applet, "ab" + c + "cd"));
        }
        assertEquals(-1, find.invoke(applet, "Ann-2024 clip_1"));
        // With dialogs allowed, pressing OK on a refused name opens a further dialog. So the click
        // runs on its own thread, and the test waits for any other visible JDialog.
        AppletConfig.suppressDialogs = false;
        Thread shown = new Thread(() -> applet.uploadDialog.okButton.doClick());
        applet.uploadDialog.patternField.setText("a?b");
        shown.start();
        Pages.waitFor("the rules message", () -> Stream.of(java.awt.Window.getWindows())
                .anyMatch(w -> w.isVisible() && w instanceof JDialog && w != applet.uploadDialog), 5000);
        host.close();
    }

    @Test
    public void pageFileCallsReadWriteAndMeasureFiles() throws Exception {
        host = Pages.page();
        Pages.open(host);
        Path file = Files.createTempFile(Pages.moduleDir(), "page", ".txt");
        host.call("WriteFile \"" + file + "\" \"hello page\"");
        assertEquals("hello page", host.call("ReadFile \"" + file + "\""));
        assertEquals(true, host.call("isExistFile \"" + file + "\""));
        // "hello page" is 10 bytes.
        assertEquals(10, host.call("getFileSize \"" + file + "\""));
        // outside the data folder nothing is written or read, nor is the file named before touched
        Path outside = Files.createTempFile("page", ".txt");
        // The path is unquoted and lies outside the data folder.
        host.call("WriteFile " + outside + " other");
        assertEquals("", Files.readString(outside));
        assertEquals("hello page", Files.readString(file));
        Files.writeString(outside, "private");
        assertEquals("", host.call("ReadFile " + outside));
        // A path that leads out and back in through .. is refused, even though it names the same
        // file.
        assertEquals("", host.call("ReadFile \"" + file.getParent() + "/../" + file.getFileName() + "\""));
        Files.delete(file);
        assertEquals(false, host.call("isExistFile \"" + file + "\""));
        assertEquals("", host.call("ReadFile \"" + file + "\""));
        host.close();
        // On Linux, writes to /dev/full fail with no space left, so the task must report failure.
        WriteFileTask full = new WriteFileTask(new java.io.File("/dev/full"), "text");
        full.run();
        assertFalse(full.isSuccess());
    }
}

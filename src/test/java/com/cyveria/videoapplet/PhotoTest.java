/*
 * Takes photos through the page's jPhoto call and checks the switch to the photo view, that demo
 * mode marks the lower left corner, and that UPLOAD_VIDEO posts the JPEG bytes as name.jpg. It
 * also checks that the upload and ERASE_PHOTO both bring back the live preview, and that jPhoto
 * takes no photo without video.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import netscape.javascript.JSObject;
import standin.BrowserHost;

/** The photo, its watermark while unlicensed, its upload as .jpg and its erasing. */
public class PhotoTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    /** pixels of the lower left corner that the photo changed against the camera's picture */
    private static int changed(BufferedImage camera, BufferedImage photo) {
        // Compares a block 100 pixels wide and 20 high at the bottom left. A pixel counts when its
        // red, green and blue differences add up to more than 120: 40 on each channel makes 120
        // and does not count, 41 makes 123 and does.
        int count = 0;
        for (int y = photo.getHeight() - 20; y < photo.getHeight(); y++) {
            for (int x = 0; x < 100; x++) {
                int a = camera.getRGB(x, y), b = photo.getRGB(x, y), diff = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    diff += Math.abs((a >> shift & 255) - (b >> shift & 255));
                }
                count += diff > 120 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aPhotoReplacesThePreviewWithTheDemoWatermarkAndUploadsAsJpeg() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        applet.UseDevice(true, "cam0".getBytes());   // the first camera: a colour gradient over full red
        host.call("jPhoto");
        assertTrue(applet.isUploadPhoto());
        assertTrue(Arrays.asList(applet.canvasPanel.getComponents()).contains(applet.photoView));
        assertFalse(applet.videoCanvas.isVisible());
        assertTrue(applet.uploadButton.isEnabled());
        assertFalse(applet.recordButton.isEnabled());
        assertEquals("Photo done", Pages.status(applet));

        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(applet.photoData));
        // A fresh MakePhoto from the same camera gives an unmarked picture to compare with; more
        // than 30 changed corner pixels are taken as the watermark.
        BufferedImage camera = ImageIO.read(new ByteArrayInputStream(applet.MakePhoto(new int[1], 0.8f)));
        assertTrue(AppletConfig.demoMode);
        assertTrue("watermark", changed(camera, photo) > 30);

        // The nanoTime suffix gives each run its own file name in the site's uploads folder.
        String name = "snap" + System.nanoTime();
        JSObject.calls.clear();
        host.call("UPLOAD_VIDEO " + name);
        // Status code 1 marks the end of the upload; the calls were cleared first, so an earlier
        // one cannot match.
        Pages.waitFor("uploaded", () -> Pages.told("setStatus('1',"), 10000);
        assertArrayEquals(applet.photoData, Files.readAllBytes(Pages.SITE_DIR.resolve("uploads/" + name + ".jpg")));
        Pages.waitFor("the preview back", () -> !applet.isUploadPhoto() && applet.videoCanvas.isVisible(), 5000);
    }

    @Test
    public void erasePhotoBringsThePreviewBackAndNoVideoTakesNoPhoto() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        host.call("jPhoto");
        host.call("ERASE_PHOTO");
        // erasePhoto runs on the command thread and disables Upload last
        Pages.waitFor("erased", () -> !applet.isUploadPhoto() && !applet.uploadButton.isEnabled(), 5000);
        assertFalse(Arrays.asList(applet.canvasPanel.getComponents()).contains(applet.photoView));
        assertTrue(applet.videoCanvas.isVisible());
        assertTrue(applet.recordButton.isEnabled());
        assertFalse(applet.uploadButton.isEnabled());
        // Erasing the photo also sets the file extension back to .mp4.
        assertEquals(".mp4", AppletConfig.fileExtension);

        // After NO_DEVICE there is no camera, so jPhoto must leave no photo to upload.
        applet.NO_DEVICE();
        host.call("jPhoto");
        assertFalse(applet.isUploadPhoto());
    }
}

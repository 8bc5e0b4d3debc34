/*
 * Builds the text head of a multipart body, passes it to uploader.openUploadStream with offset 0
 * and the session's size, and reads the first line of the stream that comes back as the upload
 * script's answer.
 */
package com.cyveria.videoapplet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;
import java.util.Enumeration;

/**
 * Posts the recording or photo as a multipart form: the fields set by SETPARAMETER, then the file
 * part named by checkedFileName. Returns Boolean.TRUE on failure: only the script's ACCEPTED succeeds.
 */
class VideoUploadAction implements PrivilegedAction {

    final VideoUploader uploader;

    VideoUploadAction(VideoUploader uploader) {
        this.uploader = uploader;
    }

    public Object run() {
        String lineEnd = AppletConfig.multipartLineEnd;
        String separator = "--" + AppletConfig.multipartBoundary + lineEnd;
        StringBuffer form = new StringBuffer();
        // Each user post variable becomes a part of its own: separator, a Content-Disposition line
        // with the name, a blank line, then the value and a line end. With boundary B, name title
        // and value Hi, this gives --B, then Content-Disposition: form-data; name="title", then an
        // empty line, then Hi.
        for (Enumeration en = AppletConfig.userPostVariables.keys(); en.hasMoreElements();) {
            String name = (String) en.nextElement();
            form.append(separator).append("Content-Disposition: form-data; name=\"").append(name).append("\"")
                    .append(lineEnd).append(lineEnd).append(AppletConfig.userPostVariables.get(name)).append(lineEnd);
        }
        // The file part's head ends with its blank line, so whatever follows this text in the
        // stream is the part's body.
        form.append(separator).append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(AppletConfig.checkedFileName).append("\"").append(lineEnd)
                .append("Content-Type: application/octet-stream").append(lineEnd).append(lineEnd);
        InputStream answer = uploader.openUploadStream(form.toString(), 0, uploader.uploadSession.getSize(), null);
        // A null stream means the post could not be made, and that counts as a failure.
        if (answer == null) {
            return Boolean.TRUE;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(answer));
            String result = in.readLine();
            in.close();
            CyveriaVideoApplet.SystemOutPrintlnWithTime("upload script: " + result);
            // readLine gives null on an empty answer, and null is not ACCEPTED, so an empty answer
            // also counts as a failure.
            return Boolean.valueOf(!"ACCEPTED".equals(result));
        } catch (IOException e) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("upload script unreadable: " + e);
            return Boolean.TRUE;
        }
    }
}

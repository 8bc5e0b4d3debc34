package com.cyveria.videoapplet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * The simple upload mode: sends the file as the body of one post to the upload script, under the
 * name given in ?file=, on a thread started in the constructor. It ends with either errorSession or
 * successSession.
 */
public class SimpleUploadTask implements Runnable {

    private final String name;
    private final String path;
    final CyveriaVideoApplet applet;

    /**
     * params holds the file name for the server and the local path, in that order.
     */
    public SimpleUploadTask(String[] params, CyveriaVideoApplet applet) {
        this.name = params[0];
        this.path = params[1];
        this.applet = applet;
        new Thread(this).start();
    }

    public void run() {
        applet.setUploading(true);
        if (send()) {
            AppletConfig.uploadResult = "Ok";
            applet.successSession();
        } else {
            AppletConfig.uploadResult = "Error";
            applet.errorSession();
        }
    }

    private boolean send() {
        try {
            String script = AppletConfig.serverScriptUrl;
            URL url = new URL(script + (script.indexOf('?') < 0 ? "?" : "&") + "file=" + URLEncoder.encode(name, "UTF-8"));
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(path);
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            BufferedReader answer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String result = answer.readLine();
            answer.close();
            CyveriaVideoApplet.SystemOutPrintlnWithTime("upload script: " + result);
            return "ACCEPTED".equals(result);
        } catch (IOException e) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("Simple upload failed: " + e);
            return false;
        }
    }
}

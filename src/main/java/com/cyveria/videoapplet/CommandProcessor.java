/*
 * Runs a background thread that checks a queue of command strings about every 200 ms and turns
 * each one into an action on the applet, mostly by clicking one of its buttons. Other threads add
 * commands through addCommand. The constructor starts the thread itself, so the processor is live
 * as soon as it is built. shutdown clears the flag, and the loop then ends after its current pass.
 */
package com.cyveria.videoapplet;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;

class CommandProcessor
    extends Thread {
    /**
     * Volatile so the loop on this thread sees the false that shutdown writes from another thread.
     */
    private volatile boolean running = true;
    // the applet's threads add while this thread takes
    ConcurrentLinkedDeque commands = new ConcurrentLinkedDeque();

    final CyveriaVideoApplet applet;
    public CommandProcessor(CyveriaVideoApplet mainApplet) {
        applet = mainApplet;
        // The thread starts only after applet is assigned, because run reads applet for every
        // command.
        start();
    }

    public void shutdown() {
        running = false;
    }

    public void addCommand(String cmd) {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("Adding command to stack : " + cmd);
        commands.add(cmd);
    }

    public void run() {
        while (running) {
            // Each pass takes at most one command, so N queued commands need at least N × 200 ms
            // to drain.
            if (commands.size() > 0) {
                    // A command that matches none of the branches below is removed and dropped
                    // without any message.
                    String cmd = (String) commands.removeFirst();
                    if (cmd.equals("PLAY")) {
                        applet.playButton.doClick();
                    }
                    else if (cmd.equals("STOP")) {
                        applet.stopButton.doClick();
                    }
                    else if (cmd.equals("RECORD")) {
                        System.out.println("before doClick()");
                        applet.recordButton.doClick();
                    }
                    else if (cmd.equals("PAUSE")) {
                        applet.pauseButton.doClick();
                    }
                    else if (cmd.startsWith("UPLOAD")) {
                        // The name starts at index 7, after "UPLOAD" and one separator character,
                        // so "UPLOAD clip.mp4" gives "clip.mp4". A command must be at least seven
                        // characters long to reach here.
                        String name = cmd.substring(7);
                        applet.setUploadFileName(name);
                        applet.uploadButton.doClick();
                    }
                    else if (cmd.startsWith("ERASE_VIDEO")) {
                        applet.eraseVideo();
                    }
                    else if (cmd.equals("MAKE_PHOTO")) {
                        try {
                        	applet.displayPhoto();
                        }
                        catch (IOException ex1) {
                            ex1.printStackTrace();
                        }
                    }
                    else if (cmd.equals("ERASE")) {
                        applet.erasePhoto();
                    }
            }
            try {
                Thread.sleep(200);
            }
            catch (Exception ex2) {
                CyveriaVideoApplet.SystemOutPrintlnWithTime("CommandProcessor error = " +
                              ex2.getMessage());
            }
        }
    }
}

/*
 * Wraps a native capture codec in a Swing applet that previews a camera, records to a local buffer
 * file, plays it back, takes photos and uploads the result, driven both by its own buttons and by
 * script-callable methods. The constructor builds the panels. init reads platform and applet
 * settings, lays out menus and icons, claims the BusyChecker and starts a DllDownloader thread.
 * downloadingDLL waits for an AppPaths download, loads devices, starts Preview and enables Record.
 * Script calls pass isActionAllowed and are queued on a CommandProcessor, and state lives in the
 * recording, playing, paused, awaitingUpload and uploadTask fields plus static AppletConfig
 * values.
 */
package com.cyveria.videoapplet;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

/**
 * Acts as the ActionListener for the buttons and menu items it creates, as the MouseListener for
 * the progress bar and status label, and as the Runnable of the worker thread started in init.
 */
public class CyveriaVideoApplet extends JApplet implements ActionListener, MouseListener, Runnable {

    /**
     * Builds the Swing panels here so that layoutComponents can later rearrange them.
     * threadRunning starts true so the worker loop in run keeps going until destroy or delete
     * clears it. nativeStatus holds -1 until openCodec stores the NewNativeCodec result, and
     * destroy still counts -1 as a codec to release.
     */
    public CyveriaVideoApplet() {

        buildUi();
        threadRunning = true;
        nativeStatus = -1;
    }

    /**
     * Once a non-null name is stored, the upload button skips the file-pattern dialog and uploads
     * at once under this name, provided isValidFileName accepts it.
     */
    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
        SystemOutPrintlnWithTime("JS: Setting file name for upload to \"" + this.uploadFileName + "\"");
    }

    /**
     * Only logs when given "true" in any letter case and changes no state; a null argument throws
     * NullPointerException.
     */
    public void setChangedTab(String newState) {
        if (newState.equalsIgnoreCase("true")) {
            SystemOutPrintlnWithTime("tab changed event invoked and set");
        }
    }

    /**
     * Returns AppletConfig.checkedFileName, the name last accepted by checkFileName with its
     * extension added, not the field that setUploadFileName stores.
     */
    public String getUploadFileName() {
        SystemOutPrintlnWithTime("getUploadFileName: " + AppletConfig.checkedFileName);
        return AppletConfig.checkedFileName;
    }

    /**
     * Hands the flag straight to the native SetPreviewVisible; erasePhoto uses this to bring the
     * live preview back.
     */
    public void setPreviewVisible(boolean visible) {
        SetPreviewVisible(visible);
    }

    /**
     * When set before the first status report, setJSStatus, setTempPath and setJSTimer build their
     * JsCommandThread around this applet instead of this instance; destroy sets it back to null.
     */
    public void setMajorApplet(JApplet majorApplet) {
        this.majorApplet = majorApplet;
    }

    /**
     * downloadingDLL calls this only after Preview returns 0; the AudioLevelPoller receives this
     * applet and runs on its own unnamed thread.
     */
    private void startBackgroundTask() {
        new Thread(new AudioLevelPoller(this)).start();
    }

    /**
     * Reads the settings text "<quality>!<audio device>!<video device>" and applies it: the
     * quality index picks a size and a menu item, and the two names go into AppletConfig for
     * loadDevices to match. Returns true when the quality prefix parsed; every failure before that
     * applies normal quality, sets the video name to "not inited" and returns false.
     */
    boolean loadSettings(String settingsPath) {
        String settings = "";
        try {
            File settingsFile = new File(settingsPath);
            // The char buffer is sized by the file's byte length; UTF-8 decoding yields at most
            // that many chars and bytesRead trims the unused tail. A missing file has length 0 and
            // the FileInputStream then throws, which lands in the outer catch.
            char[] settingsChars = new char[(int) settingsFile.length()];
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(settingsFile), "UTF-8");
            int bytesRead = inputReader.read(settingsChars);
            inputReader.close();
            settings += new String(settingsChars, 0, bytesRead);
            // Text before the first '!' must parse as an int; a missing '!' makes substring throw
            // and a non-numeric prefix throws NumberFormatException, both ending in the outer
            // catch.
            int qualityIndex = Integer.parseInt(settings.substring(0,
                    settings.indexOf('!')));
            // Index 0 applies the low size yet selects highQualityItem, and 2 applies the high
            // size yet selects lowQualityItem, matching the labels layoutComponents gives those
            // items and the sizes actionPerformed applies for them; any other number falls back to
            // normal.
            switch (qualityIndex) {
                case 0:
                    SystemOutPrintlnWithTime("case 0 quality set");
                    applyQuality(AppletConfig.lowQualityWidth, AppletConfig.lowQualityHeight);
                    highQualityItem.setSelected(true);
                    break;

                case 1:
                    SystemOutPrintlnWithTime("case 1 quality set");
                    applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight);
                    normalQualityItem.setSelected(true);
                    break;

                case 2:
                    SystemOutPrintlnWithTime("case 2 quality set");
                    applyQuality(AppletConfig.highQualityWidth, AppletConfig.highQualityHeight);
                    lowQualityItem.setSelected(true);
                    break;

                default:
                    SystemOutPrintlnWithTime("default quality set");
                    applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight);
                    normalQualityItem.setSelected(true);
                    break;
            }
            try {
                // The audio name is the text between the first and second '!'. When there is no
                // second '!', substring gets -1 as its end and throws, so the name becomes null,
                // which loadDevices treats as no remembered audio device.
                AppletConfig.audioDeviceName = settings.substring(1 + settings.indexOf('!'), settings.indexOf('!', 1 + settings.indexOf('!')));
            } catch (Exception e) {
                AppletConfig.audioDeviceName = null;
            }
            try {
                // The video name is everything after the second '!'. For "1!Mic!Cam" the method
                // applies normal quality, selects normalQualityItem, and stores "Mic" as the audio
                // name and "Cam" as the video name.
                AppletConfig.videoDeviceName = settings.substring(1 + settings.indexOf('!', 1 + settings.indexOf('!')));
                SystemOutPrintlnWithTime("xml " + AppletConfig.videoDeviceName);
            } catch (Exception e) {
                SystemOutPrintlnWithTime("file not found. default normalQuality video " + AppletConfig.normalQualityWidth + " audio " + AppletConfig.normalQualityHeight);
                applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight);
                // "not inited" is the marker isActionAllowed compares against before it allows a
                // photo.
                AppletConfig.videoDeviceName = "not inited";
            }
            // True here means the quality prefix parsed even if a device name fell back; openCodec
            // runs the same macOS quality step either way.
            return true;
        } catch (Throwable e) {
            SystemOutPrintlnWithTime("file not found. default normalQuality video " + AppletConfig.normalQualityWidth + " audio " + AppletConfig.normalQualityHeight);
            applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight);
            AppletConfig.videoDeviceName = "not inited";
        }
        return false;
    }

    /**
     * Writes through a privileged SettingsSaver, so the file write is checked against this code's
     * permissions rather than those of callers further up the stack, such as script. It runs after
     * device loading, after each device switch and after each quality change.
     */
    private void saveSettings(String path) {
        AccessController.doPrivileged(new SettingsSaver(this, path));
    }

    /**
     * Returns defaultVal only when the applet tag lacks the key; an empty value is returned
     * unchanged.
     */
    public String getParameter_(String key, String defaultVal) {
        String value = getParameter(key);
        if (value == null) {
            return defaultVal;
        } else {
            return value;
        }
    }

    /**
     * Runs once at applet start, in this order: platform flags, then AppletConfig parameters, then
     * layoutComponents, which reads AppletConfig flags, then the busy check and the background
     * threads. An early return for a 64-bit Windows JVM or a busy device leaves the rest undone.
     */
    @Override
    public void init() {
        SystemOutPrintlnWithTime("INIT BEGIN: " + formatTime(System.currentTimeMillis()));
        String os = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");

        String dataModel = System.getProperty("sun.arch.data.model");
        SystemOutPrintlnWithTime("arch " + osArch);

        SystemOutPrintlnWithTime("OS: " + os);
        SystemOutPrintlnWithTime("OS version: " + osVersion);

        // Any OS name that does not start with "Windows" counts as macOS here, so every
        // non-Windows system takes the macOS branches below.
        AppletConfig.isMacOs = !os.startsWith("Windows");
        uploadDialog = new FilePatternDialog(this);
        // Only version strings starting "10.6" or "10.7" count; a macOS with any other version
        // turns on quickTimePlayback just below.
        AppletConfig.isSnowLeopardOrLion = osVersion.startsWith("10.6") || osVersion.startsWith("10.7");
        // Only an "x86_64" architecture string counts as 64-bit for is32Bit.
        AppletConfig.is32Bit = !osArch.startsWith("x86_64");

        if (AppletConfig.isMacOs && !AppletConfig.isSnowLeopardOrLion) {
            AppletConfig.quickTimePlayback = true;
        }
        SystemOutPrintlnWithTime("sunArchDataModel: " + dataModel);

        // On Windows with a 64-bit JVM, init shows an error dialog, calls destroy and returns, so
        // nothing else is built and no thread is started.
        if (!AppletConfig.isMacOs && dataModel.equalsIgnoreCase("64")) {
            JOptionPane.showMessageDialog(this, AppletConfig.browser64BitMessage, AppletConfig.jvm64BitTitle, JOptionPane.ERROR_MESSAGE);
            destroy();
            return;
        }

        uploadTask = null;

        // params holds the default level-indicator settings that layoutComponents later passes to
        // RecordLevelIndicator.
        params = initParam();
        dllDownloader = null;

        // With quickTimePlayback, ready stays false when QuickTimePlayer cannot be built;
        // errorSession later uses ready to decide whether Play comes back on.
        if (AppletConfig.quickTimePlayback) {
            try {
                quickTimePlayer = new QuickTimePlayer(this);
                ready = true;
            } catch (Throwable ex) {
                SystemOutPrintlnWithTime("Unable init QuickTime");
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(this, AppletConfig.quickTimeWarning, AppletConfig.quickTimeFailedTitle, JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            ready = true;
        }

        SystemOutPrintlnWithTime("VERSION: 2.2.40");
        SystemOutPrintlnWithTime("VM Hash Code is : " + Runtime.getRuntime().hashCode());
        SystemOutPrintlnWithTime("My Hash Code is : " + hashCode());

        // The new AppletConfig instance is not stored, so it is built only for its constructor's
        // effect; the rest of the class reads AppletConfig's static fields.
        new AppletConfig(this);
        AppletConfig.readAppletParameters();

        // In compact mode status goes only to script, with code 100 and a blank text; otherwise
        // the on-screen label shows the stopped message with a blank time.
        if (AppletConfig.compactInterface) {
            setJSStatus(" ", 100);
            setJSTimer(" ");
        } else {
            setStatus(AppletConfig.stoppedMessage, " ");
        }

        // Host and registration errors take priority over the server-script and key-file errors.
        // Each case only writes a status line, and init goes on to build the interface in every
        // case.
        if (!AppletConfig.hostRejected && !AppletConfig.registrationExpired) {
            if (AppletConfig.serverScriptMissing) {
                AppletConfig.overwriteConfirmed = true;
                setStatus(AppletConfig.serverScriptError, true);
            }

            if (AppletConfig.connectionFailed) {
                AppletConfig.overwriteConfirmed = true;
                setStatus(AppletConfig.keyFileServerError, true);
            }
            if (!AppletConfig.overwriteConfirmed) {
            }
        } else {
            if (AppletConfig.hostRejected) {
                setStatus(AppletConfig.incorrectDomainError, true);
            } else if (AppletConfig.registrationExpired) {
                setStatus(AppletConfig.licenseExpiredError, true);
            }
        }

        // layoutComponents runs after the parameters are read because it sizes panels and menus
        // from AppletConfig flags; validate and repaint then show the result before the pause.
        layoutComponents();
        validate();
        repaint();
        // The one-second sleep blocks init itself; an interruption is only logged and init carries
        // on.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            SystemOutPrintlnWithTime("Sleep interrupted");
        }
        // When the shared BusyChecker reports busy, this instance sets nothingDo and nativeStatus
        // -2 and shows error 97, so destroy later skips releasing the checker and the native
        // codec. Otherwise it acquires the checker before starting any thread.
        busyChecker = BusyChecker.getInstance();
        SystemOutPrintlnWithTime("n.isBusy()=" + busyChecker.isBusy());
        if (!busyChecker.isBusy()) {
            busyChecker.acquire();
            // Starts at most one worker thread per applet; run only sleeps until threadRunning
            // turns false.
            if (workerThread == null) {
                workerThread = new Thread(this);
                workerThread.start();
            }
            // With quickTimePlayback a MyCanvas fills the video area; without it, downloadingDLL
            // adds a CyveriaCocoaComponent on macOS instead.
            if (AppletConfig.quickTimePlayback) {
                videoCanvas = new MyCanvas();
                canvasPanel.add(videoCanvas);
                SystemOutPrintlnWithTime("creating and adding Canvas");
            }
            // DllDownloader runs on its own thread, so init returns without waiting for it.
            new Thread(new DllDownloader(this)).start();

            SystemOutPrintlnWithTime("INIT DONE: " + formatTime(System.currentTimeMillis()));
        } else {
            nothingDo = true;
            nativeStatus = -2;

            showError(97, this);
            return;
        }
    }

    /**
     * downloadingDLL calls this on macOS without quickTimePlayback, before devices are loaded and
     * Preview starts; needRepaintCallback repaints whatever videoCanvas then holds.
     */
    private void createCocoaComponent() {
        videoCanvas = new CyveriaCocoaComponent();

        canvasPanel.add(videoCanvas);
        SystemOutPrintlnWithTime("CocoaComponent created");
    }

    /**
     * Does nothing while videoCanvas is still null, which stays the case on Windows, where neither
     * canvas is created.
     */
    public void needRepaintCallback() {
        if (videoCanvas != null) {
            videoCanvas.repaint();
        }
    }

    /**
     * Splits a millisecond count since the epoch into clock parts with no time zone applied and no
     * zero padding: 3,723,004 ms gives 1:2:3.4, since 3723 % 60 = 3 seconds, 62 % 60 = 2 minutes
     * and 1 hour.
     */
    private String formatTime(long time) {
        millis = time % 1000L;
        seconds = (time / 1000L) % 60L;
        minutes = (time / 60000L) % 60L;
        hours = (time / 3600000L) % 24L;
        return hours + ":" + minutes + ":" + seconds + "." + millis;
    }

    /**
     * Called once from init after parameters are read. It reshapes the panels buildUi made, builds
     * the menus, loads icons, disables every control until the native side is ready, and finally
     * sets guiReady, which openCodec waits for.
     */
    private void layoutComponents() {
        // A small frame switches to a 176x144 video area and 27x20 buttons. Each component is
        // removed and added again because GridConstraints are fixed when a component is added; the
        // button columns stay play 0, record 1, pause 2, stop 3, upload 4.
        if (AppletConfig.smallFrame) {
            mainPanel.remove(canvasPanel);
            if (AppletConfig.compactInterface) {
                mainPanel.add(canvasPanel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, new Dimension(176, 144), new Dimension(176, 144), new Dimension(176, 144), 0, false));
            } else {
                mainPanel.add(canvasPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 0, new Dimension(176, 144), new Dimension(176, 144), new Dimension(176, 144), 0, false));
            }
            buttonPanel.remove(playButton);
            buttonPanel.add(playButton, new GridConstraints(0, 0, 1, 1, 0, 1, 0, 0, new Dimension(27, 20), new Dimension(27, 20), new Dimension(27, 20), 0, false));
            buttonPanel.remove(stopButton);
            buttonPanel.add(stopButton, new GridConstraints(0, 3, 1, 1, 0, 1, 0, 0, new Dimension(27, 20), new Dimension(27, 20), new Dimension(27, 20), 0, false));
            buttonPanel.remove(recordButton);
            buttonPanel.add(recordButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, new Dimension(27, 20), new Dimension(27, 20), new Dimension(27, 20), 0, false));
            buttonPanel.remove(pauseButton);
            buttonPanel.add(pauseButton, new GridConstraints(0, 2, 1, 1, 0, 1, 0, 0, new Dimension(27, 20), new Dimension(27, 20), new Dimension(27, 20), 0, false));
            buttonPanel.remove(uploadButton);
            buttonPanel.add(uploadButton, new GridConstraints(0, 4, 1, 1, 0, 1, 0, 0, new Dimension(27, 20), new Dimension(27, 20), new Dimension(27, 20), 0, false));
            controlPanel.remove(statusPanel);
            controlPanel.add(statusPanel, new GridConstraints(3, 1, 1, 1, 0, 3, 5, 0, new Dimension(182, -1), new Dimension(182, -1), new Dimension(182, -1), 0, false));
            statusLabel.setFont(statusLabel.getFont().deriveFont(0, 11F));
            statusPanel.remove(statusLabel);
            statusPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 3, new Dimension(110, -1), new Dimension(110, -1), new Dimension(110, -1), 0, false));
            timeLabel.setFont(timeLabel.getFont().deriveFont(0, 11F));
        }
        // With no video the canvas panel is removed entirely, so only the controls remain.
        if (AppletConfig.noVideo) {
            mainPanel.remove(canvasPanel);
        }
        menuBar = new JMenuBar();
        optionsMenu = new JMenu(AppletConfig.optionsLabel);
        qualityMenu = new JMenu(AppletConfig.qualityLabel);
        videoDevicesMenu = new JMenu(AppletConfig.videoDeviceLabel);
        audioDevicesMenu = new JMenu(AppletConfig.audioDeviceLabel);
        // The three quality items share bgQuality so only one can be selected; normal starts
        // selected, matching the normal quality applied when no settings file is read.
        ButtonGroup bgQuality = new ButtonGroup();
        ButtonGroup bgRatio = new ButtonGroup();
        // highQualityItem carries the low label and lowQualityItem the high label; loadSettings,
        // actionPerformed and switchDevice all pair each item with the size that matches its
        // label.
        highQualityItem = new JRadioButtonMenuItem(AppletConfig.lowLabel);
        normalQualityItem = new JRadioButtonMenuItem(AppletConfig.normalLabel);
        normalQualityItem.setSelected(true);
        lowQualityItem = new JRadioButtonMenuItem(AppletConfig.highLabel);
        bgQuality.add(highQualityItem);
        bgQuality.add(normalQualityItem);
        bgQuality.add(lowQualityItem);
        highQualityItem.addActionListener(this);
        normalQualityItem.addActionListener(this);
        lowQualityItem.addActionListener(this);
        qualityMenu.add(highQualityItem);
        qualityMenu.add(normalQualityItem);
        qualityMenu.add(lowQualityItem);
        // The 1:1 and 1:2 items are grouped and get this listener, and the frame-size menu joins
        // the options menu only in the default frame, neither small nor large.
        ratio1to1Item = new JRadioButtonMenuItem("1:1");
        ratio1to2Item = new JRadioButtonMenuItem("1:2");
        ratio1to2Item.setSelected(true);
        bgRatio.add(ratio1to1Item);
        bgRatio.add(ratio1to2Item);
        ratioMenu = new JMenu(AppletConfig.frameSizeLabel);
        ratioMenu.add(ratio1to1Item);
        ratioMenu.add(ratio1to2Item);
        if (!AppletConfig.smallFrame && !AppletConfig.largeFrame) {
            optionsMenu.add(ratioMenu);
        }
        ratio1to1Item.addActionListener(this);
        ratio1to2Item.addActionListener(this);
        helpMenuItem = new JMenuItem(AppletConfig.aboutLabel);
        helpMenuItem.addActionListener(this);
        downloadHelpItem = new JMenuItem(AppletConfig.helpLabel);
        downloadHelpItem.addActionListener(this);
        helpMenu = new JMenu(AppletConfig.helpTitle);
        helpMenu.add(downloadHelpItem);
        // The About item is added to the help menu only when AppletConfig.serverPresent is set.
        if (!AppletConfig.serverPresent) {
        } else {
            helpMenu.add(helpMenuItem);
        }
        optionsMenu.add(qualityMenu);
        optionsMenu.add(videoDevicesMenu);
        optionsMenu.add(audioDevicesMenu);
        menuBar.add(optionsMenu);
        menuBar.add(helpMenu);
        // Both menus start disabled; openCodec enables them after a successful codec start, and
        // downloadingDLL enables them when AppletConfig.initialized is false.
        downloadHelpItem.setEnabled(AppletConfig.helpEnabled);
        optionsMenu.setEnabled(false);
        helpMenu.setEnabled(false);
        // One MenuStateListener is shared by the options and help menus.
        MenuStateListener msl = new MenuStateListener(this);
        optionsMenu.addMenuListener(msl);
        helpMenu.addMenuListener(msl);
        // The progress bar stays disabled until playback starts; clicks on it reach mouseClicked,
        // which turns them into seek positions.
        progressBar = new JProgressBar();
        progressBar.setEnabled(false);
        progressBar.setValue(0);
        progressBar.addMouseListener(this);
        progressBar.setBackground(Color.LIGHT_GRAY);
        mainPanel.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 180)));
        menuBar.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 180)));
        // The default GIF icons are loaded from /images on the classpath; applyDarkTheme replaces
        // them with per-state JPEG sets.
        micGifIcon = new ImageIcon(getClass().getResource("/images/mic.gif"));
        playGifIcon = new ImageIcon(getClass().getResource("/images/play.gif"));
        recordGifIcon = new ImageIcon(getClass().getResource("/images/rec.gif"));
        stopGifIcon = new ImageIcon(getClass().getResource("/images/stop.gif"));
        pauseGifIcon = new ImageIcon(getClass().getResource("/images/pause.gif"));
        uploadGifIcon = new ImageIcon(getClass().getResource("/images/upload.gif"));
        pauseDisabledGifIcon = new ImageIcon(getClass().getResource("/images/pauseD.gif"));
        loadingIcon = new ImageIcon(getClass().getResource("/images/loading.gif"));
        playButton.setIcon(playGifIcon);
        recordButton.setIcon(recordGifIcon);
        stopButton.setIcon(stopGifIcon);
        pauseButton.setIcon(pauseGifIcon);
        uploadButton.setIcon(uploadGifIcon);
        // On macOS every button gets a 2-pixel top margin and no side or bottom margin.
        if (AppletConfig.isMacOs) {
            recordButton.setMargin(new Insets(2, 0, 0, 0));
            playButton.setMargin(new Insets(2, 0, 0, 0));
            stopButton.setMargin(new Insets(2, 0, 0, 0));
            pauseButton.setMargin(new Insets(2, 0, 0, 0));
            uploadButton.setMargin(new Insets(2, 0, 0, 0));
        }
        recordButton.addActionListener(this);
        playButton.addActionListener(this);
        pauseButton.addActionListener(this);
        stopButton.addActionListener(this);
        uploadButton.addActionListener(this);
        // Every transport button starts disabled and unfocusable; downloadingDLL enables Record
        // once Preview has been started.
        playButton.setEnabled(false);
        stopButton.setEnabled(false);
        pauseButton.setEnabled(false);
        uploadButton.setEnabled(false);
        recordButton.setEnabled(false);
        playButton.setFocusable(false);
        stopButton.setFocusable(false);
        pauseButton.setFocusable(false);
        uploadButton.setFocusable(false);
        recordButton.setFocusable(false);
        statusLabel.addMouseListener(this);
        // The level indicator takes params from initParam plus colours and width from
        // initParametersOfLevelIndicator, which reads controlPanel's background, so controlPanel
        // must already exist here.
        levelIndicator = new RecordLevelIndicator(params, initParametersOfLevelIndicator(), controlPanel);
        levelIndicator.setOpaque(false);
        levelIndicator.setDoubleBuffered(true);
        indicatorHolder.add(levelIndicator, "Center");
        micLabel = new JLabel();
        micLabel.setIcon(micGifIcon);
        micPanel.add(micLabel, "Center");
        topPanel.setLayout(new BorderLayout());
        topPanel.add(progressBar, "Center");
        canvasPanel.setLayout(new BorderLayout(0, 0));

        // The loading animation fills canvasPanel until downloadingDLL removes it, on success and
        // on failure alike.
        loadingLabel = new JLabel(loadingIcon);

        canvasPanel.add(loadingLabel);
        setContentPane(mainPanel);
        // Compact mode hides the progress bar, microphone, buttons and status, and re-adds the
        // level indicator at 176 pixels in a small frame or 320 otherwise; status then reaches
        // only script.
        if (AppletConfig.compactInterface) {
            topPanel.setVisible(false);
            micPanel.setVisible(false);
            buttonPanel.setVisible(false);
            statusPanel.setVisible(false);
            controlPanel.remove(indicatorPanel);
            if (AppletConfig.smallFrame) {
                controlPanel.add(indicatorPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 0, new Dimension(176, -1), new Dimension(176, -1), new Dimension(176, -1), 0, false));
            } else {
                controlPanel.add(indicatorPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 0, 0, new Dimension(320, -1), new Dimension(320, -1), new Dimension(320, -1), 0, false));
            }
        }
        // The menu bar is attached here only when it is to be shown; openCodec attaches it again
        // in the non-compact case before measuring its height.
        if (!AppletConfig.compactInterface || AppletConfig.showMenu) {
            setJMenuBar(menuBar);
        }
        // guiReady releases openCodec's wait loop; AppletShower is then queued on the Swing event
        // thread.
        guiReady = true;
        SystemOutPrintlnWithTime("GUI INITED");
        SwingUtilities.invokeLater(new AppletShower(this));
    }

    /**
     * Re-skins the interface in black with orange text and per-state JPEG button icons. It needs a
     * non-compact large or small frame, because only those set prefix and the button size used for
     * the resource paths and GridConstraints below.
     */
    private void applyDarkTheme() {
        BlackMenuBarUI menuBarUI = new BlackMenuBarUI();
        BlackMenuUI menuUI = new BlackMenuUI();
        menuBar.setUI(menuBarUI);
        optionsMenu.setUI(menuUI);
        Dimension indicatorDimension = null;
        String prefix = null;
        if (!AppletConfig.compactInterface && AppletConfig.largeFrame) {
            indicatorDimension = new Dimension(48, 40);
            prefix = "/images/mobatalk/large/";
        }
        if (!AppletConfig.compactInterface && AppletConfig.smallFrame) {
            indicatorDimension = new Dimension(27, 22);
            prefix = "/images/mobatalk/small/";
        }

        // The help menu is removed from the menu bar in this theme.
        progressBar.setForeground(new Color(80, 80, 80));
        menuBar.remove(helpMenu);
        microphoneIcon = new ImageIcon(getClass().getResource(prefix + "microphone.jpg"));
        pauseActiveIcon = new ImageIcon(getClass().getResource(prefix + "act_pause.jpg"));
        pauseDisabledIcon = new ImageIcon(getClass().getResource(prefix + "dis_pause.jpg"));
        pausePressedIcon = new ImageIcon(getClass().getResource(prefix + "down_pause.jpg"));
        pauseRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_pause.jpg"));
        pausePressedOnIcon = new ImageIcon(getClass().getResource(prefix + "down_on_pause.jpg"));
        playActiveIcon = new ImageIcon(getClass().getResource(prefix + "act_play.jpg"));
        playDisabledIcon = new ImageIcon(getClass().getResource(prefix + "dis_play.jpg"));
        playPressedIcon = new ImageIcon(getClass().getResource(prefix + "down_play.jpg"));
        playRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_play.jpg"));
        stopActiveIcon = new ImageIcon(getClass().getResource(prefix + "act_stop.jpg"));
        stopDisabledIcon = new ImageIcon(getClass().getResource(prefix + "dis_stop.jpg"));
        stopPressedIcon = new ImageIcon(getClass().getResource(prefix + "down_stop.jpg"));
        stopRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_stop.jpg"));
        recordActiveIcon = new ImageIcon(getClass().getResource(prefix + "act_record.jpg"));
        recordDisabledIcon = new ImageIcon(getClass().getResource(prefix + "dis_record.jpg"));
        recordPressedIcon = new ImageIcon(getClass().getResource(prefix + "down_record.jpg"));
        recordRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_record.jpg"));
        uploadActiveIcon = new ImageIcon(getClass().getResource(prefix + "act_upload.jpg"));
        uploadDisabledIcon = new ImageIcon(getClass().getResource(prefix + "dis_upload.jpg"));
        uploadPressedOnIcon = new ImageIcon(getClass().getResource(prefix + "down_on_upload.jpg"));
        uploadRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_upload.jpg"));
        playRolloverIcon = new ImageIcon(getClass().getResource(prefix + "hov_play.jpg"));
        recordButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        playButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        stopButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        pauseButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        uploadButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        playButton.setIcon(playActiveIcon);
        recordButton.setIcon(recordActiveIcon);
        stopButton.setIcon(stopActiveIcon);
        pauseButton.setIcon(pauseActiveIcon);
        uploadButton.setIcon(uploadActiveIcon);
        playButton.setPressedIcon(playPressedIcon);
        recordButton.setPressedIcon(recordPressedIcon);
        stopButton.setPressedIcon(stopPressedIcon);
        pauseButton.setPressedIcon(pausePressedIcon);
        uploadButton.setPressedIcon(uploadPressedOnIcon);
        playButton.setDisabledIcon(playDisabledIcon);
        recordButton.setDisabledIcon(recordDisabledIcon);
        stopButton.setDisabledIcon(stopDisabledIcon);
        pauseButton.setDisabledIcon(pauseDisabledIcon);
        uploadButton.setDisabledIcon(uploadDisabledIcon);
        recordButton.setRolloverIcon(recordRolloverIcon);
        stopButton.setRolloverIcon(stopRolloverIcon);
        pauseButton.setRolloverIcon(pauseRolloverIcon);
        playButton.setRolloverIcon(playRolloverIcon);
        uploadButton.setRolloverIcon(uploadRolloverIcon);
        menuBar.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        mainPanel.setBorder(null);
        mainPanel.setBackground(Color.BLACK);
        topPanel.setBackground(Color.BLACK);
        micPanel.setBackground(Color.BLACK);
        buttonPanel.setBackground(Color.BLACK);
        statusPanel.setBackground(Color.BLACK);
        controlPanel.setBackground(Color.BLACK);
        indicatorHolder.setBackground(Color.BLACK);
        indicatorPanel.setBackground(Color.BLACK);
        // Three 2-pixel black panels frame the video area on the east, south and west.
        JPanel borderEast = new JPanel();
        JPanel borderSouth = new JPanel();
        JPanel borderWest = new JPanel();
        borderSouth.setBackground(Color.BLACK);
        borderEast.setBackground(Color.BLACK);
        borderWest.setBackground(Color.BLACK);
        borderEast.setMinimumSize(new Dimension(2, 2));
        borderEast.setMaximumSize(new Dimension(2, 2));
        borderEast.setPreferredSize(new Dimension(2, 2));
        borderWest.setMinimumSize(new Dimension(2, 2));
        borderWest.setMaximumSize(new Dimension(2, 2));
        borderWest.setPreferredSize(new Dimension(2, 2));
        canvasPanel.add(borderEast, "East");
        canvasPanel.add(borderSouth, "South");
        canvasPanel.add(borderWest, "West");
        statusLabel.setForeground(Color.ORANGE);
        timeLabel.setForeground(Color.ORANGE);
        micLabel.setIcon(microphoneIcon);
        buttonPanel.remove(playButton);
        // The buttons are added back at the theme's size in the same column order: play, record,
        // pause, stop, upload.
        buttonPanel.add(playButton, new GridConstraints(0, 0, 1, 1, 0, 1, 0, 0, indicatorDimension, indicatorDimension, indicatorDimension, 0, false));
        buttonPanel.remove(stopButton);
        buttonPanel.add(stopButton, new GridConstraints(0, 3, 1, 1, 0, 1, 0, 0, indicatorDimension, indicatorDimension, indicatorDimension, 0, false));
        buttonPanel.remove(recordButton);
        buttonPanel.add(recordButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, indicatorDimension, indicatorDimension, indicatorDimension, 0, false));
        buttonPanel.remove(pauseButton);
        buttonPanel.add(pauseButton, new GridConstraints(0, 2, 1, 1, 0, 1, 0, 0, indicatorDimension, indicatorDimension, indicatorDimension, 0, false));
        buttonPanel.remove(uploadButton);
        buttonPanel.add(uploadButton, new GridConstraints(0, 4, 1, 1, 0, 1, 0, 0, indicatorDimension, indicatorDimension, indicatorDimension, 0, false));
    }

    /**
     * Fills the video or audio menu from the native device list and picks one. A remembered name
     * from the settings file wins; failing that, audio takes the device flagged default, and video
     * takes the last listed device. On macOS the video menu also gets a no-device item. Any
     * exception is printed and ends the scan.
     */
    private void loadDevices(boolean video) {
        try {
            // total is a one-element out-parameter the native call fills with the device count.
            int total[] = new int[1];
            boolean success = false;
            boolean selected = false;
            int errorCode = GetNumberOfDevices(video, total);
            ButtonGroup group = new ButtonGroup();
            SystemOutPrintlnWithTime("GetNumberOfDeviceMenu " + total[0]);
            SystemOutPrintlnWithTime("remembered " + AppletConfig.videoDeviceName);
            SystemOutPrintlnWithTime("remembered " + AppletConfig.audioDeviceName);
            SystemOutPrintlnWithTime("VIdeo type " + video);

            // A non-zero native error code leaves the menu empty and skips all selection.
            if (errorCode != 0) {
                SystemOutPrintlnWithTime("Error: getting number of device");
                return;
            }
            // On Windows a single video entry is reported as no camera with error 1; the loop
            // below still adds that entry and renames it if its native name is "no device".
            if (!AppletConfig.isMacOs && total[0] == 1 && video == true) {
                SystemOutPrintlnWithTime("no video device in system ");
                showError(1, this);
            }
            if (!AppletConfig.isMacOs && total[0] == 0 && video == false) {
                showError(2, this);
            }
            if (AppletConfig.isMacOs && total[0] == 0 && video == false) {
                SystemOutPrintlnWithTime("0 audio devices on Mac");
                showError(2, this);
            }
            // On macOS with no cameras the video menu gets one synthetic no-device item, which is
            // selected and used at once, and noVideo is set.
            if (AppletConfig.isMacOs && video == true && total[0] == 0) {
                SystemOutPrintlnWithTime("0 video devices on Mac");
                showError(1, this);
                DeviceInfo option = new DeviceInfo();
                option.setVideo(true);
                // "NO_DEVICE" is the identifier UseDevice receives for the no-video choice, the
                // same one downloadingDLL passes when noVideo is set.
                option.setIdentifier("NO_DEVICE".getBytes("UTF-8"));
                option.setName(AppletConfig.noDeviceText);
                ChoiceMenuItem mi = new ChoiceMenuItem(option.getName());
                mi.addActionListener(this);
                mi.setOption(option);
                group.add(mi);
                videoDevicesMenu.add(mi);
                mi.setSelected(true);
                useDevice(option);
                AppletConfig.noVideo = true;
            }
            for (int i = 0; i < total[0]; i++) {
                DeviceInfo option = new DeviceInfo();
                option.setVideo(video);
                option.setIndex(i);
                // The native side writes NUL-terminated names into 256-byte buffers; trimNulBytes
                // cuts them at the first zero byte before they are decoded as UTF-8.
                byte getDeviceName[] = new byte[255 + 1];
                byte getDeviceSymbolicLink[] = new byte[255 + 1];
                boolean isDefault[] = new boolean[1];
                errorCode = GetDeviceData(option.isVideo(), option.getIndex(), getDeviceName, getDeviceSymbolicLink, isDefault);
                if (errorCode == 0) {
                    // A native name of "no device", in any letter case, is shown with the
                    // configured no-device text and forced to count as video.
                    if (new String(trimNulBytes(getDeviceName, (byte) 0), "UTF-8").equalsIgnoreCase("no device")) {
                        SystemOutPrintlnWithTime("noDevice value before set " + AppletConfig.noDeviceText);
                        option.setName(AppletConfig.noDeviceText);
                        option.setVideo(true);
                    } else {
                        option.setName(new String(trimNulBytes(getDeviceName, (byte) 0), "UTF-8"));
                    }
                    option.setIdentifier(trimNulBytes(getDeviceSymbolicLink, (byte) 0));
                    option.setDefault(isDefault[0]);
                    ChoiceMenuItem mi = new ChoiceMenuItem(option.getName());
                    mi.addActionListener(this);
                    mi.setOption(option);
                    group.add(mi);
                    // Only the last index sets defaultDevice, and only when its data was read; the
                    // video fallback after the loop uses it.
                    if (i == total[0] - 1) {
                        defaultDevice = option;
                    }
                    // Video items are inserted at the top, so the menu lists them in reverse order
                    // and item 0 is the last device, the same one stored in defaultDevice; audio
                    // items are appended in order.
                    if (option.isVideo()) {
                        videoDevicesMenu.add(mi, 0);
                    } else {
                        audioDevicesMenu.add(mi);
                    }
                    SystemOutPrintlnWithTime("setDefault " + success);
                    SystemOutPrintlnWithTime("Messages.VideoDevice " + AppletConfig.videoDeviceName + " device is video " + option.isVideo() +
                            " getDeviceName " + option.getName());
                    // A video entry whose name matches the remembered one, ignoring case, is used
                    // and selected.
                    if (option.isVideo() && AppletConfig.videoDeviceName.equalsIgnoreCase(option.getName())) {
                        useDevice(option);
                        mi.setSelected(true);
                        success = true;
                        AppletConfig.videoDeviceName = option.getName();
                        SystemOutPrintlnWithTime("setDefault " + success + " isVideoDev " + option.isVideo());
                        SystemOutPrintlnWithTime("video block 1");
                    } else if (option.isVideo() == false && AppletConfig.audioDeviceName != null && AppletConfig.audioDeviceName.equalsIgnoreCase(option.getName())) {
                        useDevice(option);
                        mi.setSelected(true);
                        success = true;
                        SystemOutPrintlnWithTime("sound block 1");
                    } else if (option.isVideo() == false && option.isDefault() && !success) {
                        useDevice(option);
                        mi.setSelected(true);
                        success = true;
                        SystemOutPrintlnWithTime("sound block 2");
                    }
                    // On macOS, right after the last video entry, a no-device item is appended at
                    // the bottom of the video menu, letting it offer running without a camera.
                    if (AppletConfig.isMacOs && i == total[0] - 1 && video) {
                        DeviceInfo noVideoOption = new DeviceInfo();
                        noVideoOption.setVideo(true);
                        noVideoOption.setIdentifier("NO_DEVICE".getBytes("UTF-8"));
                        noVideoOption.setName(AppletConfig.noDeviceText);
                        ChoiceMenuItem noVideoItem = new ChoiceMenuItem(noVideoOption.getName());
                        noVideoItem.addActionListener(this);
                        noVideoItem.setOption(noVideoOption);
                        group.add(noVideoItem);
                        videoDevicesMenu.add(noVideoItem);
                        if (total[0] == 0) {
                            useDevice(noVideoOption);
                            noVideoItem.setSelected(true);
                            AppletConfig.videoDeviceName = AppletConfig.noDeviceText;
                            SystemOutPrintlnWithTime("Use NO DEVICE");
                            success = true;
                        }
                    }
                } else {
                    SystemOutPrintlnWithTime("Error: getting device data");
                    continue;
                }
            }

            // When no video name matched, the last listed device (defaultDevice, menu item 0) is
            // used and selected, and its name becomes the remembered one unless it is the
            // no-device text.
            if (!success && video) {
                useDevice(defaultDevice);
                videoDevicesMenu.getItem(0).setSelected(true);
                selected = true;
                if (!defaultDevice.getName().equals(AppletConfig.noDeviceText)) {
                    AppletConfig.videoDeviceName = defaultDevice.getName();
                }
                SystemOutPrintlnWithTime("1st device chosen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the chosen identifier in videoDeviceId or audioDeviceId before passing it to the
     * native UseDevice; the native result is only logged.
     */
    private void useDevice(DeviceInfo device) {
        if (device.isVideo()) {
            videoDeviceId = device.getIdentifier();
        } else {
            audioDeviceId = device.getIdentifier();
        }
        int res = UseDevice(device.isVideo(), device.getIdentifier());
        SystemOutPrintlnWithTime("UseDevice " + res);
    }

    /**
     * Returns a copy up to the first zero byte: for 'C','a','m',0 it returns the 3 bytes "Cam".
     * When the first byte is zero, or no zero byte exists, length stays 0 and the whole original
     * array is returned.
     */
    private byte[] trimNulBytes(byte data[], byte nulValue) {
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\0') {
                length = i;
                break;
            }
        }

        if (length != 0) {
            byte res[] = new byte[length];
            System.arraycopy(data, 0, res, 0, res.length);
            return res;

        } else {
            return data;
        }

    }

    /**
     * Only logs; the applet's work is started from init and the background threads, not here.
     */
    @Override
    public void start() {
        SystemOutPrintlnWithTime("START BEGIN: " + formatTime(System.currentTimeMillis()));
        SystemOutPrintlnWithTime("START DONE: " + formatTime(System.currentTimeMillis()));
    }

    /**
     * Maps a numeric code to a dialog; suppressDialogs hides the dialog, and with it the script
     * status for codes 1 and 97, but not the disabling of controls. Codes 2, 4, 5, 10 and 97
     * disable Record, Play, Pause, Upload and the frame-size and options menus; 1, 3, 6, 7 and 9
     * only report. With hideCameraError, codes 1 and 97 go to script as STATUS_CAMERA_NOT_DETECTED
     * or STATUS_CAMERA_BUSY instead. Unknown codes do nothing.
     */
    public void showError(int errorCode, Component parentComponent) {
        switch (errorCode) {
            case 1:
                if (!AppletConfig.suppressDialogs) {
                    if (!AppletConfig.hideCameraError) {
                        JOptionPane.showMessageDialog(parentComponent, AppletConfig.cameraNotDetectedMessage, AppletConfig.cameraNotDetectedText, JOptionPane.ERROR_MESSAGE);
                    } else {
                        setJSStatus(AppletConfig.cameraNotDetectedMessage, AppletConfig.STATUS_CAMERA_NOT_DETECTED);
                    }
                }
                break;

            case 2:
            {
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.soundCardMessage, AppletConfig.soundCardTitle, JOptionPane.ERROR_MESSAGE);
                }
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                uploadButton.setEnabled(false);
                ratioMenu.setEnabled(false);
                optionsMenu.setEnabled(false);
                break;
            }

            case 3:
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.lowDiskSpaceMessage, AppletConfig.diskErrorTitle, JOptionPane.ERROR_MESSAGE);
                }
                break;

            case 4:
            {
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.cameraNotDetectedMessage, AppletConfig.cameraNotDetectedText, JOptionPane.ERROR_MESSAGE);
                }
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                uploadButton.setEnabled(false);
                ratioMenu.setEnabled(false);
                optionsMenu.setEnabled(false);
                break;
            }

            case 5:
            {
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.cameraNotDetectedMessage, AppletConfig.errorTitle, JOptionPane.ERROR_MESSAGE);
                }
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                uploadButton.setEnabled(false);
                ratioMenu.setEnabled(false);
                optionsMenu.setEnabled(false);
                break;
            }

            case 6:
            {
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.outOfMemoryMessage, AppletConfig.memoryErrorTitle, JOptionPane.ERROR_MESSAGE);
                }
                break;
            }

            case 7:
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.createFileError, AppletConfig.createFileErrorTitle, JOptionPane.ERROR_MESSAGE);
                }
                break;

            case 9:
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.openVideoFileError, AppletConfig.openVideoFileErrorTitle, JOptionPane.ERROR_MESSAGE);
                }
                break;

            case 10:
                if (!AppletConfig.suppressDialogs) {
                    JOptionPane.showMessageDialog(parentComponent, AppletConfig.unsupportedCameraMessage, AppletConfig.errorDialogTitle, JOptionPane.ERROR_MESSAGE);
                }
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                uploadButton.setEnabled(false);
                ratioMenu.setEnabled(false);
                optionsMenu.setEnabled(false);
                break;

            case 97:
            {
                if (!AppletConfig.suppressDialogs) {
                    if (!AppletConfig.hideCameraError) {
                        JOptionPane.showMessageDialog(parentComponent, AppletConfig.cameraNotDetectedMessage, AppletConfig.errorDialogTitle, JOptionPane.ERROR_MESSAGE);
                    } else {
                        setJSStatus(AppletConfig.cameraNotDetectedMessage, AppletConfig.STATUS_CAMERA_BUSY);
                    }
                }
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);
                uploadButton.setEnabled(false);
                ratioMenu.setEnabled(false);
                optionsMenu.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Starts a thread named "ErrorThread" running ErrorPoller with this applet as both arguments;
     * downloadingDLL starts it once after Preview, whatever Preview returned.
     */
    private void startErrorThread() {
        new Thread(new ErrorPoller(this, this),
                "ErrorThread").start();
    }

    /**
     * Blocks its calling thread, polling every 500 ms until the AppPaths download reports done;
     * anything thrown during the sleep abandons setup. If the download did not succeed, only the
     * loading icon is removed. On success it applies any overlay, then either unlocks just the
     * menus when AppletConfig.initialized is false, or loads devices, starts Preview and enables
     * Record.
     */
    public void downloadingDLL() {
        dllReady = false;
        dllDownloader = new AppPaths(this);
        while (!dllDownloader.done) {
            try {
                Thread.sleep(500L);
            } catch (Throwable t) {
                SystemOutPrintlnWithTime("Cann't download dll (separate thread)");
                return;
            }
        }
        if (!dllDownloader.isSuccessful()) {
            canvasPanel.remove(loadingLabel);
            canvasPanel.validate();
            canvasPanel.repaint();
        } else {
            // The overlay is applied before any device is chosen or Preview starts; without an
            // overlay URL the step is only logged.
            if (AppletConfig.overlayImageUrl == null) {
                SystemOutPrintlnWithTime("no applet parameter...");
            } else {
                applyOverlayImage();
            }

            // When AppletConfig.initialized is false the menus unlock but every transport control
            // stays disabled, and the early return also leaves dllReady false.
            if (!AppletConfig.initialized) {
                optionsMenu.setEnabled(true);
                helpMenu.setEnabled(true);
                progressBar.setEnabled(false);
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                uploadButton.setEnabled(false);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                levelIndicator.setLevel(0);
                return;
            } else {
                int res = 0;
                // On macOS without quickTimePlayback the CyveriaCocoaComponent is added before
                // devices are loaded and Preview runs.
                if (AppletConfig.isMacOs && !AppletConfig.quickTimePlayback) {
                    createCocoaComponent();
                }
                SystemOutPrintlnWithTime("NOVIDEO " + AppletConfig.noVideo);
                // With noVideo the native side is told to use the "NO_DEVICE" video identifier and
                // only audio devices are loaded; otherwise video devices are loaded first, then
                // audio.
                if (AppletConfig.noVideo) {
                    try {
                        res = UseDevice(true, "NO_DEVICE".getBytes("UTF-8"));
                        SystemOutPrintlnWithTime("res " + res);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    loadDevices(false);
                } else {
                    loadDevices(true);
                    loadDevices(false);
                }
                // Compact mode skips saving settings and instead forces normal quality before
                // Preview.
                if (AppletConfig.compactInterface) {
                } else {
                    saveSettings(AppPaths.getBaseDir() + "/jvideo.txt");
                }
                if (AppletConfig.compactInterface) {
                    if (!applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight)) {
                        SystemOutPrintlnWithTime("Could't set quality. Using default.");
                    }
                }
                // Record is enabled and the loading icon removed whatever Preview returns; only a
                // zero result also starts the AudioLevelPoller and reports ready to script.
                res = Preview();
                SystemOutPrintlnWithTime("Preview " + Integer.toHexString(res));
                // This is the applet's own initialized field, read by isActionAllowed;
                // AppletConfig.initialized, checked above and in RECORD, PAUSE and STOP, is a
                // separate flag.
                initialized = true;
                canvasPanel.remove(loadingLabel);
                recordButton.setEnabled(true);
                canvasPanel.validate();
                canvasPanel.repaint();
                startErrorThread();
                if (res != 0) {
                    canvasPanel.remove(loadingLabel);
                    canvasPanel.validate();
                    canvasPanel.repaint();
                } else {
                    recordButton.setEnabled(true);
                    startBackgroundTask();
                    showReadyStatus();
                }
            }
            dllReady = true;
            // Sends the buffer path to script with each backslash doubled: the pattern matches one
            // backslash and the replacement writes two, so C:\a\b becomes C:\\a\\b.
            if (AppletConfig.setPathAllowed) {
                setTempPath(videoPath.replaceAll("\\\\", "\\\\\\\\"));
            }
        }
    }

    /**
     * Only logs; recording and playback are not stopped here.
     */
    @Override
    public void stop() {
        SystemOutPrintlnWithTime("STOP BEGIN: " + formatTime(System.currentTimeMillis()));
        SystemOutPrintlnWithTime("STOP DONE: " + formatTime(System.currentTimeMillis()));
    }

    /**
     * Clears videoConnected on every call. Only when AppletConfig.initialized is set and no upload
     * task exists does it stop the native session through jStop, report the stopped status and
     * return true; otherwise it returns false.
     */
    public boolean STOP() {
        AppletConfig.videoConnected = false;
        if (AppletConfig.initialized && uploadTask == null) {
            jStop();
            if (!AppletConfig.compactInterface) {
                setStatus(AppletConfig.stoppedMessage, true);
                setJSStatus(AppletConfig.stoppedMessage, AppletConfig.STATUS_STOPPED);
            } else {
                setJSStatus(AppletConfig.stoppedMessage, AppletConfig.STATUS_STOPPED);
            }
            SystemOutPrintlnWithTime("Stopped");
            return true;
        }
        return false;
    }

    /**
     * Copies the recording buffer into the video directory under the prefix plus the local date
     * and time, blocking until the privileged FileCopier reports finished.
     */
    public void copyFile(String prefix) {
        String source = AppPaths.getBaseDir() + "videobuf.mp4";
        // Fields are joined with underscores and not padded; Calendar.MONTH counts from 0 and
        // Calendar.HOUR is the 12-hour field.
        String target = AppPaths.getVideoDir() + prefix + "_" + Calendar.getInstance().get(Calendar.YEAR) +
                "_" + Calendar.getInstance().get(Calendar.MONTH) +
                "_" + Calendar.getInstance().get(Calendar.DATE) +
                "_" + Calendar.getInstance().get(Calendar.HOUR) +
                "_" + Calendar.getInstance().get(Calendar.MINUTE) +
                "_" + Calendar.getInstance().get(Calendar.SECOND) + ".mp4";
        FileCopier copier = new FileCopier(source, target);
        AccessController.doPrivileged(copier);
        // Polls every 50 ms; an interruption is printed and polling continues.
        while (!copier.isFinished()) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Does nothing but the final finalization and GC when init found the device busy (nothingDo).
     * Otherwise it frees the BusyChecker, stops the script bridge, and for nativeStatus 0, -1 or 1
     * calls DeleteNativeCodec until it returns true, if the library was loaded. It then clears the
     * state flags, shuts down the command queue, releases QuickTimePlayer, deletes the backup and
     * buffer files and lets the worker loop end. Every exception is swallowed.
     */
    @Override
    public void destroy() {
        try {
            SystemOutPrintlnWithTime("DESTROY BEGIN: " + formatTime(System.currentTimeMillis()));
            SystemOutPrintlnWithTime("nothingDo=" + nothingDo);
            if (!nothingDo) {
                busyChecker.release();
                majorApplet = null;
                if (jsBridge != null) {
                    jsBridge.stop();
                }
                if (nativeStatus == 0 || nativeStatus == -1 || nativeStatus == 1) {
                    SystemOutPrintlnWithTime("Invoking DeleteNativeCodec");
                    boolean res = false;
                    if (AppletConfig.libraryLoaded) {
                        while (!res) {
                            res = DeleteNativeCodec();
                        }
                    } else {
                        SystemOutPrintlnWithTime("trying to released not loaded native codec");
                    }
                    SystemOutPrintlnWithTime((res ? "Native Codec released" : "DeleteNativeCodec failed") + " ( My Hash Code is : " + hashCode() + " )");
                }
                destroyed = true;
                alive = false;
                recordActive = false;
                playing = false;
                previewOnStop = false;
                commandHandler.shutdown();
                // destroyFlag is static and shared by every instance; it is set to false only if
                // something has already given it a value.
                if (destroyFlag != null) {
                    destroyFlag = new Boolean(false);
                }
                if (AppletConfig.quickTimePlayback && quickTimePlayer != null) {
                    quickTimePlayer.releaseQuickTime();
                }

                if (backupPath != null) {
                    File backup = new File(backupPath);
                    if (backup.exists()) {
                        backup.delete();
                    }
                }

                // Clearing threadRunning lets the worker's run loop end after its current 500 ms
                // sleep.
                if (workerThread != null) {
                    threadRunning = false;
                }
                // Deletes the buffer through its FileDataLine when one was opened and is
                // non-empty; when none was opened, videobuf.mp4 is removed through a privileged
                // DeleteFileTask.
                try {
                    if (recBuffer != null) {
                        FileDataLine dt = (FileDataLine) recBuffer;
                        if (dt.getSize() != 0) {
                            dt.deleteFile();
                        }
                    } else {
                        AccessController.doPrivileged(new DeleteFileTask(new File(AppPaths.getBaseDir() + "videobuf.mp4")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Finalization and GC run even when nothingDo is set.
            System.runFinalization();
            System.gc();
            SystemOutPrintlnWithTime("DESTROY DONE: " + formatTime(System.currentTimeMillis()));
        } catch (Exception ex) {
        }
    }

    public void destroySnowLeopard() {
    }

    @Override
    public String getAppletInfo() {
        return "Applet Information";
    }

    /**
     * Downloads help.html from AppletConfig.helpPage on every call, and videoapplgui.PNG from the
     * same directory only when no copy exists in the base directory; both are written into
     * AppletConfig.dllDir.
     */
    private void downloadHelpFiles() {
        String fileNames[] = {
                "help.html", "videoapplgui.PNG"
        };
        FileOutputStream out = null;
        URLConnection conn = null;
        InputStream is = null;
        URL url = null;
        try {
            File oldFile = new File(AppPaths.getBaseDir() + fileNames[0]);
            AccessController.doPrivileged(new FileExistsAction(oldFile));
            SystemOutPrintlnWithTime("Start downloading help.html");
            InputStream helpInput = is = (new URL(AppletConfig.helpPage)).openConnection().getInputStream();
            FileOutputStream helpOutput = out = new FileOutputStream(AppletConfig.dllDir + System.getProperty("file.separator") + fileNames[0]);
            // Copies in 48,960-byte chunks; read returns -1 at the end, which stops the loop, and
            // the output is flushed after each chunk.
            byte helpBytes[] = new byte[48960];
            int helpCount = 0;
            while (helpCount != -1) {
                helpCount = helpInput.read(helpBytes);
                if (helpCount >= 0) {
                    helpOutput.write(helpBytes, 0, helpCount);
                }
                helpOutput.flush();
            }
            helpOutput.close();
            helpInput.close();

            SystemOutPrintlnWithTime("Done downloading help.html");

            File overlay = new File(AppPaths.getBaseDir() + fileNames[1]);
            FileExistsAction aAction = new FileExistsAction(overlay);
            AccessController.doPrivileged(aAction);

            if (!aAction.isFileExists()) {
                SystemOutPrintlnWithTime("Start downloading picture");
                // The image URL is the help page URL cut at its last '/' plus the file name:
                // base/docs/help.html gives base/docs/videoapplgui.PNG.
                InputStream overlayInput = is = (new URL(AppletConfig.helpPage.substring(0, AppletConfig.helpPage.lastIndexOf("/")) + "/" + fileNames[1])).openConnection().getInputStream();
                FileOutputStream overlayOutput = out = new FileOutputStream(AppletConfig.dllDir + System.getProperty("file.separator") + fileNames[1]);
                byte overlayBytes[] = new byte[48960];
                int overlayCount = 0;
                while (overlayCount != -1) {
                    overlayCount = overlayInput.read(overlayBytes);
                    if (overlayCount >= 0) {
                        overlayOutput.write(overlayBytes, 0, overlayCount);
                    }
                    overlayOutput.flush();
                }
                overlayOutput.close();
                overlayInput.close();
                SystemOutPrintlnWithTime("Done downloading picture");
            }
        } catch (MalformedURLException e1) {
            if (!AppletConfig.suppressDialogs) {
                JOptionPane.showMessageDialog(this, "Malformed URL", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e3) {
        } finally {
            try {
                if (is != null) is.close();
                if (out != null) out.close();
            } catch (IOException closeError) {
            }
        }
    }

    /**
     * Used when no help page is configured: fetches both files from the applet's code base,
     * overwriting any copies, and stops at the first failure, which is printed.
     */
    private void downloadHelpFilesFromCodeBase() {
        String fileNames[] = {
                "help.html", "videoapplgui.PNG"
        };
        FileOutputStream out = null;
        URLConnection conn = null;
        InputStream is = null;
        URL url = null;
        try {
            for (int index = 0; index < fileNames.length; index++) {
                File res = new File(AppPaths.getBaseDir() + fileNames[index]);
                AccessController.doPrivileged(new FileExistsAction(res));
                SystemOutPrintlnWithTime("Start downloading " + fileNames[index]);
                // The code base is joined to the file name by plain string concatenation, so it
                // must end with a separator for the file to resolve inside that directory.
                InputStream helpInput = is = (new URL(this.getCodeBase() + fileNames[index].toString())).openConnection().getInputStream();
                System.out.println("writing file: " + AppletConfig.dllDir + System.getProperty("file.separator") + fileNames[index]);

                FileOutputStream helpOutput = out = new FileOutputStream(AppletConfig.dllDir + System.getProperty("file.separator") + fileNames[index]);
                byte helpBytes[] = new byte[48960];
                int helpCount = 0;
                while (helpCount != -1) {
                    helpCount = helpInput.read(helpBytes);
                    if (helpCount >= 0) {
                        helpOutput.write(helpBytes, 0, helpCount);
                    }
                    helpOutput.flush();
                }
                helpOutput.close();
                helpInput.close();
                SystemOutPrintlnWithTime("Done downloading " + fileNames[index]);
            }
        } catch (MalformedURLException e1) {
            if (!AppletConfig.suppressDialogs) {
                JOptionPane.showMessageDialog(this, "Malformed URL", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (out != null) out.close();
            } catch (IOException closeError) {
            }
        }
    }

    /**
     * Routes every button, menu item, dialog button and device item. Quality changes start a
     * QualityUpdater thread and save settings; About and Help start viewer threads; transport and
     * upload actions run inline inside a try whose exceptions are printed; device items start a
     * DeviceChanger thread. Most branches return early, so the device check is reached only when
     * nothing earlier matched.
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        File fileObj = null;
        System.out.println("actionPerformed() invoked");
        if (source == highQualityItem) {
            // Each item applies the size matching its label: highQualityItem applies the low size
            // and lowQualityItem the high size. saveSettings runs at once, without waiting for the
            // QualityUpdater thread.
            new Thread(new QualityUpdater(this, AppletConfig.lowQualityWidth, AppletConfig.lowQualityHeight)).start();
            saveSettings(AppPaths.getBaseDir() + "/jvideo.txt");
        } else if (source == normalQualityItem) {
            new Thread(new QualityUpdater(this, AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight)).start();
            saveSettings(AppPaths.getBaseDir() + "/jvideo.txt");
        } else if (source == lowQualityItem) {
            new Thread(new QualityUpdater(this, AppletConfig.highQualityWidth, AppletConfig.highQualityHeight)).start();
            saveSettings(AppPaths.getBaseDir() + "/jvideo.txt");
        } else {
            if (source == helpMenuItem) {
                new Thread(new AboutShower(this, this)).start();
            } else {
                // The help files download on the event thread before HelpShower starts; a
                // configured helpPage chooses that source, otherwise the code base is used.
                if (source == downloadHelpItem) {
                    if (AppletConfig.helpPage != null) {
                        downloadHelpFiles();
                    } else {
                        downloadHelpFilesFromCodeBase();
                    }
                    new Thread(new HelpShower(this)).start();
                    return;
                }
                try {
                    // Recording switches the upload type back to video. When an earlier recording
                    // still awaits upload and dialogs are allowed, the user must confirm; any
                    // answer other than the first button, including closing the dialog, cancels.
                    if (source == recordButton) {
                        setUploadPhoto(false);
                        AppletConfig.fileExtension = ".mp4";
                        previewOnStop = false;
                        if (awaitingUpload && !AppletConfig.suppressDialogs) {
                            Object buttons[] = {AppletConfig.yesLabel, AppletConfig.noLabel};
                            int n = JOptionPane.showOptionDialog(this, AppletConfig.overwriteConfirmMessage, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);
                            if (n != 0) {
                                return;
                            }
                        }
                        optionsMenu.setEnabled(false);
                        helpMenu.setEnabled(false);
                        recordActive = true;
                        // Any earlier buffer file at videoPath is deleted before recording starts.
                        if (videoPath != null) {
                            fileObj = new File(videoPath);
                            if (fileObj.exists()) {
                                fileObj.delete();
                            }
                        }
                        // RECORD refuses while already recording, playing or uploading, and also
                        // when native Record fails.
                        if (!RECORD()) {
                            // the module did not start recording: leave the controls as they were
                            recordActive = false;
                            optionsMenu.setEnabled(true);
                            helpMenu.setEnabled(true);
                            return;
                        }
                        // Starts PlaybackTimeUpdater, whose static count butStop later copies into
                        // AppletConfig.counter, then leaves only Pause and Stop enabled.
                        new Thread(new PlaybackTimeUpdater(this)).start();
                        progressBar.setEnabled(false);
                        recordButton.setEnabled(false);
                        playButton.setEnabled(false);
                        uploadButton.setEnabled(false);
                        pauseButton.setEnabled(true);
                        stopButton.setEnabled(true);
                        return;
                    }
                    // With quickTimePlayback the live canvas is hidden and the movie must load
                    // first; when awaitMovie fails or no player exists, playback is refused with
                    // an error status and Play is disabled.
                    if (source == playButton) {

                        SystemOutPrintlnWithTime("button play was recognized as Source");

                        if (AppletConfig.quickTimePlayback) {
                            videoCanvas.setVisible(false);
                        }
                        // This local ready shadows the field of the same name; only the local is
                        // used in this branch.
                        boolean ready = false;
                        previewOnStop = true;
                        if (AppletConfig.quickTimePlayback) {
                            if (quickTimePlayer != null) {
                                ready = quickTimePlayer.awaitMovie();
                            }
                            if (!ready) {
                                setStatus(AppletConfig.playbackErrorMessage, true);
                                playButton.setEnabled(false);
                                return;
                            }
                            if (quickTimePlayer != null) {
                                quickTimePlayer.setComponentVisible(true);
                            }
                        }
                        optionsMenu.setEnabled(false);
                        helpMenu.setEnabled(false);
                        playing = true;
                        progressBar.setEnabled(true);
                        recordButton.setEnabled(false);
                        playButton.setEnabled(false);
                        uploadButton.setEnabled(false);
                        pauseButton.setIcon(pauseGifIcon);
                        pauseButton.setEnabled(true);
                        stopButton.setEnabled(true);
                        levelIndicator.setLevel(0);
                        if (AppletConfig.quickTimePlayback) {
                            if (quickTimePlayer != null) {
                                quickTimePlayer.startPlayback();
                            }
                        }
                        // PLAYBACK calls native Play. On success QuickTimePlayer starts preparing,
                        // or without it a TimeDisplayUpdater thread shows the time; on failure the
                        // controls return to idle with Play and Record enabled.
                        if (PLAYBACK()) {
                            if (AppletConfig.quickTimePlayback) {
                                if (quickTimePlayer != null) {
                                    quickTimePlayer.startPreparing();
                                }
                            } else {
                                new Thread(new TimeDisplayUpdater(this)).start();
                            }
                        } else {
                            optionsMenu.setEnabled(true);
                            helpMenu.setEnabled(true);
                            progressBar.setEnabled(true);
                            recordButton.setEnabled(true);
                            playButton.setEnabled(true);
                            uploadButton.setEnabled(false);
                            pauseButton.setEnabled(false);
                            stopButton.setEnabled(false);
                            levelIndicator.setLevel(0);
                            return;
                        }
                        return;
                    }
                    // Pause toggles: the icon and QuickTimePlayer follow the new paused value,
                    // then PAUSE calls native Pause and picks the status text from paused.
                    if (source == pauseButton) {
                        previewOnStop = true;
                        if (paused) {
                            paused = false;
                            pauseButton.setIcon(pauseGifIcon);
                            if (playing && AppletConfig.quickTimePlayback) {
                                if (quickTimePlayer != null) {
                                    quickTimePlayer.startPlayback();
                                }
                            }
                        } else {
                            paused = true;
                            pauseButton.setIcon(pauseDisabledGifIcon);
                            if (playing && AppletConfig.quickTimePlayback) {
                                if (quickTimePlayer != null) {
                                    quickTimePlayer.stopPlayback();
                                }
                            }
                        }
                        recordButton.setEnabled(false);
                        playButton.setEnabled(false);
                        uploadButton.setEnabled(false);
                        pauseButton.setEnabled(true);
                        stopButton.setEnabled(true);
                        PAUSE();
                        return;
                    }
                    // Stop resets the pause toggle, then butStop notes whether a recording just
                    // ended and stops on a separate thread.
                    if (source == stopButton) {
                        pauseButton.setIcon(pauseGifIcon);
                        paused = false;
                        previewOnStop = true;
                        butStop();
                        return;
                    }
                    // Without a preset name the file-pattern dialog opens centred on the applet,
                    // its field filled with *.jpg for a photo or *.mp4 for video; the dialog's OK
                    // button is handled below. With a preset name the upload starts at once once
                    // isValidFileName accepts it.
                    if (source == uploadButton) {
                        if (uploadFileName == null) {
                            getToolkit().getScreenSize();
                            // Centres the dialog over the applet: an applet at screen x 100 and
                            // 400 wide with a 200-wide dialog gives x = 100 + 200 - 100 = 200.
                            int x = (int) (getLocationOnScreen().getX() + getWidth() / 2) - uploadDialog.getWidth() / 2;
                            int y = (int) (getLocationOnScreen().getY() + getHeight() / 2) - uploadDialog.getHeight() / 2;

                            uploadDialog.setLocation(x, y);
                            uploadDialog.setVisible(true);

                            if (isUploadPhoto()) {
                                uploadDialog.patternField.setText("*.jpg");
                            } else {
                                uploadDialog.patternField.setText("*.mp4");
                            }
                        } else {
                            // upload without dialog
                            if (!isValidFileName(uploadFileName)) {
                                return;
                            }
                            uploadButton.setEnabled(false);
                            playButton.setEnabled(false);
                            recordButton.setEnabled(false);
                            UPLOAD(uploadFileName);
                            return;
                        }
                    }
                    // OK validates the typed name, disables Upload, Play and Record, starts UPLOAD
                    // and hides the dialog; a rejected name leaves the dialog open.
                    if (source == uploadDialog.okButton) {
                        String fileName = uploadDialog.patternField.getText();
                        if (!isValidFileName(fileName)) {
                            return;
                        }
                        uploadButton.setEnabled(false);
                        playButton.setEnabled(false);
                        recordButton.setEnabled(false);
                        UPLOAD(fileName);
                        uploadDialog.setVisible(false);
                        return;
                    }
                    if (source == uploadDialog.cancelButton) {
                        uploadDialog.setVisible(false);
                        return;
                    }
                } catch (Exception ex) {
                    SystemOutPrintlnWithTime("---Handeled exception---");
                    ex.printStackTrace();
                }
                // Device items run on a DeviceChanger thread rather than the event thread.
                if (source instanceof ChoiceMenuItem) {
                    ChoiceMenuItem option = (ChoiceMenuItem) source;
                    new Thread(new DeviceChanger(this, option)).start();
                }
            }
        }
    }

    /**
     * Stops the native session, selects the device, saves settings, re-applies the quality
     * matching the selected quality item and restarts Preview; initialized is set whatever Preview
     * returns. It calls native Stop directly, so the recording, playing and paused flags stay as
     * they were.
     */
    void switchDevice(DeviceInfo device) {
        Stop();

        SystemOutPrintlnWithTime("stop invoked");
        int res = UseDevice(device.isVideo(), device.getIdentifier());

        SystemOutPrintlnWithTime("device.isVideo" + device.isVideo() + ", device.Indentifier=" + device.getIdentifier());
        SystemOutPrintlnWithTime("UseDevice " + Integer.toHexString(res));


        saveSettings(AppPaths.getBaseDir() + "/jvideo.txt");
        if (highQualityItem.isSelected()) {
            applyQuality(AppletConfig.lowQualityWidth, AppletConfig.lowQualityHeight);
        } else if (normalQualityItem.isSelected()) {
            applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight);
        } else if (lowQualityItem.isSelected()) {
            applyQuality(AppletConfig.highQualityWidth, AppletConfig.highQualityHeight);
        }
        res = Preview();
        SystemOutPrintlnWithTime("Preview " + Integer.toHexString(res));
        initialized = true;
    }

    /**
     * Accepts 1 to 64 characters with no forbidden character before the first dot. Null is
     * rejected silently; other failures show a dialog unless suppressed. A successful
     * checkFileName also stores AppletConfig.checkedFileName, so this check has that side effect.
     */
    private boolean isValidFileName(String fileName) {

        if (fileName == null) {
            return false;
        }
        if (fileName.equals("") || fileName.length() > 64) {
            if (!AppletConfig.suppressDialogs) {
                JOptionPane.showMessageDialog(uploadDialog, AppletConfig.fileNameRequiredMessage, "Error file name", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        if (checkFileName(fileName) != -1) {
            if (!AppletConfig.suppressDialogs) {
                JOptionPane.showMessageDialog(uploadDialog, AppletConfig.fileNameRulesMessage, "Error file name", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Script entry points such as this one check isActionAllowed and queue a command word on the
     * CommandProcessor instead of acting at once; the codes are 5 stop, 2 record, 3 play, 4 pause,
     * 6 upload, 8 erase photo and 9 erase video.
     */
    public void STOP_VIDEO() {
        if (isActionAllowed(5)) {
            commandHandler.addCommand("STOP");
        } else {
            SystemOutPrintlnWithTime("STOP is not allowed");
        }
    }

    /**
     * Allowed while initialized and neither playing nor paused; RECORD itself refuses a second
     * recording.
     */
    public void RECORD_VIDEO() {

        if (isActionAllowed(2)) {
            commandHandler.addCommand("RECORD");
        } else {
            SystemOutPrintlnWithTime("RECORD is not allowed");
        }
    }

    /**
     * Needs a finished recording awaiting upload, with no recording or pause in progress.
     */
    public void PLAY_VIDEO() {
        if (isActionAllowed(3)) {
            commandHandler.addCommand("PLAY");
        } else {
            SystemOutPrintlnWithTime("PLAY is not allowed");
        }
    }

    /**
     * Allowed only while a photo is held for upload and no upload is running.
     */
    public void ERASE_PHOTO() {
        if (isActionAllowed(8)) {
            commandHandler.addCommand("ERASE");
        } else {
            SystemOutPrintlnWithTime("ERASE is not allowed");
        }
    }

    /**
     * Allowed only when initialized and idle: not uploading, playing, paused or recording.
     */
    public void ERASE_VIDEO() {
        if (isActionAllowed(9)) {
            commandHandler.addCommand("ERASE_VIDEO");
        } else {
            SystemOutPrintlnWithTime("ERASE is not allowed");
        }
    }

    /**
     * Deletes the recording buffer and leaves only Record enabled; when the file is already
     * missing nothing changes, not even the status.
     */
    public void eraseVideo() {
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            videoFile.delete();
            SystemOutPrintlnWithTime("erased!!!!!!");
            awaitingUpload = false;
            setStatus(AppletConfig.erasedStatus, true);
            setUploading(false);
            playButton.setEnabled(false);
            uploadButton.setEnabled(false);
            pauseButton.setEnabled(false);
            stopButton.setEnabled(false);
            recordButton.setEnabled(true);
        }
    }

    /**
     * Removes the photo view and brings the live preview back. photoPending, set by successSession
     * before it queues ERASE, suppresses the erased message after an upload and is cleared here.
     */
    public void erasePhoto() {
        setUploadPhoto(false);
        canvasPanel.remove(photoView);

        if (AppletConfig.isMacOs) {
            videoCanvas.setVisible(true);
        }

        SystemOutPrintlnWithTime("setPreviewVisible");
        setPreviewVisible(true);
        canvasPanel.validate();
        canvasPanel.repaint();
        recordButton.setEnabled(true);
        playButton.setEnabled(true);
        if (!photoPending) {
            setStatus(AppletConfig.videoErasedMessage, true);
        }
        photoPending = false;
        uploadButton.setEnabled(false);
    }

    /**
     * Allowed while playing, recording or paused.
     */
    public void PAUSE_VIDEO() {
        if (isActionAllowed(4)) {
            commandHandler.addCommand("PAUSE");
        } else {
            SystemOutPrintlnWithTime("PAUSE is not allowed");
        }
    }

    /**
     * The command carries the postfix after a space, so "clip" queues "UPLOAD clip"; it is allowed
     * whenever initialized and not uploading.
     */
    public void UPLOAD_VIDEO(String postfix) {
        if (isActionAllowed(6)) {
            commandHandler.addCommand("UPLOAD " + postfix);
        } else {
            SystemOutPrintlnWithTime("UPLOAD is not allowed");
        }
    }

    /**
     * Stores the trimmed key and value among AppletConfig's user post variables and returns their
     * count; a null key or value throws NullPointerException at trim.
     */
    public int SETPARAMETER(String key, String value) {
        AppletConfig.userPostVariables.put(key.trim(), value.trim());
        return AppletConfig.userPostVariables.size();

    }

    /**
     * Switches statusPanel between the label alone and label, spacer and time label; infoShown
     * records the current layout so a repeat call returns early. Here true means the time column
     * is shown, the opposite of setStatus's own inline flag, since setStatus passes !inline.
     */
    private void setStatusLayout(boolean inline) {
        if (inline == infoShown) {
            return;
        }
        if (inline) {
            statusPanel.removeAll();
            if (AppletConfig.largeFrame) {
                statusPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 8, 3, 6, 2, new Dimension(157, -1), new Dimension(157, -1), new Dimension(157, -1), 0, false));
            } else {
                // A large frame fixes the label width at 157 pixels; other frames let it size
                // itself.
                statusPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
            }
            Spacer spacer1 = new Spacer();
            statusPanel.add(spacer1, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, new Dimension(5, -1), 0, false));
            timeLabel.setText(" ");
            statusPanel.add(timeLabel, new GridConstraints(0, 2, 1, 1, 4, 3, 3, 3, null, null, null, 0, false));
            infoShown = true;
        } else {
            statusPanel.removeAll();
            statusPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 8, 3, 2, 3, null, null, null, 0, false));
            Spacer spacer2 = new Spacer();
            infoShown = false;
        }
        statusPanel.revalidate();
        statusPanel.repaint();
    }

    /**
     * Builds the default layout with GridLayoutManager: the 320x240 video canvas in row 0,
     * controls in row 2 and a spacer in row 3. Inside controls, the middle column holds the
     * progress holder, level indicator, buttons and status in rows 0 to 3, with spacers on both
     * sides. layoutComponents later moves parts of it for small or compact frames.
     */
    private void buildUi() {
        mainPanel = new JPanel();
        GridLayoutManager tLay = new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1);
        tLay.setHGap(0);
        tLay.setVGap(0);
        mainPanel.setLayout(tLay);
        mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16711680)), null));
        controlPanel = new JPanel();
        controlPanel.setLayout(new GridLayoutManager(4, 3, new Insets(5, 0, 0, 0), -1, -1));
        mainPanel.add(controlPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 0, 1, null, null, null, 0, false));
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 5, new Insets(5, 0, 0, 0), -1, -1));
        controlPanel.add(buttonPanel, new GridConstraints(2, 1, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
        playButton = new JButton();
        playButton.setText("");
        buttonPanel.add(playButton, new GridConstraints(0, 0, 1, 1, 0, 1, 0, 0, new Dimension(52, 20), new Dimension(52, 20), new Dimension(52, 20), 0, false));
        stopButton = new JButton();
        stopButton.setText("");
        buttonPanel.add(stopButton, new GridConstraints(0, 3, 1, 1, 0, 1, 0, 0, new Dimension(52, 20), new Dimension(52, 20), new Dimension(52, 20), 0, false));
        recordButton = new JButton();
        recordButton.setInheritsPopupMenu(false);
        recordButton.setText("");
        buttonPanel.add(recordButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, new Dimension(52, 20), new Dimension(52, 20), new Dimension(52, 20), 0, false));
        pauseButton = new JButton();
        pauseButton.setText("");
        buttonPanel.add(pauseButton, new GridConstraints(0, 2, 1, 1, 0, 1, 0, 0, new Dimension(52, 20), new Dimension(52, 20), new Dimension(52, 20), 0, false));
        uploadButton = new JButton();
        uploadButton.setEnabled(true);
        uploadButton.setText("");
        buttonPanel.add(uploadButton, new GridConstraints(0, 4, 1, 1, 0, 1, 0, 0, new Dimension(52, 20), new Dimension(52, 20), new Dimension(52, 20), 0, false));
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        controlPanel.add(topPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 0, new Dimension(-1, 8), new Dimension(-1, 8), new Dimension(-1, 8), 0, false));
        statusPanel = new JPanel();
        statusPanel.setLayout(new GridLayoutManager(1, 3, new Insets(5, 0, 0, 0), -1, -1));
        controlPanel.add(statusPanel, new GridConstraints(3, 1, 1, 1, 0, 3, 5, 3, new Dimension(305, -1), new Dimension(305, -1), new Dimension(305, -1), 0, false));
        statusLabel = new JLabel();
        statusLabel.setInheritsPopupMenu(true);
        statusLabel.setText("");
        statusPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        Spacer spacer = new Spacer();
        statusPanel.add(spacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, new Dimension(5, -1), 0, false));
        timeLabel = new JLabel();
        timeLabel.setHorizontalTextPosition(11);
        timeLabel.setText(" ");
        statusPanel.add(timeLabel, new GridConstraints(0, 2, 1, 1, 4, 0, 3, 3, null, null, null, 0, false));
        indicatorPanel = new JPanel();
        indicatorPanel.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 0, 0), -1, -1));
        indicatorPanel.setEnabled(true);
        controlPanel.add(indicatorPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
        micPanel = new JPanel();
        micPanel.setLayout(new BorderLayout(0, 0));
        indicatorPanel.add(micPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        indicatorHolder = new JPanel();
        indicatorHolder.setLayout(new BorderLayout(0, 0));
        indicatorPanel.add(indicatorHolder, new GridConstraints(0, 1, 1, 1, 0, 3, 5, 3, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        controlPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        Spacer spacer2 = new Spacer();
        controlPanel.add(spacer2, new GridConstraints(1, 2, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        canvasPanel = new JPanel();
        canvasPanel.setLayout(new GridBagLayout());
        // The canvas panel is fixed at 320x240 in the default frame.
        mainPanel.add(canvasPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 0, new Dimension(320, 240), new Dimension(320, 240), new Dimension(320, 240), 0, true));
        Spacer spacer3 = new Spacer();
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        mainPanel.add(spacer3, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));

    }

    /**
     * Builds the same panel tree with GridBagLayout and one shared constraints object whose gridx
     * and gridy are changed before each add; any value not changed carries over from the previous
     * add. It replaces every panel field buildUi set.
     */
    public void setupUI() {
        final GridBagConstraints gridBagConstraint = new GridBagConstraints();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16711680)), null));
        controlPanel = new JPanel();
        spacerPanel = new JPanel();
        spacerPanel.setPreferredSize(new Dimension(10, 2));
        spacerPanel.setMaximumSize(new Dimension(10, 2));
        spacerPanel.setMinimumSize(new Dimension(10, 2));
        gridBagConstraint.gridy = 1;
        mainPanel.add(spacerPanel, gridBagConstraint);
        controlPanel.setLayout(new GridLayout());
        gridBagConstraint.gridy = 2;
        mainPanel.add(controlPanel, gridBagConstraint);
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        gridBagConstraint.gridx = 1;
        gridBagConstraint.gridy = 2;
        controlPanel.add(buttonPanel, gridBagConstraint);
        playButton = new JButton();
        gridBagConstraint.gridx = 0;
        gridBagConstraint.gridy = 0;
        buttonPanel.add(playButton, gridBagConstraint);
        stopButton = new JButton();
        gridBagConstraint.gridx = 3;
        buttonPanel.add(stopButton, gridBagConstraint);
        recordButton = new JButton();
        gridBagConstraint.gridx = 1;
        buttonPanel.add(recordButton, gridBagConstraint);
        pauseButton = new JButton();
        gridBagConstraint.gridx = 2;
        buttonPanel.add(pauseButton, gridBagConstraint);
        uploadButton = new JButton();
        gridBagConstraint.gridx = 4;
        buttonPanel.add(uploadButton, gridBagConstraint);
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        gridBagConstraint.gridx = 1;
        gridBagConstraint.gridy = 0;
        controlPanel.add(topPanel, gridBagConstraint);
        statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        gridBagConstraint.gridx = 1;
        gridBagConstraint.gridy = 3;
        controlPanel.add(statusPanel, gridBagConstraint);
        statusLabel = new JLabel();
        gridBagConstraint.gridx = 0;
        gridBagConstraint.gridy = 0;
        statusPanel.add(statusLabel, gridBagConstraint);
        timeLabel = new JLabel();
        timeLabel.setHorizontalTextPosition(11);
        gridBagConstraint.gridx = 2;
        statusPanel.add(timeLabel, gridBagConstraint);
        indicatorPanel = new JPanel();
        indicatorPanel.setLayout(new GridBagLayout());
        gridBagConstraint.gridy = 1;
        gridBagConstraint.gridx = 1;
        controlPanel.add(indicatorPanel, gridBagConstraint);
        micPanel = new JPanel();
        micPanel.setLayout(new BorderLayout(0, 0));
        gridBagConstraint.gridx = 0;
        gridBagConstraint.gridy = 0;
        indicatorPanel.add(micPanel, gridBagConstraint);
        indicatorHolder = new JPanel();
        indicatorHolder.setLayout(new BorderLayout(0, 0));
        gridBagConstraint.gridx = 1;
        indicatorPanel.add(indicatorHolder, gridBagConstraint);
        canvasPanel = new JPanel();
        canvasPanel.setLayout(new GridBagLayout());
        gridBagConstraint.gridx = 0;
        gridBagConstraint.gridy = 0;
        mainPanel.add(canvasPanel, gridBagConstraint);
    }

    /**
     * Returns mainPanel, the panel init installs as the content pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Stops on a StopPlaybackTask thread, passing the recording field, whereas butStop passes
     * recordActive.
     */
    public void stopPlaying() {
        new Thread(new StopPlaybackTask(this, recording)).start();
    }

    /**
     * On macOS with video the live canvas is shown again first. When a recording was active, it is
     * marked as awaiting upload and the elapsed count is copied before the stop thread starts;
     * StopPlaybackTask is told whether that recording ended.
     */
    public void butStop() {
        if (AppletConfig.isMacOs && !AppletConfig.noVideo) {
            videoCanvas.setVisible(true);
        }
        boolean previewWasActive = recordActive;
        if (recordActive) {
            awaitingUpload = true;
            AppletConfig.counter = PlaybackTimeUpdater.count;
            SystemOutPrintlnWithTime("After stop " + AppletConfig.counter);
            if (AppletConfig.quickTimePlayback) {
                if (quickTimePlayer != null) {
                    System.out.println("Player.movieThread = null");
                    quickTimePlayer.loader = null;
                }
            }
            setStatus(AppletConfig.recordStoppedMessage, true);
        }
        new Thread(new StopPlaybackTask(this, previewWasActive)).start();
    }

    /**
     * Builds the five ints RecordLevelIndicator takes: the control panel's background RGB, three
     * values parsed from hex strings by getInt, and a width of 294, 324 in compact mode, 166 in a
     * small frame, or 181 small and compact.
     */
    public int[] initParametersOfLevelIndicator() {
        int res[] = new int[5];
        res[0] = controlPanel.getBackground().getRGB();
        res[1] = getInt("4664f0");
        res[2] = getInt("28c814");
        res[3] = getInt("f03250");
        res[4] = 294;
        if (AppletConfig.compactInterface) {
            res[4] = 324;
        }
        if (AppletConfig.smallFrame) {
            res[4] = 166;
            if (AppletConfig.compactInterface) {
                res[4] = 181;
            }
        }
        return res;
    }

    /**
     * Parses a six-digit hex string, with an optional leading '#', adding each digit times a power
     * of 16 from the right: for "#0000ff" the last digit gives 15 and the one before 15*16, total
     * 255. Any length other than six, or a non-hex character, throws NumberFormatException.
     */
    public static int getInt(String value) {
        if (value.startsWith("#")) {
            value = value.substring(1, value.length());
        }
        if (value.length() != 6) {
            throw new NumberFormatException("Wrong nuber format: number length must be 6 digits");
        } else {
            int result = 0;
            for (int i = value.length() - 1; i >= 0; i--) {
                int current = 0;
                try {
                    current = Integer.parseInt(String.valueOf(value.charAt(i)));
                } catch (NumberFormatException ex) {
                    if (value.charAt(i) == 'A' || value.charAt(i) == 'a') {
                        current = 10;
                    } else if (value.charAt(i) == 'B' || value.charAt(i) == 'b') {
                        current = 11;
                    } else if (value.charAt(i) == 'C' || value.charAt(i) == 'c') {
                        current = 12;
                    } else if (value.charAt(i) == 'D' || value.charAt(i) == 'd') {
                        current = 13;
                    } else if (value.charAt(i) == 'E' || value.charAt(i) == 'e') {
                        current = 14;
                    } else if (value.charAt(i) == 'F' || value.charAt(i) == 'f') {
                        current = 15;
                    } else {
                        throw new NumberFormatException("Wrong number format: wrong digit '" + value.charAt(i) +
                                "' at position " + i);
                    }
                }
                // Math.pow returns a double and the compound assignment narrows back to int; six
                // hex digits top out at 16,777,215, well inside int range.
                result += current * Math.pow(16D, (value.length() - 1) - i);
            }

            return result;
        }
    }

    /**
     * Replaces params with fresh default strings on every call; RecordLevelIndicator receives this
     * table from layoutComponents.
     */
    public Hashtable initParam() {
        params = new Hashtable();
        params.put("lowLevel", "5000");
        params.put("highLevel", "27000");
        params.put("horizontal", "true");
        params.put("indicatorWidth", "400");
        params.put("indicatorHeight", "18");
        return params;
    }

    /**
     * Requires AppletConfig.initialized and refuses while recording, playing or while uploadTask
     * is set. On native success it reports the recording status, on screen and to script, and
     * clears webCamConnected when audio is not connected.
     */
    public boolean RECORD() {
        if (AppletConfig.initialized) {
            System.out.println("DLL OK = true");
            if (isRec() || isPlay() || uploadTask != null) {
                return false;
            }
            recording = jRecord();
            if (recording) {
                SystemOutPrintlnWithTime("Start Record");
                if (!AppletConfig.compactInterface) {
                    setStatus(AppletConfig.recordingMessage, true);
                    setJSStatus(AppletConfig.recordingMessage, AppletConfig.STATUS_RECORDING);
                } else {
                    setJSStatus(AppletConfig.recordingMessage, AppletConfig.STATUS_RECORDING);
                }
                if (!AppletConfig.audioConnected) {
                    AppletConfig.webCamConnected = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Calls native Play through jPlay with playSpeed; without quickTimePlayback it also starts a
     * PreviewStopWatcher thread. Unlike RECORD it checks neither initialization nor the current
     * state.
     */
    public boolean PLAYBACK() {
        SystemOutPrintlnWithTime("before native play");
        playing = jPlay();
        SystemOutPrintlnWithTime("Result of play native invokation " + lastResult);
        if (playing) {
            if (!AppletConfig.quickTimePlayback) {
                watchPlaybackStop();
            }
            SystemOutPrintlnWithTime("Start Play");
            if (!AppletConfig.compactInterface) {
                setStatus(AppletConfig.playingMessage, true);
                setJSStatus(AppletConfig.playingMessage, AppletConfig.STATUS_PLAYING);
            } else {
                setJSStatus(AppletConfig.playingMessage, AppletConfig.STATUS_PLAYING);
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only when AppletConfig.initialized is set and no upload runs. Native Pause is called in
     * both branches, and paused, which actionPerformed flips before calling, decides whether to
     * show the paused status or bring back the recording or playing status.
     */
    public void PAUSE() {
        if (AppletConfig.initialized && uploadTask == null) {
            if (paused) {
                jPause();
                if (!AppletConfig.compactInterface) {
                    setStatus(AppletConfig.pausedMessage, true);
                    setJSStatus(AppletConfig.pausedMessage, AppletConfig.STATUS_PAUSED);
                } else {
                    setJSStatus(AppletConfig.pausedMessage, AppletConfig.STATUS_PAUSED);
                }
                if (recordActive) {
                    SystemOutPrintlnWithTime("Pause Record");
                }
                if (playing) {
                    SystemOutPrintlnWithTime("Pause Play");
                }
            } else {
                jPause();
                if (recordActive) {
                    if (!AppletConfig.compactInterface) {
                        setStatus(AppletConfig.recordingMessage, true);
                        setJSStatus(AppletConfig.recordingMessage, AppletConfig.STATUS_RECORDING);
                    } else {
                        setJSStatus(AppletConfig.recordingMessage, AppletConfig.STATUS_RECORDING);
                    }
                    SystemOutPrintlnWithTime("Continue Record");
                }
                if (playing) {
                    if (!AppletConfig.compactInterface) {
                        setStatus(AppletConfig.playingMessage, true);
                        setJSStatus(AppletConfig.playingMessage, AppletConfig.STATUS_PLAYING);
                    } else {
                        setJSStatus(AppletConfig.playingMessage, AppletConfig.STATUS_PLAYING);
                    }
                    SystemOutPrintlnWithTime("Continue Play");
                }
            }
        }
    }

    /**
     * Resolves the path through a privileged PrivilegedFileAction into scratchFile, then tests
     * existence through a privileged FileExistsAction.
     */
    public boolean isExistFile(String filepath) {
        String filename = filepath;
        try {
            scratchFile = (File) AccessController.doPrivileged(new PrivilegedFileAction(this, filename));
        } catch (PrivilegedActionException e) {
        }
        FileExistsAction fileExists = new FileExistsAction(scratchFile);
        AccessController.doPrivileged(fileExists);
        if (fileExists.isFileExists()) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the file the same way as isExistFile and returns the int length FileLengthAction
     * reports.
     */
    public int getFileSize(String fileName) {
        String filename = fileName;
        try {
            scratchFile = (File) AccessController.doPrivileged(new PrivilegedFileAction(this, filename));
        } catch (PrivilegedActionException e) {
        }
        FileLengthAction fileLength = new FileLengthAction(scratchFile);
        AccessController.doPrivileged(fileLength);
        return fileLength.getLength();
    }

    /**
     * Sets the static AppletConfig flag that most dialogs check, so it affects every instance in
     * the same JVM.
     */
    public void disablePopupWindows(boolean disablePopup) {
        AppletConfig.suppressDialogs = disablePopup;
    }

    /**
     * Builds the File through a privileged FileFactoryAction; a refused action logs and returns an
     * empty string, otherwise FileReaderAction's content is returned.
     */
    public String ReadFile(String fileName) {
        String result = "";
        String filename = fileName;
        try {
            scratchFile = (File) AccessController.doPrivileged(new FileFactoryAction(this, filename));
        } catch (PrivilegedActionException e) {
            SystemOutPrintlnWithTime("ReadFile refused: " + e.getException());
            return result;
        }
        FileReaderAction reader = new FileReaderAction(scratchFile);
        AccessController.doPrivileged(reader);
        result = reader.getContent();
        return result;
    }

    /**
     * Builds the File the same way as ReadFile; a refused action logs and returns, otherwise a
     * privileged WriteFileTask writes the value.
     */
    public void WriteFile(String filepath, String value) {
        String filename = filepath;
        try {
            scratchFile = (File) AccessController.doPrivileged(new FileFactoryAction(this, filename));
        } catch (PrivilegedActionException e) {
            SystemOutPrintlnWithTime("WriteFile refused: " + e.getException());
            return;
        }
        AccessController.doPrivileged(new WriteFileTask(scratchFile, value));
    }

    /**
     * Worker loop: sleeps in 500 ms steps until destroy or delete clears threadRunning; any
     * exception from the sleep is ignored.
     */
    public void run() {
        while (threadRunning) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns openCodec's result unchanged.
     */
    boolean startCodec() {
        if (openCodec()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the JsCommandThread on first use, bound to majorApplet when set, so setMajorApplet
     * affects the bridge only if called before the first report. Messages are sent only when
     * AppletConfig.setStatusSupplied is set, and any error is printed, never thrown.
     */
    public void setJSStatus(String message, int code) {
        try {
            if (jsBridge == null) {
                jsBridge = majorApplet == null ? new JsCommandThread(this) : new JsCommandThread(majorApplet);
            }
            if (AppletConfig.setStatusSupplied) {
                if (code == AppletConfig.STATUS_CAMERA_NOT_DETECTED) {
                    SystemOutPrintlnWithTime("101 CODE THROWN");
                }

                jsBridge.reportStatus(code, message);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sends the path through the same bridge, also only when AppletConfig.setStatusSupplied is
     * set.
     */
    public void setTempPath(String path) {
        try {
            if (jsBridge == null) {
                jsBridge = majorApplet == null ? new JsCommandThread(this) : new JsCommandThread(majorApplet);
            }
            if (AppletConfig.setStatusSupplied) {
                jsBridge.updatePath(path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Synchronized, unlike the other bridge senders; the timer text is sent only when
     * AppletConfig.setTimerSupplied is set.
     */
    public synchronized void setJSTimer(String msg) {
        try {
            if (jsBridge == null) {
                jsBridge = majorApplet == null ? new JsCommandThread(this) : new JsCommandThread(majorApplet);
            }
            if (AppletConfig.setTimerSupplied) {
                jsBridge.updateTimer(msg);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * inline true shows the status label alone; false adds the time column. In compact mode the
     * text also goes to script, with STATUS_STOPPED for the stopped message and 100 for anything
     * else.
     */
    public void setStatus(String info, boolean inline) {
        setStatusLayout(!inline);
        statusLabel.setText(info);
        if (AppletConfig.compactInterface) {

            if (info.equals(AppletConfig.stoppedMessage)) {
                setJSStatus(info, AppletConfig.STATUS_STOPPED);
            } else {

                setJSStatus(info, 100);
            }
        }
    }

    /**
     * Shows the time column only when time holds non-blank text: " " gives inline true and the
     * label stands alone, "0:05" gives false. A null time also gives inline true and clears the
     * time label.
     */
    public void setStatus(String info, String time) {
        boolean inline = !(time == null ? false : !time.trim().equals(""));
        setStatus(info, inline);
        timeLabel.setText(time);
        if (AppletConfig.compactInterface) {
            setJSTimer(time);
        }
    }

    public static native int GetVersion();

    /**
     * openCodec passes the buffer name as bytes in the platform default charset and the video
     * rectangle as left, top, right and bottom edges, so the width and height slots receive right
     * and bottom; mode is 1 for a large frame.
     */
    public native int NewNativeCodec(byte filename[], int videoX, int videoY, int videoWidth, int videoHeight, int mode);

    public native boolean DeleteNativeCodec();

    public native boolean Pause();

    public native boolean Stop();

    public native boolean IsStopRecording(double value[]);

    public native boolean IsStopPlaying(double value[]);

    public native boolean GetTimeRecording(double value[]);

    public native boolean GetTimePlaying(double value[]);

    public native boolean Play(int speed);

    public native boolean Record();

    public native int GetError(byte buff[]);

    public native int FunGetMaxSample();

    public native boolean setQuality(int width, int height);

    public native void SetPreviewVisible(boolean visible);

    /**
     * The device calls return 0 on success, as loadDevices checks, and hand back counts, names,
     * identifiers and the default flag through the array arguments.
     */
    public native int GetNumberOfDevices(boolean isVideoDevice, int value[]);

    public native int GetDeviceData(boolean isVideoDevice, int index, byte name[], byte symbolicLink[], boolean isDefault[]);

    public native int UseDevice(boolean isVideoDevice, byte symbolicLink[]);

    public native int Preview();

    public native int UseOverlayImage(byte filename[]);

    /**
     * Writes a status into res[0], which displayPhoto treats as success when it is 0, and returns
     * the photo bytes.
     */
    public native byte[] MakePhoto(int res[], float Quality);

    public int getDllVer() {
        return GetVersion();
    }

    /**
     * Ends the worker loop and releases the native codec, storing the result in lastResult; a
     * runtime exception from the call is printed and lastResult keeps its previous value.
     */
    public boolean delete() {
        threadRunning = false;
        try {
            lastResult = DeleteNativeCodec();
        } catch (Exception ex) {
            SystemOutPrintlnWithTime("---Handled exception---");
            ex.printStackTrace();
        }
        System.runFinalization();
        return lastResult;
    }

    /**
     * Waits in 500 ms steps for layoutComponents to set guiReady, clears the old buffer files,
     * creates the native codec over the canvas area and applies stored settings. Returns false
     * when NewNativeCodec returns non-zero; otherwise it enables the menus and returns true.
     */
    public boolean openCodec() {
        while (!guiReady) {
            try {
                Thread.sleep(500);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // videoPath and photoPath are fixed names in the base directory; an earlier buffer and
        // backup are deleted so each session starts without them.
        videoPath = AppPaths.getBaseDir() + "videobuf.mp4";
        File videoFile = new File(videoPath);
        photoPath = AppPaths.getBaseDir() + "photobuf.jpg";
        File photoFile = new File(photoPath);
        if (videoFile.exists()) {
            videoFile.delete();
        }
        backupPath = AppPaths.getBaseDir() + "videobuf.bak.mp4";
        File backup = new File(backupPath);
        if (backup.exists()) {
            backup.delete();
        }
        SystemOutPrintlnWithTime("Library version: " + GetVersion());
        int mode = AppletConfig.largeFrame ? 1 : 0;
        if (!AppletConfig.compactInterface) {
            setJMenuBar(menuBar);
            mainPanel.revalidate();
            menuBar.revalidate();
        }

        int res = 0;
        // titleBarHeight is static and shared by all instances, and only ever grows to the
        // measured menu bar height; it shifts the video rectangle down unless compact mode hides
        // the menu.
        if (!AppletConfig.compactInterface && titleBarHeight < menuBar.getHeight()) {
            titleBarHeight = menuBar.getHeight();
        }
        SystemOutPrintlnWithTime("Bounds " + canvasPanel.getBounds());
        SystemOutPrintlnWithTime("MainPanel Bounds " + mainPanel.getBounds());
        SystemOutPrintlnWithTime("applet bounds " + this.getBounds());
        // videoX centres the video: a 400-pixel applet gives (400-320)/2 = 40, and when mode is 0,
        // meaning any frame but large, the second rule replaces it with (400-176)/2 = 112.
        int size = (int) this.getBounds().getWidth();
        int videoX = 0;

        if (size >= 320) {
            videoX = (int) (size - 320) / 2;
        }
        if (mode == 0 && size >= 176) {
            videoX = (int) (size - 176) / 2;
        }

        SystemOutPrintlnWithTime("Before NewNativeCodec  ------ CyveriaVideoApplet.class   2894");
        // Top is canvas y plus titleBarHeight, right is videoX plus canvas width, bottom is canvas
        // y plus height plus titleBarHeight: a canvas at y 0 sized 320x240, a 23-pixel bar and
        // videoX 40 give 40, 23, 360 and 263.
        nativeStatus = NewNativeCodec(videoPath.getBytes(), videoX, (int) (canvasPanel.getBounds().getY() + ((AppletConfig.compactInterface && !AppletConfig.showMenu) ? 0
                : titleBarHeight)), (int) (videoX + canvasPanel.getBounds().getWidth()), (int) (canvasPanel.getBounds().getY() + canvasPanel.getBounds().getHeight() + ((AppletConfig.compactInterface && !AppletConfig.showMenu) ? 0 : titleBarHeight)),
                mode);

        SystemOutPrintlnWithTime("NewNativeCodec result = " + Integer.toHexString(nativeStatus));
        // Only status 0 continues, so lastResult below is true whenever it is reached.
        if (nativeStatus != 0) {
            return false;
        }
        lastResult = nativeStatus == 0 || nativeStatus == 2
                || nativeStatus == 1;
        SystemOutPrintlnWithTime("before reading settings");
        // Settings are loaded in both branches, and on macOS normal quality is then applied
        // whether or not the file was read, overriding a stored quality.
        if (!loadSettings(AppPaths.getBaseDir() + "/jvideo.txt")) {
            try {
                if (AppletConfig.isMacOs) {
                    SystemOutPrintlnWithTime("set quality");
                    if (!applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight)) {
                        SystemOutPrintlnWithTime("Could't set quality. Using default.");
                    }
                }
            } catch (Throwable t) {
                SystemOutPrintlnWithTime("Could't set quality. Using default.");
            }
        } else {
            try {
                if (AppletConfig.isMacOs) {
                    SystemOutPrintlnWithTime("set quality");
                    if (!applyQuality(AppletConfig.normalQualityWidth, AppletConfig.normalQualityHeight)) {
                        SystemOutPrintlnWithTime("Could't set quality. Using default.");
                    }
                }
            } catch (Throwable t) {
                SystemOutPrintlnWithTime("Couldn't set quality. Using default.");
            }
        }
        if (lastResult) {
            if (AppletConfig.isMacOs) {
            }
            optionsMenu.setEnabled(true);
            helpMenu.setEnabled(true);
        }
        return lastResult;
    }

    /**
     * Starts a PreviewStopWatcher thread for this applet; PLAYBACK calls this only without
     * quickTimePlayback.
     */
    public void watchPlaybackStop() {
        new Thread(new PreviewStopWatcher(this)).start();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRec() {
        return recording;
    }

    public boolean isPlay() {
        return playing;
    }

    public boolean isPause() {
        return paused;
    }

    public boolean isStreamplay() {
        return streaming;
    }

    /**
     * Resets paused and recording, and on Windows also playing; on macOS playing stays set after
     * the native Stop.
     */
    public boolean jStop() {
        SystemOutPrintlnWithTime("jStop");
        lastResult = Stop();
        paused = false;
        recording = false;
        if (!AppletConfig.isMacOs) {
            playing = false;
        }
        return lastResult;
    }

    public boolean jRecord() {
        System.out.println("jRecord invoked");
        lastResult = Record();
        return lastResult;
    }

    /**
     * Plays at playSpeed, which is 0 unless something changes it.
     */
    public boolean jPlay() {
        lastResult = Play(playSpeed);
        return lastResult;
    }

    public boolean jPause() {
        lastResult = Pause();
        return lastResult;
    }

    /**
     * Toggles video off and on. Turning it off hides the macOS canvas and switches to the device
     * at native index 0, read afresh; turning it on switches to whichever video menu item is
     * selected, or to an empty DeviceInfo if none is. Each video menu item is cast to
     * ChoiceMenuItem, the type loadDevices adds.
     */
    public void NO_DEVICE()
    {
        SystemOutPrintlnWithTime("Messages.noVideo " + AppletConfig.noVideo);
        DeviceInfo option = new DeviceInfo();
        if (!AppletConfig.noVideo) {
            if (AppletConfig.isMacOs) {
                videoCanvas.setVisible(false);
            }
            AppletConfig.noVideo = true;
            SystemOutPrintlnWithTime("change video device");
            DeviceInfo device = new DeviceInfo();
            device.setVideo(true);
            device.setIndex(0);
            byte getDeviceName[] = new byte[255 + 1];
            byte getDeviceSymbolicLink[] = new byte[255 + 1];
            boolean isDefault[] = new boolean[1];
            GetDeviceData(device.isVideo(), device.getIndex(), getDeviceName, getDeviceSymbolicLink, isDefault);
            device.setIdentifier(trimNulBytes(getDeviceSymbolicLink, (byte) 0));
            device.setDefault(isDefault[0]);
            switchDevice(device);
        } else if (AppletConfig.noVideo) {
            SystemOutPrintlnWithTime("returning video device");
            if (AppletConfig.isMacOs) {
                videoCanvas.setVisible(true);
            }
            AppletConfig.noVideo = false;
            for (int i = 0; i < videoDevicesMenu.getItemCount(); i++) {
                ChoiceMenuItem mi = (ChoiceMenuItem) videoDevicesMenu.getItem(i);

                if (mi.isSelected()) {
                    option = mi.getOption();
                }
            }
            switchDevice(option);
        }

    }

    /**
     * Delegates to makePhoto, which takes the photo only when isActionAllowed(7) passes.
     */
    public void jPhoto() throws IOException {
        makePhoto();
    }

    /**
     * Clears the upload task and result, shows the failure, and re-enables Record, Play and Upload
     * from server-host validity, the ready flag and server-script validity. It is synchronized
     * with successSession and UPLOAD.
     */
    public synchronized void errorSession() {
        uploadTask = null;
        AppletConfig.uploadResult = "";
        setUploading(false);
        setStatus(AppletConfig.uploadFailedMessage, " ");
        recordButton.setEnabled(AppletConfig.serverHostValid);
        playButton.setEnabled(ready);
        uploadButton.setEnabled(AppletConfig.serverScriptValid);
    }

    /**
     * Deletes the file at videoPath if it exists; videoPath must have been set by openCodec.
     */
    private void deleteVideoFile() {
        File video = new File(videoPath);
        if (video.exists()) {
            video.delete();
        }
    }

    /**
     * For video, deletes the buffer through its FileDataLine and then the file at videoPath. For a
     * photo, sets photoPending and queues ERASE, so the photo view goes without the erased
     * message. In both cases awaitingUpload is cleared and only Record stays enabled.
     */
    public synchronized void successSession() {
        if (!AppletConfig.compactInterface) {
            setStatus(AppletConfig.uploadedMessage, " ");
        }
        SystemOutPrintlnWithTime("Messages.messUploadDone, Messages.codeUploadDone");
        setJSStatus(AppletConfig.uploadedMessage, AppletConfig.STATUS_UPLOADED);
        if (!isUploadPhoto()) {
            ((FileDataLine) recBuffer).deleteFile();
            SystemOutPrintlnWithTime("Success session!!!!!!");
            System.runFinalization();
            System.gc();
            File vf = new File(videoPath);
            if (vf.exists()) {
                vf.delete();
            }
        }
        uploadTask = null;
        AppletConfig.uploadResult = "";
        awaitingUpload = false;
        setUploading(false);
        if (!isUploadPhoto()) {
            recordButton.setEnabled(true);
        } else {
            photoPending = true;
            ERASE_PHOTO();
            recordButton.setEnabled(true);
        }
        playButton.setEnabled(false);
        uploadButton.setEnabled(false);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        recordButton.setEnabled(true);
    }

    /**
     * Returns -1 for an acceptable name, otherwise a position: 0 for a leading dot, or the index
     * findInvalidChar reports in the part before the first dot; text after that dot is not
     * checked. On success it stores AppletConfig.checkedFileName, appending fileExtension when
     * there is no dot, so "clip" becomes "clip.mp4" for video and "a/b" returns 1.
     */
    private int checkFileName(String fileName) {
        int result = -1;
        boolean extAppended = true;
        int value = fileName.indexOf(".");
        int index = value;
        if (value == -1) {
            extAppended = false;
        }
        if (value == 0) {
            return 0;
        }
        String fileNamePart = (extAppended) ? fileName.substring(0, index) : fileName;
        result = findInvalidChar(fileNamePart);
        if (result != -1) {
            return result;
        }
        if (extAppended) {
            AppletConfig.checkedFileName = fileName;
        } else {
            AppletConfig.checkedFileName = fileNamePart + AppletConfig.fileExtension;
        }
        return result;
    }

    /**
     * Tests the forbidden characters in this fixed order and returns the index of the first one
     * found in that order, not the lowest index overall: for "a#b\c" it returns 3, the backslash,
     * though '#' sits at 1. -1 means none was found.
     */
    private int findInvalidChar(String str) {
        int result = -1;
        if ((result = str.indexOf('\\')) != -1) {
            return result;
        }
        if ((result = str.indexOf('.')) != -1) {
            return result;
        }
        if ((result = str.indexOf(',')) != -1) {
            return result;
        }
        if ((result = str.indexOf('/')) != -1) {
            return result;
        }
        if ((result = str.indexOf(':')) != -1) {
            return result;
        }
        if ((result = str.indexOf('?')) != -1) {
            return result;
        }
        if ((result = str.indexOf('"')) != -1) {
            return result;
        }
        if ((result = str.indexOf('<')) != -1) {
            return result;
        }
        if ((result = str.indexOf('>')) != -1) {
            return result;
        }
        if ((result = str.indexOf('|')) != -1) {
            return result;
        }
        if ((result = str.indexOf('@')) != -1) {
            return result;
        }
        if ((result = str.indexOf('#')) != -1) {
            return result;
        }
        if ((result = str.indexOf('%')) != -1) {
            return result;
        }
        if ((result = str.indexOf('^')) != -1) {
            return result;
        }
        if ((result = str.indexOf('&')) != -1) {
            return result;
        }
        if ((result = str.indexOf('+')) != -1) {
            return result;
        }
        if ((result = str.indexOf('*')) != -1) {
            return result;
        } else {
            return result;
        }
    }

    /**
     * Synchronized with the session callbacks. Takes the in-memory JPEG bytes for a photo, or the
     * video buffer file, first copied to the video directory when copyEnabled is set. An empty
     * source reports the empty-recording status and returns false, and compact mode checks the tag
     * again. It then stores the uploader for S3, simple or default mode in uploadTask, which
     * blocks RECORD, STOP and PAUSE until a session callback clears it.
     */
    public synchronized boolean UPLOAD(String tag) {
        SystemOutPrintlnWithTime("Uploading file \"" + tag + "\"");
        try {
            DataSource buff = null;
            File fl = null;
            ByteArrayBuffer baBuffer = null;

            if (isUploadPhoto()) {
                buff = new ByteArrayBuffer(photoData);
                AppletConfig.fileExtension = ".jpg";
            } else {
                if (AppletConfig.copyEnabled) {
                    copyFile("video");
                }
                buff = getRecBuffer(videoPath);
            }
            SystemOutPrintlnWithTime("@DEBUG: buff = " + buff);
            // When getRecBuffer could not open the file it returned null, and the
            // NullPointerException here is caught below, which runs errorSession.
            SystemOutPrintlnWithTime("@DEBUG: f.size() = " + buff.getSize());

            System.out.println("Repaint VideoApplet");
            if (buff.getSize() == 0) {
                setStatus(AppletConfig.emptyRecordingMessage, true);
                return false;
            }
            if (AppletConfig.compactInterface) {
                if (tag.equals("")) {
                    setStatus(AppletConfig.fileNameRequiredMessage, true);
                    return false;
                }
                if (checkFileName(tag) != -1) {
                    setStatus(AppletConfig.fileNameRulesMessage, true);
                    return false;
                }
            }
            // The S3 and simple uploaders receive the tag and videoPath as strings; only the
            // default VideoUploader receives the opened buffer.
            if (AppletConfig.s3UploadMode) {
                uploadTask = new S3VideoUploader(new String[]{
                        S3VideoUploader.s3Bucket, tag, videoPath
                }, this);
            } else {
                if (AppletConfig.simpleUploadMode) {
                    uploadTask = new SimpleUploadTask(new String[]{
                            tag, videoPath
                    }, this);
                } else {
                    uploadTask = new VideoUploader(this, buff);
                }
            }
            if (!AppletConfig.compactInterface) {
                setStatus(AppletConfig.uploadingVideoStatus, true);
                SystemOutPrintlnWithTime("code start upload");
                setJSStatus(AppletConfig.uploadingVideoStatus, AppletConfig.STATUS_UPLOADING);
            } else {
                SystemOutPrintlnWithTime("code start upload");
                setJSStatus(AppletConfig.uploadingVideoStatus, AppletConfig.STATUS_UPLOADING);
            }
        } catch (Exception e) {
            SystemOutPrintlnWithTime("--Handeled exception " + e);
            errorSession();
            return false;
        }

        return true;
    }

    /**
     * Creates the upload buffer backed by the given file.
     */
    public DataSource getRecBuffer(String path) {
        // Opens a FileDataLine over path, with 2 and the photo flag as its other arguments, and
        // keeps it in recBuffer, which destroy and successSession later delete through; a failure
        // is logged and yields null.
        try {
            System.out.println("1");

            recBuffer = new FileDataLine(2, path, isUploadPhoto());
            return recBuffer;

        } catch (Exception e) {
            SystemOutPrintlnWithTime("Cannot open the upload buffer " + e);
        }
        return null;
    }

    /**
     * While playing, maps the click x to a value on the bar: with minimum 0, maximum 100 and a
     * 200-pixel bar, a click at x 50 gives 25. QuickTimePlayer seeks there when in use; otherwise
     * only the bar value moves.
     */
    public void mouseClicked(MouseEvent e) {
        if (isPlay()) {
            double xPos = e.getX();
            double time = (double) progressBar.getMinimum() + (xPos / progressBar.getWidth()) * ((double) progressBar.getMaximum() - (double) progressBar.getMinimum());
            if (AppletConfig.quickTimePlayback) {
                if (quickTimePlayer != null) {
                    quickTimePlayer.seekTo(time);
                }
            }
            progressBar.setValue((int) Math.round(time));
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Sets the status label's tooltip to the status and time text current at the moment of entry;
     * entering the progress bar sets it too.
     */
    public void mouseEntered(MouseEvent e) {

        statusLabel.setToolTipText(statusLabel.getText() + " " + timeLabel.getText());
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Passes both values unchanged to native setQuality and returns its result.
     */
    public boolean applyQuality(final int width, final int height) {
        SystemOutPrintlnWithTime("Setting quality: VIDEO = " + width + " , AUDIO = " + height);
        return setQuality(width, height);
    }

    /**
     * Downloads the overlay into a local file and needs a known Content-Length: a negative length
     * returns false before anything is read. Data is read in 6,000-byte chunks into a buffer of
     * exactly that length and written in one call; an empty body throws IOException, caught below,
     * so the method returns false.
     */
    private boolean downloadOverlayImage(String overlayImageURL, String overlayImageLocalPath) {
        boolean result = true;

        java.net.URL url = null;
        OutputStream outStream = null;
        URLConnection uConn = null;
        InputStream is = null;
        byte[] imageBytes = null;

        try {
            url = new URL(overlayImageURL);
            SystemOutPrintlnWithTime("Starting to download overlay image...");

            SystemOutPrintlnWithTime("Opening connection to " + overlayImageURL + "...");
            uConn = url.openConnection();

            uConn.setUseCaches(false);

            // Get the size of the file
            int length = uConn.getContentLength();

            if (length < 0) {
                result = false;
                return result;
            }

            imageBytes = new byte[length];

            SystemOutPrintlnWithTime("url.openStream . . .");

            byte[] buffer = new byte[6000];
            int offset = 0;
            int count = 0;
            is = uConn.getInputStream();
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

            outStream = new FileOutputStream(new File(overlayImageLocalPath));

            boolean eof = false;
            while (!eof) {
                count = dis.read(buffer, 0, buffer.length);

                if (count == -1) {
                    SystemOutPrintlnWithTime("count = -1 ");
                    eof = true;

                    break;
                }

                // Bytes beyond the advertised length are dropped: with a length of 10,000 and
                // 6,000-byte chunks, the second chunk is cut to 4,000 and any later read copies 0.
                if (offset + count > imageBytes.length) {
                    count = imageBytes.length - offset;
                }

                System.arraycopy(buffer, 0, imageBytes, offset, count);
                offset += count;

            }

            outStream.write(imageBytes, 0, offset);
            dis.close();
            is.close();
            outStream.close();

            imageBytes = null;

            if (offset == 0) {
                throw new IOException();
            }
            SystemOutPrintlnWithTime("Overlay image is succesfully downloaded");
            return true;
        } catch (MalformedURLException e) {
            result = false;
        } catch (java.io.IOException e) {
            SystemOutPrintlnWithTime("cannot download overlyaImage file!");
            try {
                if (is != null) is.close();
                if (outStream != null) outStream.close();
            } catch (java.io.IOException closeError) {
            }
            outStream = null;
            uConn = null;
            result = false;
        }

        return result;
    }


    /**
     * Uses overlayImage.png from the base directory when present, otherwise downloads it from
     * AppletConfig.overlayImageUrl, then hands the path to native UseOverlayImage as UTF-8 bytes;
     * a non-zero result is only logged. An existing file is never downloaded again.
     */
    private void applyOverlayImage() {
        SystemOutPrintlnWithTime("overlayImageURL " + AppletConfig.overlayImageUrl);

        String installPath = null;
        installPath = AppPaths.getBaseDir();

        String overlayImageFile = installPath + "overlayImage.png";
        String overlayImageURL = AppletConfig.overlayImageUrl;

        boolean result = false;
        if (overlayImageFile != null) {
            File fl = new File(overlayImageFile);
            FileExistsAction overlayExists = new FileExistsAction(fl);
            AccessController.doPrivileged(overlayExists);
            result = overlayExists.isFileExists();
            if ((!result) && (overlayImageURL != null)) {
                result = downloadOverlayImage(overlayImageURL, overlayImageFile);
                SystemOutPrintlnWithTime("result" + result);
            }

            try {
                int err = 0;
                if (result) {
                    err = UseOverlayImage(overlayImageFile.getBytes("UTF-8"));
                    if (0 != err) {
                        SystemOutPrintlnWithTime("can not use overlay image");
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void showReadyStatus() {
        setJSStatus(AppletConfig.readyMessage, AppletConfig.STATUS_READY);
    }

    /**
     * Prefixes each log line with the local time as H:mm:ss:SSS, building a new SimpleDateFormat
     * per call.
     */
    public static void SystemOutPrintlnWithTime(Object msg) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss:SSS");
        System.out.println(sdf.format(cal.getTime()) + "   :   " + msg);
    }

    /**
     * Each code tests the applet's flags; unknown codes and unmet conditions log and return false.
     * Play (3) needs awaitingUpload, which butStop sets after a recording. Photo (7) needs no
     * upload or playback, a video device name other than the "not inited" marker, noVideo off and
     * no photo already held.
     */
    private boolean isActionAllowed(int actionCode) {
        SystemOutPrintlnWithTime("isInit=" + isInitialized() + "isPlay=" + isPlay() + ", isRec=" + isRec() +
                ", isPause=" + isPause() + "isUploadPhoto() " + isUploadPhoto());
        switch (actionCode) {
            case 5:
                if (isInitialized() && (isPlay() || isRec() || isPause())) {
                    SystemOutPrintlnWithTime("Messages.STOP");
                    return true;
                }
                break;

            case 4:
                if (isInitialized() && (isPlay() || isRec() || isPause())) {
                    SystemOutPrintlnWithTime("Messages.PAUSE");
                    return true;
                }
                break;

            case 3:
                if (isInitialized() && !isRec() && !isPause() && awaitingUpload) {
                    SystemOutPrintlnWithTime("Messages.Play");
                    return true;
                }
                break;

            case 2:
                if (isInitialized() && !isPlay() && !isPause()) {
                    SystemOutPrintlnWithTime("Messages.RECORD");
                    return true;
                }
                break;

            case 6:
                if (isInitialized() && !isUploading()) {
                    SystemOutPrintlnWithTime("Messages.UPLOAD");
                    return true;
                }
                break;

            case 7:
                if (!isUploading() && !isPlay() && AppletConfig.videoDeviceName != "not inited" && !AppletConfig.noVideo && !isUploadPhoto()) {
                    SystemOutPrintlnWithTime("MEssages.PHOTO");
                    return true;
                }
                break;

            case 8:
                if (isUploadPhoto() && !isUploading()) {
                    SystemOutPrintlnWithTime("Messages.ERASE");
                    return true;
                }
                break;

            case 9:
                if (isInitialized() && !isUploading() && !isPlay() && !isPause() && !isRec()) {
                    SystemOutPrintlnWithTime("Messages.ERASE_VIDEO");
                    return true;
                }
                break;

            default:
                break;
        }
        SystemOutPrintlnWithTime("return false");
        return false;
    }

    public void makePhoto() throws IOException {

        if (isActionAllowed(7)) {
            displayPhoto();
        } else {
            SystemOutPrintlnWithTime("Command is not allowed...");
        }

    }

    /**
     * Grabs a frame natively, with photoStatus[0] 0 meaning success. A running recording is
     * stopped through the command queue and given 1.5 seconds. The bytes are decoded, stamped with
     * a caption in demo mode, re-encoded as JPEG into photoData for upload, and shown in an
     * ImageCanvas while the preview is hidden; Upload is enabled and Record and Play are disabled.
     */
    public void displayPhoto() throws IOException {
        SystemOutPrintlnWithTime("before makePhoto");
        photoBytes = MakePhoto(photoStatus, AppletConfig.photoQuality);
        SystemOutPrintlnWithTime("after makePhoto");
        if (photoStatus[0] == 0) {
            setUploadPhoto(true);
            if (recording) {
                STOP_VIDEO();
                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            ByteArrayInputStream in = new ByteArrayInputStream(photoBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage bufImg = ImageIO.read(in);
            if (AppletConfig.demoMode) {
                Graphics2D graphics2D = bufImg.createGraphics();
                graphics2D.setColor(Color.BLUE);
                graphics2D.setFont(new Font("TimesRoman", Font.PLAIN, 20));
                String free = "www.recorder.example";
                graphics2D.drawString(free, 2, bufImg.getHeight() - 2);
                graphics2D.dispose();
            }
            ImageIcon ii = new ImageIcon(bufImg);
            boolean written = ImageIO.write(bufImg, "JPEG", out);
            SystemOutPrintlnWithTime("err " + written);
            photoData = out.toByteArray();
            SetPreviewVisible(false);

            uploadButton.setEnabled(true);
            photoView = new ImageCanvas(ii);
            if (AppletConfig.isMacOs) {
                videoCanvas.setVisible(false);
            }
            // The photo rectangle starts at the canvas position shifted down by titleBarHeight
            // unless compact mode hides the menu, is one pixel narrower than the panel, and adds
            // the same offset to its height.
            Rectangle rec = new Rectangle((int) canvasPanel.getBounds().getX(),
                    (int) (canvasPanel.getBounds().getY() + ((AppletConfig.compactInterface && !AppletConfig.showMenu) ? 0
                            : titleBarHeight)), (int) (canvasPanel.getBounds().getWidth() - 1), (int) (canvasPanel.getBounds().getHeight() +
                    ((AppletConfig.compactInterface && !AppletConfig.showMenu) ? 0 : titleBarHeight)));
            photoView.setBounds(rec);
            canvasPanel.add(photoView);
            canvasPanel.revalidate();
            canvasPanel.repaint();
            recordButton.setEnabled(false);
            playButton.setEnabled(false);
            in.close();
            out.close();
            setStatus("Photo done", "");
        } else {

            SystemOutPrintlnWithTime("Error durring photo " + photoStatus[0]);
        }
    }

    /**
     * Keeps AppletConfig.fileExtension in step with the upload type: .jpg for a photo and .mp4 for
     * video.
     */
    public void setUploadPhoto(boolean isPhoto) {
        uploadPhoto = isPhoto;
        AppletConfig.fileExtension = isPhoto ? ".jpg" : ".mp4";
    }

    public boolean isUploadPhoto() {
        return uploadPhoto;
    }

    public boolean isUploading() {
        return uploading;
    }

	public void setUploading(boolean uploading){
		this.uploading = uploading;
	}

    public void setStyleColor(Color color) {
        styleColor = color;
    }


    /**
     * Creates a 400x400 frame and an applet instance without adding one to the other or showing
     * either.
     */
    public void main(String[] args) {
        JFrame jframe = new JFrame();
        jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jframe.setSize(400, 400);
        CyveriaVideoApplet aThisObject = new CyveriaVideoApplet();
    }

    Object lock = new Object();
    public boolean autoStart = true;
    ImageCanvas photoView = null;
    private boolean uploadPhoto = false;
    private byte[] photoBytes = null;
    ByteArrayInputStream photoStream = null;
    byte[] photoData = null;
    /**
     * One-element out-array that MakePhoto writes its status into.
     */
    public int photoStatus[] = new int[]{
            0
    };
    /**
     * Result of the most recent native call made through jStop, jRecord, jPlay, jPause or delete;
     * openCodec also sets it.
     */
    boolean lastResult;
    /**
     * Set from jRecord's result in RECORD and cleared by jStop; isRec and isActionAllowed read it.
     */
    boolean recording;
    boolean streaming;
    private boolean uploading = false;
    public int playbackMode = 2;
    private File scratchFile;
    int playSpeed = 0;
    FilePatternDialog uploadDialog;
    public boolean destroyed = false;
    /**
     * Set by the Record button before RECORD, cleared when RECORD refuses and in destroy; butStop
     * reads it to tell whether a recording just ended.
     */
    public boolean recordActive = false;
    /**
     * Set by the Play button and by PLAYBACK's result; jStop clears it only on Windows.
     */
    public boolean playing = false;
    /**
     * Flipped by the Pause button before PAUSE, and reset by the Stop button and jStop.
     */
    public boolean paused = false;
    /**
     * Set after Preview by downloadingDLL and switchDevice; isActionAllowed requires it for most
     * script commands.
     */
    public boolean initialized = false;
    /**
     * Set by successSession before it queues ERASE for a photo, so erasePhoto skips the erased
     * message once; erasePhoto clears it.
     */
    public boolean photoPending = false;
    boolean mediaReady = false;
    private boolean spareFlag = false;
    JProgressBar progressBar;
    String videoPath;
    String backupPath;
    String photoPath;
    String tempPath;
    /**
     * Non-null while an upload is in progress: UPLOAD sets it, errorSession and successSession
     * clear it, and RECORD, STOP and PAUSE refuse while it is set.
     */
    Runnable uploadTask;
    Thread workerThread;
    AppPaths dllDownloader = null;
    RecordLevelIndicator levelIndicator;
    String timeText;
    Hashtable params;
    /**
     * Buffer opened by getRecBuffer; destroy and successSession delete through it as a
     * FileDataLine.
     */
    DataSource recBuffer;
    JMenuItem stopMenuItem;
    JMenuItem pauseMenuItem;
    JMenuItem helpMenuItem;
    JMenuItem downloadHelpItem;
    Object uiLock = new Object();
    JRadioButtonMenuItem highQualityItem;
    JRadioButtonMenuItem normalQualityItem;
    JRadioButtonMenuItem lowQualityItem;
    JRadioButtonMenuItem mediumQualityItem;
    JRadioButtonMenuItem spareRatioItem;
    JRadioButtonMenuItem ratio1to1Item;
    JRadioButtonMenuItem ratio1to2Item;
    Color panelColor;
    JMenuBar menuBar;
    JMenu helpMenu;
    JMenu optionsMenu;
    JMenu qualityMenu;
    JMenu videoDevicesMenu;
    JMenu audioDevicesMenu;
    JMenu ratioMenu;
    JPanel topPanel;
    JPanel statusPanel;
    JButton extraButton;
    JButton playButton;
    JButton recordButton;
    JButton uploadButton;
    JButton stopButton;
    JButton pauseButton;
    public JPanel controlPanel;
    JPanel spacerPanel;
    JPanel canvasPanel;
    public boolean enablePreview = true;
    JLabel micLabel;
    JLabel loadingLabel;
    // Icons
    ImageIcon micGifIcon;
    ImageIcon microphoneIcon;
    ImageIcon stopGifIcon;
    ImageIcon stopActiveIcon;
    ImageIcon stopPressedIcon;
    ImageIcon stopDisabledIcon;
    ImageIcon stopRolloverIcon;

    ImageIcon recordGifIcon;
    ImageIcon recordActiveIcon;
    ImageIcon recordPressedIcon;
    ImageIcon recordDisabledIcon;
    ImageIcon recordRolloverIcon;

    ImageIcon playGifIcon;
    ImageIcon playActiveIcon;
    ImageIcon playPressedIcon;
    ImageIcon playDisabledIcon;
    ImageIcon playRolloverIcon;

    ImageIcon pauseGifIcon;
    ImageIcon pauseActiveIcon;
    ImageIcon pausePressedIcon;
    ImageIcon pauseDisabledIcon;
    ImageIcon pausePressedOnIcon;
    ImageIcon pauseRolloverIcon;

    ImageIcon loadingIcon;
    ImageIcon pauseDisabledGifIcon;

    ImageIcon uploadGifIcon;
    ImageIcon uploadActiveIcon;
    ImageIcon uploadPressedOnIcon;
    ImageIcon uploadDisabledIcon;
    ImageIcon uploadRolloverIcon;

    JLabel timeLabel;
    boolean ready = false;

    AppletConfig settings;
    QuickTimePlayer quickTimePlayer = null;
    /**
     * True from the end of a recording in butStop until an upload succeeds or the video is erased;
     * it gates Play from script and the overwrite prompt on Record.
     */
    boolean awaitingUpload = false;
    private String uploadFileName = null;
    public static Boolean destroyFlag = null;

    /**
     * Static, so every instance shares the value; openCodec only raises it to the menu bar's
     * measured height.
     */
    public static int titleBarHeight = 23;
    /**
     * Queue for script commands, created with the instance and shut down in destroy.
     */
    private CommandProcessor commandHandler = new CommandProcessor(this);
    /**
     * Set at the end of layoutComponents; openCodec waits in a loop until it is true.
     */
    private boolean guiReady = false;
    private final String appVersion = "2.2.40";
    /**
     * Tracks which layout setStatusLayout last built, so repeat calls return early.
     */
    private boolean infoShown = false;
    /**
     * Set to true only when downloadingDLL finishes the full setup path.
     */
    private boolean dllReady = false;

    public boolean isRunning = false;
    boolean previewOnStop = true;
    boolean alive = true;

    private BusyChecker busyChecker;
    /**
     * Set when init found the device busy; destroy then skips releasing native resources.
     */
    private boolean nothingDo = false;
    private JApplet majorApplet;
    /**
     * Created on first use by setJSStatus, setTempPath or setJSTimer, and stopped in destroy.
     */
    private JsCommandThread jsBridge = null;
    /**
     * Last device read in the most recent loadDevices scan; the video fallback uses it.
     */
    private DeviceInfo defaultDevice = null;
    public boolean verbose = true;
    public static final boolean logEnabled = true;
    byte videoDeviceId[];
    byte audioDeviceId[];
    private Color styleColor = new Color(255, 255, 255);
    /**
     * Null until init adds a MyCanvas or downloadingDLL adds a CyveriaCocoaComponent; code that
     * shows or hides it expects one of those to exist.
     */
    Canvas videoCanvas = null;

    /**
     * Scratch fields written by formatTime on each call.
     */
    private long millis;
    private long seconds;
    private long minutes;
    private long hours;
    /**
     * Keeps the worker loop in run alive; destroy and delete set it to false.
     */
    private boolean threadRunning;
    /**
     * -1 before openCodec, -2 when the device was busy, otherwise NewNativeCodec's result; destroy
     * releases the codec only for 0, -1 or 1.
     */
    public int nativeStatus;
    public int errorCode;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JPanel indicatorPanel;
    private JPanel micPanel;
    private JLabel statusLabel;
    private JPanel indicatorHolder;
    private JPanel unusedPanel;
    private JPanel extraPanel;
}

/*
 * Holds the applet's settings as static fields that the other classes read and write directly:
 * status codes, user-facing text, page parameters, upload format constants, licence flags and
 * platform state. Constructing an instance stores the applet. After that, readAppletParameters
 * fills the parameter fields from the page, picks the native archive for the platform, checks the
 * licence key and, when one is named, loads a localization file. The defaults hold until then, and
 * the public non-final fields are changed at runtime by other parts.
 */
package com.cyveria.videoapplet;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The applet's settings from the page's parameters, its messages and status codes, the licence
 * state, and the runtime state that its parts share. The defaults are in force from class load.
 */
public class AppletConfig {

    // status codes told to the page, and the error bytes that ReadFile returns
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_UPLOADED = 1;
    public static final int STATUS_RECORDING = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_STOPPED = 5;
    public static final int STATUS_READY = 6;
    public static final int STATUS_MODULE_INSTALL_ERROR = 7;
    public static final int STATUS_CAMERA_NOT_DETECTED = 101;
    public static final int STATUS_CAMERA_BUSY = 102;
    public static final int READ_FILE_NOT_FOUND = -10;
    public static final int READ_FILE_ERROR = -11;

    // messages and labels; a localization file may replace them
    public static String aboutLabel = "About";
    public static String audioDeviceLabel = "Audio device";
    public static String browser64BitMessage = "The video module does not run in a 64-bit Java on Windows. Please use a 32-bit Java.";
    public static String cameraNotDetectedMessage = "No camera was detected. Please connect a camera and reload the page.";
    public static String cameraNotDetectedText = "Camera not detected";
    public static String createFileError = "The recording file cannot be created.";
    public static String createFileErrorTitle = "File error";
    public static String diskErrorTitle = "Disk error";
    public static String dllInstallError = "The video module cannot be installed.";
    public static String emptyRecordingMessage = "Nothing has been recorded yet.";
    public static String erasedStatus = "Recording erased";
    public static String errorDialogTitle = "Error";
    public static String errorTitle = "Camera error";
    public static String fileNameRequiredMessage = "Please enter a file name of at most 64 characters.";
    public static String fileNameRulesMessage = "A file name may not contain \\ . , / : ? \" < > | @ # % ^ & + *";
    public static String frameSizeLabel = "Frame size";
    public static String helpLabel = "Help";
    public static String helpTitle = "Help";
    public static String highLabel = "High";
    public static String incorrectDomainError = "The licence key is not for this site.";
    public static String jvm64BitTitle = "64-bit Java";
    public static String keyFileServerError = "The licence key cannot be fetched from the server.";
    public static String licenseExpiredError = "The licence key is invalid or has expired.";
    public static String loadingVideoModuleMessage = "Loading the video module...";
    public static String loadingVideoModulePrefix = "Loading the video module";
    public static String lowDiskSpaceMessage = "There is not enough free disk space to record.";
    public static String lowLabel = "Low";
    public static String memoryErrorTitle = "Memory error";
    public static String noDeviceText = "No video";
    public static String noLabel = "No";
    public static String normalLabel = "Normal";
    public static String openVideoFileError = "The recording cannot be opened.";
    public static String openVideoFileErrorTitle = "Recording error";
    public static String optionsLabel = "Options";
    public static String outOfMemoryMessage = "There is not enough memory.";
    public static String overwriteConfirmMessage = "The recording has not been uploaded. Record over it?";
    public static String pausedMessage = "Paused";
    public static String playbackErrorMessage = "The recording cannot be played.";
    public static String playingMessage = "Playing";
    public static String qualityLabel = "Quality";
    public static String quickTimeFailedTitle = "QuickTime error";
    public static String quickTimeWarning = "QuickTime cannot be started, so recordings cannot be played back.";
    public static String readyMessage = "Ready";
    public static String recordStoppedMessage = "Recording stopped";
    public static String recordingMessage = "Recording";
    public static String serverScriptError = "The page names no upload script.";
    public static String soundCardMessage = "No microphone was detected. Please connect one and reload the page.";
    public static String soundCardTitle = "Sound card error";
    public static String stoppedMessage = "Stopped";
    public static String unsupportedCameraMessage = "This camera is not supported.";
    public static String uploadFailedMessage = "Upload failed";
    public static String uploadedMessage = "Uploaded";
    public static String uploadingAudioMessage = "Uploading audio";
    public static String uploadingPhotoMessage = "Uploading photo";
    public static String uploadingVideoMessage = "Uploading video";
    public static String uploadingVideoStatus = "Uploading";
    public static String videoDeviceLabel = "Video device";
    public static String videoErasedMessage = "Photo erased";
    public static String videoModuleDownloaded = "Video module downloaded";
    public static String videoModuleLoadError = "The video module cannot be loaded.";
    public static String yesLabel = "Yes";

    // page parameters
    public static boolean compactInterface = false;
    public static boolean smallFrame = false;
    public static boolean largeFrame = false;
    public static boolean showMenu = false;
    public static boolean noVideo = false;
    public static int maxRecordSeconds = 60;
    // the frame sizes that the quality menu passes to setQuality
    public static int lowQualityWidth = 160;
    public static int lowQualityHeight = 120;
    public static int normalQualityWidth = 320;
    public static int normalQualityHeight = 240;
    public static int highQualityWidth = 640;
    public static int highQualityHeight = 480;
    public static String serverScriptUrl = null;
    /**
     * Defaults to true until readAppletParameters finds an uploadUrl parameter.
     */
    public static boolean serverScriptMissing = true;
    /**
     * This is just the opposite of serverScriptMissing: here "valid" only means the parameter is
     * present.
     */
    public static boolean serverScriptValid = false;
    public static String streamFolder = null;
    public static String streamFolderPrefix = "";
    public static boolean simpleUploadMode = false;
    public static boolean s3UploadMode = false;
    public static String userServerFolder = "";
    /**
     * The default is the Mac x86 archive; readAppletParameters replaces it according to the
     * platform.
     */
    public static String archiveName = "jvideoMac_x86.tar";
    /**
     * Derived at class load from the default name, so readAppletParameters must recompute it after
     * changing archiveName.
     */
    public static String archiveHashFile = archiveName + ".sha1";
    /**
     * Stays null until readAppletParameters builds it from moduleBase or the codebase.
     */
    public static String archiveUrl = null;
    /**
     * Serves as a first guess for the download buffer; copyFile replaces it with the server's
     * content length, which is -1 when not given.
     */
    public static int archiveSize = 4000000;
    public static int requiredModuleVersion = 0;
    public static String videoInfoFile = "jvideo.ver";
    public static String helpPage = null;
    public static boolean helpEnabled = true;
    public static String overlayImageUrl = null;
    public static float photoQuality = 0.8f;
    public static boolean copyEnabled = false;
    public static boolean suppressDialogs = false;
    public static boolean hideCameraError = false;
    public static boolean setPathAllowed = false;
    public static boolean debugLogging = false;

    // the two upload request forms: a multipart form, or one raw stream
    public static String multipartBoundary = "----CyveriaVideoAppletBoundary7d93b2";
    public static String multipartLineEnd = "\r\n";
    public static String contentLengthHeader = "Content-Length: ";
    public static String streamNewline = "\r\n";
    public static String streamTargetLine = "";
    public static Hashtable userPostVariables = new Hashtable();

    // licence state: only a fetched, valid, in-date key for this host licenses the applet
    public static boolean serverPresent = true;
    public static boolean connectionFailed = false;
    public static boolean registrationExpired = false;
    public static boolean hostRejected = false;
    public static boolean serverHostValid = false;
    /**
     * Here it is reset to true on each licence check and cleared only when the key is in date and
     * matches the host.
     */
    public static boolean demoMode = true;
    public static boolean overwriteConfirmed = false;

    // platform and runtime state
    public static boolean isMacOs = false;
    public static boolean is32Bit = false;
    public static boolean isSnowLeopardOrLion = false;
    public static boolean quickTimePlayback = false;
    /**
     * AppPaths sets this to true only after the codec starts and the hash still matches, and sets
     * it to false on install or download failure.
     */
    public static boolean initialized = false;
    public static boolean libraryLoaded = false;
    public static boolean setStatusSupplied = false;
    public static boolean setTimerSupplied = false;
    public static boolean audioConnected = true;
    public static boolean videoConnected = false;
    public static boolean webCamConnected = true;
    public static int counter = 0;
    public static String uploadResult = "";
    public static String fileExtension = ".mp4";
    public static String checkedFileName = null;
    public static String dllDir = null;
    /**
     * loadLibrary may replace this with a renamed copy of the archive.
     */
    public static String dllPath = null;
    public static String videoDeviceName = "not inited";
    public static String audioDeviceName = null;

    /**
     * Passed to LicenseKey together with the key file stream.
     */
    private static final String LICENSE_CIPHER_KEY = "Cyv3r1aV1d30K3y!";
    /**
     * Null until an instance is constructed; readAppletParameters, flag and checkLicense all
     * dereference it, so the constructor must run first.
     */
    private static CyveriaVideoApplet applet;

    /**
     * The instance exists only to store the applet statically; a later instance replaces the
     * earlier applet.
     */
    public AppletConfig(CyveriaVideoApplet applet) {
        AppletConfig.applet = applet;
    }

    /**
     * Reads the page's parameters, checks the licence key and loads the localization file.
     */
    public static void readAppletParameters() {
        compactInterface = flag("compact", false);
        // "small" and "large" are matched ignoring case; any other value, including the default
        // "normal", leaves both flags false.
        String frame = applet.getParameter_("frame", "normal");
        smallFrame = frame.equalsIgnoreCase("small");
        largeFrame = frame.equalsIgnoreCase("large");
        showMenu = flag("showMenu", false);
        noVideo = flag("noVideo", false);
        // A non-numeric value throws NumberFormatException out of this method, as a bad
        // photoQuality does further down.
        maxRecordSeconds = Integer.parseInt(applet.getParameter_("maxRecordSeconds", "60").trim());

        serverScriptUrl = applet.getParameter_("uploadUrl", null);
        serverScriptMissing = serverScriptUrl == null;
        serverScriptValid = !serverScriptMissing;
        streamFolder = applet.getParameter_("streamFolder", null);
        // For example, a folder of "clips" gives the prefix "clips/"; with no folder the prefix is
        // empty.
        streamFolderPrefix = streamFolder == null ? "" : streamFolder + "/";
        String mode = applet.getParameter_("uploadMode", "form");
        // Any mode other than "simple" or "s3", including the default "form", leaves both flags
        // false.
        simpleUploadMode = mode.equalsIgnoreCase("simple");
        s3UploadMode = mode.equalsIgnoreCase("s3");
        // The S3 settings go into S3VideoUploader's static fields and stay null when the page
        // omits them.
        S3VideoUploader.s3Bucket = applet.getParameter_("s3Bucket", null);
        S3VideoUploader.accessKey = applet.getParameter_("s3AccessKey", null);
        S3VideoUploader.secretKey = applet.getParameter_("s3SecretKey", null);
        userServerFolder = applet.getParameter_("s3UserFolder", "");

        // isMacOs is read here, so it must already be set; while it is false, the Windows archive
        // is chosen.
        if (!isMacOs) {
            archiveName = "jvideoWin.tar";
        } else if (System.getProperty("os.arch").startsWith("ppc")) {
            archiveName = "jvideoMac_ppc.tar";
        } else {
            archiveName = "jvideoMac_x86.tar";
        }
        archiveHashFile = archiveName + ".sha1";
        // The base is concatenated directly, so a moduleBase must end with "/". hashMatches also
        // cuts the URL at its last "/" to find the hash file beside the archive.
        archiveUrl = applet.getParameter_("moduleBase", applet.getCodeBase().toString()) + archiveName;

        helpPage = applet.getParameter_("helpPage", null);
        helpEnabled = flag("help", true);
        overlayImageUrl = applet.getParameter_("overlayImage", null);
        photoQuality = Float.parseFloat(applet.getParameter_("photoQuality", "0.8"));
        copyEnabled = flag("copyOnUpload", false);
        suppressDialogs = flag("suppressDialogs", false);
        hideCameraError = flag("hideCameraError", false);
        setPathAllowed = flag("allowSetPath", false);
        debugLogging = flag("debug", false);

        // Without a keyFile parameter, the key is looked for as key.txt at the applet's codebase.
        checkLicense(applet.getParameter_("keyFile", applet.getCodeBase() + "key.txt"));

        String localization = applet.getParameter_("localization", null);
        // Localization loads last, after the licence check, so messages set during the check come
        // from the defaults.
        if (localization != null) {
            new LocalizationLoader2(applet).downloadLocalization(localization);
        }
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" read as false. A
     * missing parameter passes the default through as its string.
     */
    private static boolean flag(String name, boolean defaultValue) {
        return Boolean.valueOf(applet.getParameter_(name, String.valueOf(defaultValue)).trim()).booleanValue();
    }

    /**
     * Sets exactly one outcome: connectionFailed, registrationExpired, hostRejected, or
     * serverHostValid with demo mode off.
     */
    private static void checkLicense(String keyUrl) {
        // All flags are reset first, so a result from an earlier call does not linger.
        connectionFailed = registrationExpired = hostRejected = serverHostValid = false;
        demoMode = true;
        if (!AppPaths.checkUrl(keyUrl)) {
            connectionFailed = true;
            return;
        }
        try {
            // The key is read from key.txt in the module data folder, not from keyUrl.
            DataInputStream in = new DataInputStream(new FileInputStream(AppPaths.getDataDirectory() + "key.txt"));
            try {
                LicenseKey key = new LicenseKey(LICENSE_CIPHER_KEY, in, true);
                // The date is checked before the host, so an expired key for another site reports
                // expiry rather than host rejection.
                if (!key.isDateValid()) {
                    registrationExpired = true;
                } else if (!key.matchesHostName(applet.getCodeBase().getHost())) {
                    hostRejected = true;
                } else {
                    serverHostValid = true;
                    demoMode = false;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("licence key unreadable: " + e);
            // An unreadable key is reported as expired rather than as a connection failure.
            registrationExpired = true;
        }
    }
}

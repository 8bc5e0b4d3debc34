/*
 * Finds the per-user module folder and downloads the native video archive into it when it is
 * missing or when its SHA-1 differs from the hash file beside it on the server. It then loads the
 * archive with System.load and starts the codec. The constructor publishes the folder and library
 * path into AppletConfig and immediately starts a worker thread that runs install. done turns true
 * when that thread ends, however it ends, and isSuccessful then tells whether the library was both
 * installed and loaded. Static helpers resolve the module and upload folders through privileged
 * actions and check a URL.
 */
package com.cyveria.videoapplet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

/**
 * Downloads, verifies and loads the native video library.
 */
class AppPaths implements Runnable
{
  /**
   * The worker started by the constructor.
   */
  Thread thread;
  CyveriaVideoApplet applet;
  /**
   * On the non-Mac path this ends with a file separator, because names are appended straight onto
   * it.
   */
  String dllDir; 
  private boolean installing = false;
  private String dllVersionFile = "";
  /**
   * copyFile sets this to FALSE when a download fails, after which loadLibrary refuses to load.
   */
  private Boolean installResult = Boolean.TRUE;
  /**
   * True once the archive is on disk with a matching hash, before loading is attempted.
   */
  public boolean ready=false;
  /**
   * Other threads poll this for the worker's end; volatile makes the write in run visible to them.
   */
  public volatile boolean done=false;
  private boolean loaded=false;
  private boolean cancelled = false;
  private boolean checkHash = true;

  public AppPaths(CyveriaVideoApplet videoapplet)
  {
    applet = videoapplet;
    dllDir = resolveDllDir();
    // These shared static paths are written before the worker starts, so install and the rest of
    // the applet use the same folder.
    AppletConfig.dllDir = dllDir;
	  AppletConfig.dllPath = dllDir + AppletConfig.archiveName;
    dllVersionFile = dllDir + AppletConfig.videoInfoFile;
    thread = new Thread(this);
    // Because the thread starts inside the constructor, install may already be running when the
    // constructor returns.
    thread.start();
  }

  public void run()
  {
    try
    {
      install();
    }
    finally
    {
      // Set in finally so that a thrown exception in install still releases anyone waiting on
      // done.
      done = true;
    }
  }

  /**
   * @return true when the module was installed and loads
   */
  public boolean isSuccessful()
  {
    // Both flags must hold: ready alone means the file checked out but loading or codec start
    // failed. The result is meaningful only once done is true.
    return ready && loaded;
  }

  private void install()
  {
	// install the library if it is missing, reinstall it if its hash differs from the server's
    boolean installed = true;
    if(!applet.isExistFile(AppletConfig.dllPath))
    {
      try
      {
        // Any exception from the status display is swallowed, so it cannot stop the install.
        applet.setStatus(AppletConfig.loadingVideoModuleMessage, true);
      }
      catch(Exception e){}
      // a fresh download is loaded only when its hash matches the server's
      installed = installDll() && hashMatches();
    }
    else
    {
		// An existing archive is kept only if its hash matches; a mismatch, including an
		// unreachable hash file, forces a fresh download over it.
		installed = hashMatches();
	  if(!installed)
	  {
		  CyveriaVideoApplet.SystemOutPrintlnWithTime("Reinstalling dll file from server...");
		  try
		  {
			applet.setStatus(AppletConfig.loadingVideoModuleMessage, true);
		  }
      catch(Exception e){}
		  // Short-circuit order: the hash is checked only after the copy succeeds, and both must
		  // pass.
		  if (!installDll() || !hashMatches())
		  {
			CyveriaVideoApplet.SystemOutPrintlnWithTime("ERROR INSTALL DLL");
			installed = false;
		  }
		  else
			installed = true;
      }
    }
    if (installed)
    {
      ready = true;
      loaded = loadLibrary();
    }
    else
    {
      // On failure the applet is marked uninitialized and shows the load error; loadLibrary is not
      // reached.
      AppletConfig.initialized = false;
      applet.setStatus(AppletConfig.videoModuleLoadError, " ");
    }
  }

	/**
	 * invoked to check if the currently used DLL is identical to online version
	 * @return boolean, true if hashes are identical
	 */
	private boolean hashMatches()
	{
		File f = new File(AppletConfig.dllPath);
		String fileHash = sha1Hex(f);
		// The hash file sits in the same server folder as the archive. For example, an archive URL
		// ending ".../mod/jvideoWin.tar" gives ".../mod/jvideoWin.tar.sha1".
		String hashURL = AppletConfig.archiveUrl.substring(0, AppletConfig.archiveUrl.lastIndexOf("/")+1)+AppletConfig.archiveHashFile;
		String hashCode = fetchText(  hashURL  );

		// This is an exact comparison with no trimming, so the server file must hold just the
		// lowercase hex digest. When fetchText fails it returns null, equals(null) is false, and a
		// network error therefore reads as a mismatch.
		if(fileHash.equals(hashCode))
		{
			return true;
		}
		else
		{
			CyveriaVideoApplet.SystemOutPrintlnWithTime("hashes are not identical");
		}
		return false;
	}

  public void cancel()
  {
    cancelled = true;
  }

	/**
	 * Reads the whole response in 40-byte chunks and decodes each chunk with the platform default
	 * charset. It returns null on any exception and otherwise the untrimmed text.
	 */
	public static String fetchText(String url)
	{
		String response = "";
		byte[] buff = new byte[40];
		URLConnection con = null;
		InputStream in = null;

		try {
			con = (new URL(url)).openConnection();
			// Caching is off so that a changed file on the server is fetched fresh.
			con.setUseCaches(false);

			in = con.getInputStream();
			int len = 0;
			while ( (len = in.read(buff)) != -1 ) {
				response += new String(buff, 0, len);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}

		System.out.println("remote file hash: " + response);

		return response;
	}

	/**
	 * Produces the file's SHA-1 as 40 lowercase hex characters. It returns "invalid hash" for an
	 * empty file and an empty result if the file cannot be opened or read.
	 */
	private String sha1Hex(File f)
	{
		int len = 0;
		int l;
		String result = "";
		InputStream in = null;
		try
		{
			// The buffer is sized to the whole file, but the read loop below still copes with
			// short reads.
			l = (int)f.length();
			byte[] buff = new byte[(int)l];
			MessageDigest sha = MessageDigest.getInstance("SHA1");
			in = new FileInputStream(f);


			// This check runs after the stream is opened, so a missing file fails earlier, at
			// FileInputStream, and ends in the catch.
			if(l==0)
				return "invalid hash";

			while ( (len =in.read(buff)) != -1)
				sha.update(buff, 0, len);
			byte[] d = sha.digest();

			String hx = null;

			in.close();
			buff = null;
			sha.reset();
			for (int i=0; i<d.length; i++)
			{
				// Masking turns a signed byte into 0–255, and single digits are padded. For
				// example, byte -1 gives "ff" and byte 10 gives "a", padded to "0a". Twenty digest
				// bytes make 40 characters.
				hx = Integer.toString(d[i]&0xff, 16);
				if(hx.length()==1) hx = "0"+hx;
				result += hx;
			}
		}
      catch (FileNotFoundException e)
      {
		  e.printStackTrace();
	  }
      catch (IOException e)
      {
		  e.printStackTrace();
	  }
      catch (NoSuchAlgorithmException e)
      {
		  e.printStackTrace();
        }
      finally
      {
        try { if (in != null) in.close(); } catch (IOException e) {}
      }
        CyveriaVideoApplet.SystemOutPrintlnWithTime("local file hash: " + result);
        return result;
    }

  private boolean isVersionCorrect()
  {
    boolean retVal = false;
    int verNo = 0;
    if(applet.isExistFile(dllVersionFile))
    {
      String dllVersion = applet.ReadFile(dllVersionFile);
      try
      {
        verNo = Integer.parseInt(dllVersion);
      }
      catch (NumberFormatException nume){}

      if(AppletConfig.requiredModuleVersion==verNo)
      {
        retVal = true;
      }
      else
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("DLL VERSION IS INCORRECT!");
      }
    }
    else
    {
      CyveriaVideoApplet.SystemOutPrintlnWithTime("DLL VERSION FILE DOES NOT EXIST!");
    }
    return retVal;
  }

  private boolean installDll()
  {
    CyveriaVideoApplet.SystemOutPrintlnWithTime("Copying " + AppletConfig.archiveUrl + " to " + AppletConfig.dllPath + " . . .  ");
    installing = true;

    // The result of the download decides the outcome; on failure copyFile has already reported the
    // error.
    return copyFile(AppletConfig.archiveUrl, AppletConfig.dllPath);
  }

  // the module's folder, where the buffers, settings and downloads live too
  public static String getBaseDir()
  {
    // Each of these aliases re-runs the whole resolution, including the privileged existence check
    // and directory creation, rather than reusing the cached dllDir.
    return resolveDllDir();
  }

  public static String getDataDirectory()
  {
    return resolveDllDir();
  }

  public static String getDataFolder()
  {
    return resolveDllDir();
  }

  public static String getLocalFolder()
  {
    return resolveDllDir();
  }

  // the folder of the dated copies kept on upload
  public static String getVideoDir()
  {
    return resolveUploadDir();
  }

  /**
   * Returns the module folder and creates it if absent. On Mac it uses the folder given by
   * AppSupportDirAction; elsewhere it uses a CyveriaVideo subfolder of the temp directory. If
   * creation fails, it falls back to the temp directory itself.
   */
  public static String resolveDllDir()
  {
    String dllDirResult = "";
    if (AppletConfig.isMacOs)
    {
      try
      {
        dllDirResult = (String)AccessController.doPrivileged(new AppSupportDirAction());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        pae.printStackTrace();
      }

      File supportFileSubDir = new File(dllDirResult);
      FileExistsAction dirExists = new FileExistsAction(supportFileSubDir);
      // The existence check runs under doPrivileged, and its result is read back from the action
      // object afterwards.
      AccessController.doPrivileged(dirExists);

      if(!dirExists.isFileExists())
      {
        Boolean dirCreated = (Boolean)AccessController.doPrivileged(new DirectoryCreator(supportFileSubDir));
        if (!dirCreated.booleanValue())
        {
          try
          {
            // On Mac the fallback is the temp directory exactly as TempDirPropertyReader reports
            // it, with no separator appended.
            dllDirResult = (String)AccessController.doPrivileged(new TempDirPropertyReader());
          }
          catch (java.security.PrivilegedActionException pae)
          {
            pae.printStackTrace();
          }
        }
      }
    }
    else
    {
      String tempFileDirPath = null;
      String fileSeparator = null;
      try
      {
        tempFileDirPath = (String)AccessController.doPrivileged(new TempDirPropertyReader());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges aaa:( "+pae);
      }
      try
      {
        fileSeparator = (String)AccessController.doPrivileged(new FileSeparatorAction());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges bbb:( "+pae);
      }
      // For example, temp "/tmp" and separator "/" give "/tmp/CyveriaVideo/".
      dllDirResult = tempFileDirPath + fileSeparator + "CyveriaVideo" + fileSeparator;

      File supportDir = new File(dllDirResult);
      FileExistsAction dirExists = new FileExistsAction(supportDir);
      AccessController.doPrivileged(dirExists);
      if(!dirExists.isFileExists())
      {
        Boolean dirCreated = (Boolean)AccessController.doPrivileged(new DirectoryCreator(supportDir));
        if(!dirCreated.booleanValue())
        {
          try
          {
            String tempFilePath = (String)AccessController.doPrivileged(new TempDirPropertyReader());
            // The non-Mac fallback still ends with the separator, so appended file names stay
            // inside the temp directory.
            dllDirResult = tempFilePath + fileSeparator;
          }
          catch (java.security.PrivilegedActionException pae)
          {
            pae.printStackTrace();
          }
        }
      }
    }
    return dllDirResult;

  }

  /**
   * Mirrors resolveDllDir one level deeper, in an "upload" subfolder. If creation fails, it falls
   * back to the temp directory root rather than to the module folder.
   */
  public static String resolveUploadDir()
  {
    String uploadDirectory = "";
    if (AppletConfig.isMacOs)
    {
      try
      {
        uploadDirectory = (String)AccessController.doPrivileged(new UploadDirAction());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        pae.printStackTrace();
      }

      File uploadDir = new File(uploadDirectory);
      FileExistsAction dirExists = new FileExistsAction(uploadDir);
      AccessController.doPrivileged(dirExists);

      if(!dirExists.isFileExists())
      {
        Boolean dirCreated = (Boolean)AccessController.doPrivileged(new DirectoryCreator(uploadDir));
        if (!dirCreated.booleanValue())
        {
          try
          {
            uploadDirectory = (String)AccessController.doPrivileged(new TempDirPropertyReader());
          }
          catch (java.security.PrivilegedActionException pae)
          {
            pae.printStackTrace();
          }
        }
      }
    }
    else
    {
      String tempFileDirPath = null;
      String fileSeparator = null;
      try
      {
        tempFileDirPath = (String)AccessController.doPrivileged(new TempDirPropertyReader());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges aaa:( "+pae);
      }
      try
      {
        fileSeparator = (String)AccessController.doPrivileged(new FileSeparatorAction());
      }
      catch (java.security.PrivilegedActionException pae)
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges bbb:( "+pae);
      }
      // For example, "/tmp" and "/" give "/tmp/CyveriaVideo/upload/".
      uploadDirectory = tempFileDirPath + fileSeparator + "CyveriaVideo" + fileSeparator + "upload" + fileSeparator;

      File supportDir = new File(uploadDirectory);
      FileExistsAction dirExists = new FileExistsAction(supportDir);
      AccessController.doPrivileged(dirExists);
      if(!dirExists.isFileExists())
      {
        Boolean dirCreated = (Boolean)AccessController.doPrivileged(new DirectoryCreator(supportDir));
        if(!dirCreated.booleanValue())
        {
          try
          {
            String tempFilePath = (String)AccessController.doPrivileged(new TempDirPropertyReader());
            uploadDirectory = tempFilePath + fileSeparator;
          }
          catch (java.security.PrivilegedActionException pae)
          {
            pae.printStackTrace();
          }
        }
      }
    }
    return uploadDirectory;

  }

  /**
   * Collects the whole download in memory and writes it to the target in one call after the last
   * block, updating the percentage status as blocks arrive.
   */
  private boolean copyFile(String sourceUrl, String targetPath)
  {

    int totalBytes = 0;
    int count = 0;
    int BLOCK = 4096;
    byte abyte[] = new byte[BLOCK];
    // The first capacity comes from archiveSize before this download updates it. The default of
    // 4000000 gives 20,000,000 bytes; after an earlier run stored -1, it gives max(-1,1)*5 = 5
    // bytes, and the buffer then grows on demand.
    byte buffer[] = new byte[Math.max(AppletConfig.archiveSize, 1) * 5];
    InputStream in = null;
    FileOutputStream fos = null;

    try
    {
      URL url = new URL(sourceUrl);

      CyveriaVideoApplet.SystemOutPrintlnWithTime("Opening connection to " + sourceUrl + "...");
      URLConnection urlC = url.openConnection();
      urlC.setUseCaches(false);
      // The shared size is replaced by the server's reported length, which is -1 when unknown.
      AppletConfig.archiveSize = urlC.getContentLength();
      CyveriaVideoApplet.SystemOutPrintlnWithTime("url.openStream . . .");
      in = urlC.getInputStream();

      DataInputStream dis = new DataInputStream(new BufferedInputStream(in));

      // Opening the target empties it before any data arrives. Since bytes are written only after
      // the loop, a failed read leaves an empty file, which sha1Hex then reports as "invalid
      // hash".
      fos = new FileOutputStream(new File(targetPath));

      boolean eof = false;

      // Read file
      while (!eof)
      {
        count = dis.read(abyte, 0, BLOCK);

        if (count == -1)
        {
          eof = true;

          CyveriaVideoApplet.SystemOutPrintlnWithTime("count = -1 ");
          break;
        }

        if ((totalBytes + count) > buffer.length)
        {
          // Growth doubles the needed size: with a 5-byte buffer, the first 4096-byte block makes
          // it 8192.
          buffer = java.util.Arrays.copyOf(buffer, (totalBytes + count) * 2);
        }

        System.arraycopy(abyte, 0, buffer, totalBytes, count);

        totalBytes += count;

        // the content length is -1 when the server does not tell it
        int val = AppletConfig.archiveSize > 0 ? (int)((long)totalBytes * 100 / AppletConfig.archiveSize) : 0;
        // For example, 1,000,000 bytes of 4,000,000 gives 25%. The long arithmetic keeps
        // totalBytes*100 from overflowing int past about 21 MB.
        String procent = "" + val + "%";

        applet.setStatus(AppletConfig.loadingVideoModulePrefix, procent);
      }

      fos.write(buffer, 0, totalBytes);

      dis.close();
      in.close();
      fos.close();
      dis = null;
      in = null;
      fos = null;
      url = null;
      IOException e= new IOException();
      // An empty response counts as failure and goes down the IOException path.
      if (totalBytes == 0) { // nothing was read from the file
        throw (e);
      }
      CyveriaVideoApplet.SystemOutPrintlnWithTime(totalBytes + " byte(s) copied");
      applet.setStatus(AppletConfig.videoModuleDownloaded, " ");
      return true;
    }
    catch (MalformedURLException _ex)
    {
      // A malformed URL fails without setting installResult or showing a status.
      System.err.println(_ex.toString());
      AppletConfig.initialized = false;
      return false;
    }
    catch (IOException iex)
    {
      // Marks the install as failed, so loadLibrary will refuse later. The error is shown through
      // the JavaScript status in the compact interface and otherwise in the applet, with code 7 as
      // text.
      installResult = Boolean.FALSE;
      CyveriaVideoApplet.SystemOutPrintlnWithTime("CANNOT INSTALL DLL!");

      if (AppletConfig.compactInterface)
      {
        applet.setJSStatus(AppletConfig.dllInstallError,AppletConfig.STATUS_MODULE_INSTALL_ERROR);
      }
      else
      {
        applet.setStatus(AppletConfig.dllInstallError,String.valueOf(AppletConfig.STATUS_MODULE_INSTALL_ERROR));
      }
      iex.printStackTrace();
      AppletConfig.initialized = false;
      return false;
    }
    finally
    {
      try { if (in != null) in.close(); } catch (IOException e) {}
      try { if (fos != null) fos.close(); } catch (IOException e) {}
    }
  }

  public static boolean checkUrl(String pathname)
  {
    UrlDownloader downloader = new UrlDownloader(pathname);
    // The result comes from the privileged UrlDownloader. checkLicense reads key.txt from the data
    // directory after a true result.
    Boolean valid = (Boolean) AccessController.doPrivileged(downloader);
    return valid.booleanValue();
  }

  /**
   * Loads the library, retrying on a renamed copy when System.load throws. It then starts the
   * codec and rechecks the hash. It returns false when the codec does not start or when anything
   * throws.
   */
  public boolean loadLibrary()
  {
    try
    {
      // A failed earlier download jumps straight to the Exception handler.
      if(installResult==Boolean.FALSE)
      {
        throw new Exception();
      }
      boolean loaded = false;
      int loadingAttempts = 0;
      String lib = AppletConfig.dllPath;
      do
      {
        try
        {
          CyveriaVideoApplet.SystemOutPrintlnWithTime("Loading library " + lib + "...");
          System.load(lib);
          CyveriaVideoApplet.SystemOutPrintlnWithTime("Library loaded...");
          loaded = true;
		  AppletConfig.libraryLoaded = true;
        }
        catch (Throwable e)
        {
          // Each failed load pauses for half a second, then copies the library to a fresh name and
          // tries that copy. There are at most 20 load attempts, each allowing up to 20 copy
          // tries.
          Thread.sleep(500);
          e.printStackTrace();
          loadingAttempts++;
			// copy the library to a new file name and retry; the hash is checked before each copy
          String ffName = AppletConfig.dllPath;
          boolean ok = false;
          int cnt = 0;

          do
          {
            // hashMatches reads AppletConfig.dllPath, which after an earlier failure names the
            // copy, so every copy is checked against the server hash before it is copied again.
            if(!hashMatches()) throw new Exception("WRONG DLL VERSION");

            String suff = cnt+"";
            	String pref = ffName.substring(0, ffName.lastIndexOf("."));
            	// For example, a dllPath ending "jvideoWin.tar" gives "jvideoWin0.tar", then
            	// "jvideoWin1.tar" if that copy fails. Once dllPath names "jvideoWin0.tar", a
            	// further load failure copies it to "jvideoWin00.tar".
            	lib = pref + suff + ".tar";
            CyveriaVideoApplet.SystemOutPrintlnWithTime("Copy new instance of DLL from " + ffName + " to " + lib);

            FileCopyAction f = new FileCopyAction(ffName, lib);
            AccessController.doPrivileged(f);
            ok = f.isSuccess();
            cnt++;
          }
          while(!ok && cnt < 20);
          if(!ok) throw new Exception("CANNOT COPY DLL");
          // From here on, hashing, reporting and the next retry use this copy instead of the
          // original.
          AppletConfig.dllPath = lib;
        }
      }
      while (!loaded && loadingAttempts < 20);
      // Once the loop ends, the module folder is passed to OldFileCleaner under privilege.
      AccessController.doPrivileged(new OldFileCleaner(AppletConfig.dllDir));
      int retVal = 0;
      boolean init = applet.startCodec();
      // The error code is shown whatever startCodec returned, and a nonzero code clears alive.
      applet.showError(applet.errorCode, applet);
      if (applet.errorCode != 0)
        applet.alive = false;
      if (init)
      {
		if(checkHash)
		{
			// A matching hash after start sets initialized. On a mismatch the method still returns
			// true but leaves initialized false, and shows the error dialog unless suppressDialogs
			// is set.
			if(hashMatches())
			{
				AppletConfig.initialized = true;
				return true;
			}
			else
			{
				CyveriaVideoApplet.SystemOutPrintlnWithTime("JUST SAVED DLL FROM SERVER REJECTED BY HASH CODE!\nPLEASE REINSTALL DLL ON SERVER.");
				if (!AppletConfig.suppressDialogs)
				{
					JOptionPane.showMessageDialog(applet, "JUST SAVED DLL FROM THE SERVER REJECTED BY HASH CODE!\nPLEASE REINSTALL DLL ON SERVER.", "WRONG", JOptionPane.ERROR_MESSAGE);
				}
				AppletConfig.initialized = false;
				return true;
			}
		}
		else
		{
		  AppletConfig.initialized = true;
		  return true;
        }
      }
      else
      {
        CyveriaVideoApplet.SystemOutPrintlnWithTime("Cannot init DLL!");
        return false;
      }
    }
    catch (Exception exc)
    {
      CyveriaVideoApplet.SystemOutPrintlnWithTime("Can't load library!!!");
      exc.printStackTrace();
      applet.setStatus(AppletConfig.videoModuleLoadError, " ");
      return false;
    }
    catch (Error e)
    {
      CyveriaVideoApplet.SystemOutPrintlnWithTime("ERROR: Can't load library");
      e.printStackTrace();
      applet.setStatus(AppletConfig.videoModuleLoadError, " ");
      return false;
    }
  }

}

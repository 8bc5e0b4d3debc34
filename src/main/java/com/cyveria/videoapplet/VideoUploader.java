/*
 * Sends a finished recording or photo to the server script on a worker thread that the constructor
 * starts. It then reports the outcome to the applet and stores "Ok" or "Error" in the shared
 * upload result. When streamFolder is set, the data goes as one raw octet-stream request, and the
 * server's first reply line must be ACCEPTED. Otherwise a VideoUploadAction runs under
 * AccessController.doPrivileged, and its Boolean result is taken as the error flag.
 * openUploadStream returns the server's reply stream, or null when the request fails.
 */
package com.cyveria.videoapplet;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;

public class VideoUploader implements Runnable {

	Thread worker;
	CyveriaVideoApplet applet;
	DataSource uploadSession;
	String statusKey;


	public VideoUploader(CyveriaVideoApplet applet, DataSource uploadSession) {
		this.applet = applet;
		this.uploadSession = uploadSession;
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		performUpload();
	}

	private void performUpload() {
		this.applet.setUploading(true);
		int percent = 0;
		boolean hadError = uploadVideo();
		if (hadError) {
			// uploadResult is a shared static that carries the upload result text.
			AppletConfig.uploadResult = "Error";
			this.applet.errorSession();
		}
		else {
			CyveriaVideoApplet.SystemOutPrintlnWithTime( "haderror " + hadError);
			AppletConfig.uploadResult = "Ok";
			this.applet.successSession();
		}
	}

	private boolean uploadVideo() {
		CyveriaVideoApplet.SystemOutPrintlnWithTime( "@DEBUG: Messages.VoiceUrlContext = " + AppletConfig.streamFolder);
		// The status key is chosen in this priority order: a photo upload first, then audio when
		// noVideo is set, otherwise video.
		if (applet.isUploadPhoto()) {
			statusKey = AppletConfig.uploadingPhotoMessage;
		}
		else if (AppletConfig.noVideo) {
			statusKey = AppletConfig.uploadingAudioMessage;
		}
		else {
			statusKey = AppletConfig.uploadingVideoMessage;
		}
		applet.setJSStatus(statusKey, AppletConfig.STATUS_UPLOADING);
		// streamFolder chooses the path here and again in openUploadStream, so both places take
		// the same branch.
		if (AppletConfig.streamFolder == null) {
            return uploadPrivileged();
        }
        else {
            return sendVideoMessage();
        }
	}

	private boolean sendVideoMessage() {
		boolean uploadFailed = false;
		String msg = "";
		DataInputStream dataInputStream = null;
		try {
			// The arguments are ignored on this path, because openUploadStream goes to
			// postVideoStream while streamFolder is set.
			dataInputStream = new DataInputStream(openUploadStream("", 0, 0, null));
			BufferedReader input = new BufferedReader(new InputStreamReader(dataInputStream));
			// A null reply stream makes the reader constructor throw, and an empty reply makes
			// readLine return null, so result.equals throws. The catch below turns both cases into
			// a failure.
			String result = input.readLine();
			CyveriaVideoApplet.SystemOutPrintlnWithTime(result);
			// Any reply other than exactly ACCEPTED counts as a failure.
			if (!result.equals("ACCEPTED")) {
				uploadFailed = true;
				dataInputStream.close();
				dataInputStream = null;
			}
			if (uploadFailed) {
				return uploadFailed;
			}

			dataInputStream.close();
			dataInputStream = null;
		}
		catch (Exception ex) {
			CyveriaVideoApplet.SystemOutPrintlnWithTime("Exception at uploadVideoMsg");
			ex.printStackTrace();
			uploadFailed = true;
			try { if (dataInputStream != null) dataInputStream.close(); } catch (IOException closeError) {}
		}
		return uploadFailed;
	}

	private boolean uploadPrivileged() {
		// The action's result is unboxed here, so the action must return a non-null Boolean.
		return ( (Boolean) AccessController.doPrivileged(new VideoUploadAction(this))).booleanValue();
	}

	/**
	 * The arguments are used only on the multipart path.
	 */
	final InputStream openUploadStream(String uploadFolder, int offset, int uploadMediaSize, byte[] preallocation) {
		if (AppletConfig.streamFolder == null) {
			return postMultipart(uploadFolder, offset, uploadMediaSize, preallocation);
		}
		else {
			return postVideoStream();
		}
	}

	/**
	 * The body is a header carrying the length, a blank line, streamTargetLine and then the whole
	 * recording.
	 */
	private InputStream postVideoStream() {

		InputStream result = null;
		OutputStream output = null;
		URL url = null;
		URLConnection connection = null;

		try {
			url = new URL(AppletConfig.serverScriptUrl);
			CyveriaVideoApplet.SystemOutPrintlnWithTime( url.toString());
			connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			output = connection.getOutputStream();
			AppletConfig.streamTargetLine = AppletConfig.streamFolderPrefix + AppletConfig.checkedFileName + AppletConfig.streamNewline;

			// The length counts the target line's bytes in the platform default charset plus the
			// recording's size, but not the header. For example, a 30-byte target line and a
			// 1000-byte recording give 1030.
			int contentLength = AppletConfig.streamTargetLine.getBytes().length + uploadSession.getSize();

			String uploadVideoMessage = AppletConfig.contentLengthHeader + contentLength +
				AppletConfig.streamNewline +
				AppletConfig.streamNewline;

			if (AppletConfig.debugLogging) {
				CyveriaVideoApplet.SystemOutPrintlnWithTime( uploadVideoMessage);
				CyveriaVideoApplet.SystemOutPrintlnWithTime( AppletConfig.streamTargetLine);
			}

			// Write Content-Length
			output.write( (AppletConfig.contentLengthHeader +
						   contentLength +
						   AppletConfig.streamNewline +
						   AppletConfig.streamNewline).getBytes());


			output.write(AppletConfig.streamTargetLine.getBytes());
			// Write Video
			CyveriaVideoApplet.SystemOutPrintlnWithTime("@DEBUG: videoBuffer.size()" +	 uploadSession.getSize());
			// The whole recording is read as one range. Any DataSource other than a FileDataLine
			// makes the cast throw ClassCastException, which sendVideoMessage catches and reports
			// as a failure.
			output.write( ((FileDataLine)uploadSession).readRange(0, uploadSession.getSize()));
			// Flush, close
			output.flush();
			output.close();
			// output is set to null once closed, so the finally block does not close it a second
			// time.
			output = null;
			// The shared target line is cleared only after the body is written. If a write throws,
			// the line keeps its value.
			AppletConfig.streamTargetLine = "";

			// For an HTTP URL, an error status makes getInputStream throw IOException, so result
			// stays null.
			result = connection.getInputStream();

		}
		catch (MalformedURLException ex) {
			CyveriaVideoApplet.SystemOutPrintlnWithTime( "MalformedURLException ");
			ex.printStackTrace();
		}
		catch (IOException ex1) {
			CyveriaVideoApplet.SystemOutPrintlnWithTime( "IOException ");
			ex1.printStackTrace();
		}
		finally {
			try { if (output != null) output.close(); } catch (IOException closeError) {}
		}
		return result;
	}


	/**
	 * The body is written in this order: the uploadFolder text in the platform default charset,
	 * the optional preallocation bytes, uploadMediaSize bytes read from offset in uploadSession,
	 * then the closing boundary. Every failure path returns null.
	 */
	private InputStream postMultipart(String uploadFolder, int offset, int uploadMediaSize, byte[] preallocation) {

		InputStream result = null;
		OutputStream output = null;
		URL url = null;
		URLConnection connection = null;

		try {
			url = new URL(AppletConfig.serverScriptUrl);
			CyveriaVideoApplet.SystemOutPrintlnWithTime(url);
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type",
										  "multipart/form-data; boundary=" +
										  AppletConfig.multipartBoundary);
			output = connection.getOutputStream();
			// With boundary B and a CRLF line end, the tail is CRLF, "--B--", CRLF, which closes
			// the multipart body.
			String tail = AppletConfig.multipartLineEnd +
				"--" + AppletConfig.multipartBoundary + "--" +
				AppletConfig.multipartLineEnd;
			output.write(uploadFolder.getBytes());
			// Write preallocated data
			if (preallocation != null) {
				output.write(preallocation, 0, preallocation.length);
			}
			output.write(uploadSession.readRange(offset, uploadMediaSize));
			// Multipart tail
			output.write(tail.getBytes());
			output.flush();
			output.close();
			output = null;
			result = connection.getInputStream();
		}
		catch (MalformedURLException ex) {
			// A malformed URL is only logged, without a stack trace, and the method returns null.
			CyveriaVideoApplet.SystemOutPrintlnWithTime("MalformedURLException");
		}
		catch (IOException ex1) {
			CyveriaVideoApplet.SystemOutPrintlnWithTime("IOException");
			ex1.printStackTrace();
		}
		catch (IndexOutOfBoundsException ex2) {
			CyveriaVideoApplet.SystemOutPrintlnWithTime( "IndexOutOfBoundsException: ");
			ex2.printStackTrace(System.out);
		}
		finally {
			try { if (output != null) output.close(); } catch (IOException closeError) {}
		}
		return result;
	}



}

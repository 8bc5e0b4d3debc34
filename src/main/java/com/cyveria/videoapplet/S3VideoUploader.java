/*
 * Uploads a local recording to an Amazon S3 bucket with the jets3t library, on a worker thread
 * that the constructor starts. The worker first finds the named bucket among the account's
 * buckets. It then puts the file as publicly readable, with the user post variables as metadata,
 * while a VideoBuffer runs beside the transfer. Finally it moves the stored object under
 * userServerFolder with the target name and reports success or error to the applet.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.util.Enumeration;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

public class S3VideoUploader implements Runnable {

	public static String accessKey;
	public static String secretKey;
	public static String s3Bucket;

    /**
     * This is a field initializer, so it reads accessKey and secretKey as they are when each
     * instance is created. The static keys must be set before the constructor is called, and
     * changing them later does not affect existing instances.
     */
    private AWSCredentials credentials = new AWSCredentials(accessKey, secretKey);
    private S3Service service;
    private S3Bucket bucket;
    private String bucketName;
    private String targetName;
    private String localPath;
    private Thread worker;
	CyveriaVideoApplet applet;
	private long contentLength;
	private String key;
	private String lastMessage;

    /**
     * params must hold at least three entries, in this order: bucket name, target object name and
     * local file path.
     */
    public S3VideoUploader(String[] params, CyveriaVideoApplet applet) {
		this.bucketName = params[0];
		this.targetName = params[1];
		this.localPath = params[2];
		this.applet = applet;
		worker = new Thread(this);
		// run can begin before the constructor returns, so every field it reads is assigned above
		// this line.
		worker.start();
	}

    public void findBucket() {
		try {
			service = new RestS3Service(credentials);
			S3Bucket allBuckets[] = service.listAllBuckets();
			for (int i = 0; i < allBuckets.length; i++) {
				// Names are matched ignoring case. If several buckets match, the last one wins.
				if (allBuckets[i].getName().equalsIgnoreCase(bucketName))  {
					System.out.println("BUCKET was found");
					bucket = allBuckets[i];
				}
			}
			// When no bucket matches or the listing throws, bucket stays null, and run still goes
			// on to uploadFile.
			if (bucket == null) {
				System.out.println("No such BUCKET");
				return;
			}
		} catch (S3ServiceException ex) {
			System.out.println("bad parameters");
			ex.printStackTrace();
		}
	}

	public boolean uploadFile() {
		VideoBuffer videoBuffer = null;
		try {
			File file = new File(localPath);
			S3Object newFile = new S3Object(file);
			contentLength = newFile.getContentLength();
			System.out.println("contentLength " + contentLength);
			newFile.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);
			newFile.setContentType("video/mp4");
			// Each entry of userPostVariables becomes one metadata item. Every value is cast to
			// String, so a non-string value throws ClassCastException, and the catch below reports
			// the upload as failed.
			for (Enumeration en = AppletConfig.userPostVariables.keys(); en.hasMoreElements();) {
				String name = (String) en.nextElement();
				newFile.addMetadata(name, (String) AppletConfig.userPostVariables.get(name));
			}
			applet.setStatus(AppletConfig.uploadingVideoMessage, "");
			// The key is read back from the object and kept, because run moves the stored object
			// by this key.
			key = newFile.getKey();
			// The VideoBuffer runs beside the blocking putObject and is told to stop once the put
			// returns or throws.
			videoBuffer = new VideoBuffer(this);
			new Thread(videoBuffer).start();
			service.putObject(bucket, newFile);
			videoBuffer.setRunning(false);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (videoBuffer != null) {
				videoBuffer.setRunning(false);
			}
			return false;
		}
	}

	public void run() {
		findBucket();
		// The move and the success callback happen only after a successful upload; a failed upload
		// or move ends the session with the error callback.
		if (uploadFile()) {
			try {
				// The destination key is userServerFolder, a slash, then targetName. The move
				// copies from the uploaded key within the same bucket.
				S3Object newFile = new S3Object(AppletConfig.userServerFolder + "/" + targetName);
				newFile.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);
				service.moveObject(bucket.getName(), key, bucket.getName(), newFile, false);
				System.out.println("content disposition " + newFile.getContentDisposition() + " ");
				applet.successSession();
			} catch (S3ServiceException ex) {
				System.out.println("Cannot move with subfolder");
				ex.printStackTrace();
				applet.errorSession();
			}
		} else {
			applet.errorSession();
		}
	}
}

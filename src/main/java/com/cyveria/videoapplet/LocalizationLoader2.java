/*
 * Downloads a localization XML file into the local folder as localization.xml, replacing any
 * earlier copy. It then checks that the file exists and parses it with SAX, passing events to a
 * LocalizationHandler built on this loader. Everything runs on the calling thread, and any
 * exception is printed and ends the method without rethrowing.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LocalizationLoader2 {

	private CyveriaVideoApplet applet;
	
    public LocalizationLoader2(CyveriaVideoApplet applet) {
        super();
		this.applet = applet;
    }
	
	public void downloadLocalization(String url) {

		try {
			String outputFileName = AppPaths.getLocalFolder() + "localization.xml";
			File tempFile = new File(outputFileName);
			AccessController.doPrivileged(new FileExistsAction(tempFile));
			
			// first we download the localization file
			URL urlLocalizationFile = new URL(url);
			URLConnection conn = urlLocalizationFile.openConnection();
			conn.setUseCaches(false);

			InputStream fileStream = conn.getInputStream();
			FileOutputStream outFile = new FileOutputStream(outputFileName);
			byte[] buf = new byte[48960];
			int bytesread = 0;

			CyveriaVideoApplet.SystemOutPrintlnWithTime("Start downloading localization file");
			try {
				// Loops until read returns -1; that final -1 is not written, and every pass
				// flushes the output.
				while (bytesread != -1) {
					bytesread = fileStream.read(buf);
					if (bytesread >= 0) {
						outFile.write(buf, 0, bytesread);
					}
					outFile.flush();
				}
			} finally {
				// Runs even if a read or write throws, so both streams are closed on every path.
				outFile.close();
				fileStream.close();
			}

			// check if file is downloaded
			FileExistsAction fea = new FileExistsAction(tempFile);
			AccessController.doPrivileged(fea);
           
            // If the file is not on disk after the download, the method returns without parsing.
            if (!fea.isFileExists()) {
				CyveriaVideoApplet.SystemOutPrintlnWithTime("Can't find localization file");
				return;
			}
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the downloaded file must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			// Parses the saved file rather than the network stream, so the handler sees exactly
			// the bytes that were written.
			saxParser.parse(tempFile, new LocalizationHandler(this));
			
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}

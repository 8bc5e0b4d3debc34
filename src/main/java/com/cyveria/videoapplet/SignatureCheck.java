package com.cyveria.videoapplet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedAction;

/**
 * Runs as a privileged action and returns the match count as an Integer, which is 0 whenever the
 * response could not be read.
 */
final class SignatureCheck implements PrivilegedAction {

	final String url;
	final short[]  expected;
	
	SignatureCheck(String url, short[]  expected)
	{
		this.url= url;
		this.expected= expected;		
	}
	/**
	 * Reads a 40 character hex response from the URL and counts how many of
	 * its two-digit values match the expected values at the same position.
	 */
	public Object run() {
		
		String stringBuffer= null;
		int loop= 0;
		byte[] rbuf= null;
		int matchCount= 0;
		BufferedInputStream in= null;

		try{
			URLConnection serverConnection= null;				
			serverConnection= new URL(url).openConnection();
			
			serverConnection.setDoInput(true);
			serverConnection.setDoOutput(false);
			serverConnection.setUseCaches(false);
			
			in= new BufferedInputStream(serverConnection.getInputStream());
			int bytes= 0;
			int totalBytes= 0;
			loop= 0;
			stringBuffer= null;
			int bytesExpected= 40;
			rbuf= new byte[bytesExpected];
			
			// Polls available() up to 20 times, sleeping 200 ms between polls, so a slow reply
			// gets roughly 4 s.
			while(totalBytes < bytesExpected && loop < 20)
			{					
				bytes= in.available();
				
				if (bytes > 0)
				{
					// reads no more than the buffer has room for, and counts what was read
					bytes= in.read(rbuf, totalBytes, Math.min(bytes, bytesExpected - totalBytes));
					if (bytes > 0)
					{
						totalBytes+= bytes;
					}
				}
				
				loop++;
				
				if (totalBytes != bytesExpected)
				{
					Thread.sleep(200);
				}
			}

			// Fewer than 40 bytes counts as no response and yields 0 matches.
			if (totalBytes < bytesExpected)
			{
				stringBuffer= null;
			}
			else{
				stringBuffer= new String(rbuf, "ASCII");
			}
		}	
		catch(Exception ex)
		{
			ex.printStackTrace();		
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException ex) {}
		}
		
		if (stringBuffer == null)
		{
			return new Integer(matchCount);
		}

		try{
			for(int i= 0; i < stringBuffer.length(); i+= 2)
			{
				// Each pair of hex characters is one value; "3f" parses to 63 and is compared with
				// expected[i/2]. So expected needs at least 20 entries.
				short nextByte= Integer.valueOf(stringBuffer.substring(i, i+2), 16).shortValue();
				if (nextByte == expected[(i/ 2)])
				{
					matchCount++;
				}
			}
		}
		catch(NumberFormatException ex)
		{
			// a reply that is not hex counts as no response
			return new Integer(0);
		}
		
		return new Integer(matchCount);
	}

}

/*
 * Reads a whole HTTP response body into memory and returns it as a buffered stream, so the
 * connection is closed before the caller reads. Any failure gives null instead of an exception,
 * including a malformed URL or a connection that is not HTTP, which fails the cast.
 */
package app.feed;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamFetcher {
	public static BufferedInputStream fetch(String sourceUrl, boolean useCache) {
		BufferedInputStream inputStream	=	null;
		URL					url			=	null;

		try {
			url			=	new URL(sourceUrl);
			inputStream	=	StreamFetcher.fetchUrl(url, useCache);
		}
		catch(Exception e) {
			inputStream	= null;
		}
		
		return inputStream;
	}
	
	public static BufferedInputStream fetchUrl(URL url, boolean useCache) {
		InputStream				inputStream		=	null;
		BufferedInputStream		bufferedStream	=	null;
		HttpURLConnection		conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
			
			if(conn != null) {
				// Skips the local cache and also asks servers and proxies not to serve a cached
				// copy.
				if(!useCache) {
					conn.setUseCaches(false);
					conn.setRequestProperty("Cache-Control", "no-cache");
				}
				
				inputStream		=	conn.getInputStream();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[512];

				// read returns -1 at end of stream, which ends the copy.
				while ((nRead = inputStream.read(data)) > 0) {
				  baos.write(data, 0, nRead);
				}


				bufferedStream	=	new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()));
				
				return bufferedStream;
			}
			else
				return null;
		}
		catch(Exception e) {
			return null;
		}
		finally { 
			// Runs after the body is copied, and on failure too.
			if(conn != null)
				conn.disconnect();
		}
	}
}

/*
 * Downloads an XML document and returns the new location named in it, when it is a redirect
 * document. A start tag other than redirect or newLocation makes the result null. So do a missing
 * location and any network or parse error. The first text inside newLocation is returned trimmed,
 * and resolved against the request URL when relative.
 */
package app.feed;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RedirectParser {
	public String resolveRedirect(String urlString) {
		InputStream						is				=	null;
		
		try {
			XmlPullParser					xmlPullParser	=	null;
			XmlPullParserFactory			xmlPullParserFactory;
			String							tag				=	null;
			int								eventType;
			
			URLConnection						conn	=	new URL(urlString).openConnection();
			// Waits at most 6000 ms to connect; reading has no timeout set here.
			conn.setConnectTimeout(6000);
			
			is					=	conn.getInputStream();
			
			xmlPullParserFactory	=	XmlPullParserFactory.newInstance();
			xmlPullParser			=	xmlPullParserFactory.newPullParser();
			
			xmlPullParser.setInput(new InputStreamReader(is));
			
			while(true) {
				eventType	=	xmlPullParser.next();
			
				if(eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				else if(eventType == XmlPullParser.START_TAG) {
					tag = xmlPullParser.getName();
					
					// A redirect root holding a newLocation passes, while a feed root such as rss
					// returns null at its first tag.
					if(!tag.equalsIgnoreCase("redirect") && !tag.equalsIgnoreCase("newLocation")) {
						return null;
					}
				}
				else if(eventType ==	XmlPullParser.TEXT) {						
					// tag holds the most recent start tag, so whitespace after the redirect tag is
					// skipped.
					if(		(tag != null)
						&&	(tag.equalsIgnoreCase("newLocation"))) {
						
						String res = xmlPullParser.getText().trim();
						
						// A relative location is resolved against the request URL, in the same
						// way as FeedUrlFinder.
						if(!res.startsWith("http://") && !res.startsWith("https://")) {
							res			= new URL(new URL(urlString), res).toString();
						}
						
						return res;
					}
				}
			}
		}
		catch(Exception e1) {
			Log.v("RedirectParser", "Exception catched", e1);
			return null;
		}
		finally {
			try {
				if(is != null)
					is.close();
			}
			catch(Exception e2) {
				
			}
		}
		
		return null;
	}
}

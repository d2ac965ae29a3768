/*
 * Scans a web page one character at a time for a link tag that announces an RSS or Atom feed and
 * returns that feed's URL. A relative URL is resolved against the page URL. The scan returns null
 * at the closing head tag, at end of stream, or on any error.
 */
package app.feed;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class FeedUrlFinder {
	public String findFeedUrl(String websiteUrl) {
		InputStream				is				=	null;
		InputStreamReader		streamReader	=	null;
		char[]					c1				=	new char[1];
		String					tag				=	"";
		boolean					bStart			=	false;
		
		try {
			is				=	new URL(websiteUrl).openStream();
			streamReader	=	new InputStreamReader(is);
		
			// Characters are collected into tag only between '<' and '>'. The stream is decoded
			// with the default charset.
			while(streamReader.read(c1) > 0) {
				if(c1[0] == '<') {
					tag		=	"";
					bStart	=	true;
					continue;
				}
				
				if(c1[0] == '>') {
					// The tag is lowercased before matching; the URL is cut from the tag as written.
					String written = tag;
					tag = tag.toLowerCase();
					
					if(tag.equalsIgnoreCase("/head"))
						return null;
					
					// Each check in turn drops the tag unless it is a link with rel alternate in
					// either quote style, a feed type and an href.
					if(!tag.startsWith("link ")) {
						bStart = false;
						continue;
					}
					
					if(!tag.contains("rel=\"alternate\"") && !tag.contains("rel='alternate'")) {
						bStart = false;
						continue;
					}
					
					if(!tag.contains("application/rss+xml") && !tag.contains("application/atom+xml")) {
						bStart = false;
						continue;
					}
					
					if(!tag.contains("href=")) {
						bStart = false;
						continue;
					}
					
					// The character after href= is the quote that also closes the value
					String href		= written.substring(tag.indexOf("href=") + "href=".length());
					// For written text ending href="/feed.xml" type=..., href starts with a quote
					// mark and feedUrl becomes /feed.xml.
					String feedUrl	= href.substring(1, href.indexOf(href.substring(0, 1), 1));
					
					if(!feedUrl.startsWith("http://") && !feedUrl.startsWith("https://")) {
						// A path such as /feed.xml is made absolute on the page's own host.
						feedUrl = new URL(new URL(websiteUrl), feedUrl).toString();
					}
					
					return feedUrl;
				}
				
				if(bStart)
					tag = tag + c1[0];
			}
		}
		catch(Exception e1) {
			Log.v("HTMLParser", "Exception catched", e1);
		}
		finally {
			try {
				// Closing is also closes the reader that wraps it.
				if(is != null)
					is.close();
			}
			catch(Exception e2) {
				
			}
		}
		
		return null;
	}
}

package app.feed.parse;

import android.content.Context;

import app.feed2.Channel;

import java.io.BufferedInputStream;

public abstract class FeedParser {
	/**
	 * Indicates if the parser is able to parse the contents referenced by the specified stream 
	 * @param stream The stream.
	 * @return True if parser can parse contents pointed by the stream, false otherwise.
	 */
	public abstract boolean matches(BufferedInputStream stream);
	
	/**
	 * Parses a feed whose contents are pointed by the specified stream.
	 * @param stream The stream.
	 * @param context The current application context.
	 * @return The parsed channel, null if error occurred.
	 */
	public abstract Channel parse(BufferedInputStream stream, Context context);
	
	/**
	 * Peeks at the first 100 bytes for encoding= and returns the quoted value, so
	 * encoding="ISO-8859-1" yields ISO-8859-1. No declaration, no closing quote within those
	 * bytes, or no mark support leaves "utf-8".
	 */
	protected String detectEncoding(BufferedInputStream stream) {
		String res = "utf-8";
		byte[] mark = new byte[100];
		
		try {
			if (stream.markSupported()) { 
				stream.mark(mark.length);
				stream.read(mark, 0, mark.length);
				// Rewinds so the XML parser still starts at the first byte.
				stream.reset();

				// Try to detect encoding
				String search = new String(mark);
				if (search.contains("encoding=")) {
					String extract = search.substring(search.indexOf("encoding=")+9);
					res = extract.substring(1, extract.indexOf(extract.substring(0, 1), 1));
				}
			}
		} catch (Exception err) {
			
		} catch (Error e) {
			
		}
		
		return res;
	}
}

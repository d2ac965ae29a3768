/*
 * Static string helpers for display text: truncation by estimated width at word boundaries, HTML
 * to plain text with images removed, trimming, and the MD5 hex that ImageCache uses to name files.
 */
package app.feed;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.security.MessageDigest;

public class TextHelper {
	/**
	 * Counts narrow characters (i, I, l, 1, period, comma, apostrophe) as half; "ill." gives 4 -
	 * 4/2 = 2.
	 */
	private static int estimateWidth(String str) {
		return		str.length()
				-	str.replaceAll("[^iIl1\\.,']", "").length() / 2;
	}
	
	/**
	 * For "one two three four" with limit 10, the last space at or before index 7 is at 7. Adding
	 * "three..." makes 16, which is not under 10, so the result is "one two...". With no such
	 * space, the text is cut at limit - 3 characters.
	 */
	public static String truncate(String str, int charLimit) {
		if (estimateWidth(str) > charLimit) {
			String end = "...";
			
			int result = str.lastIndexOf(' ', charLimit - end.length());
			
			if(result != -1) {
				while(true) {
					int firstEmpty = str.indexOf(' ', result + 1);
					
					if(firstEmpty == -1)
						firstEmpty = str.length();
					
					if(estimateWidth(str.substring(0, firstEmpty) + end) >= charLimit)
						return str.substring(0, result) + end;
					
					result = firstEmpty;
				}
			}
			
			return str.substring(0, charLimit - end.length()) + end ;
		}
		
		return str;
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static String stripHtml(String html) {
		SpannableStringBuilder s;
		
		String r = null;
		
		try {
			if(Build.VERSION.SDK_INT >= 24)
				s = (SpannableStringBuilder) Html.fromHtml(html.trim(), Html.FROM_HTML_MODE_LEGACY);
			else
				s = (SpannableStringBuilder) Html.fromHtml(html.trim());
			
			// Each replace shifts later text, and span positions are read after earlier removals,
			// so they stay current.
			Object[] objs = s.getSpans(0, s.length(), Object.class);
			
			int				start, end;

			// Remove embedded images from the text
			for(int i = 0; i < objs.length; i++) {
			  if(objs[i] instanceof ImageSpan) {
			    start	=	s.getSpanStart(objs[i]);
			    end		=	s.getSpanEnd(objs[i]);

			    s.replace(start, end, "");
			  }
			}
			
			r = s.toString();
		}
		catch(Error e) {
			r = null;
		}
		catch(Exception e) {
			r = null;
		}
		
		return r;
	}
	
	/**
	 * Returns value unchanged when compareWith is absent; "a?b" with "?" gives "a".
	 */
	public static String substringBefore(String value, String compareWith) {
		String str = value;
		
		if(str.contains(compareWith))
			str = str.substring(0, str.indexOf(compareWith));
		
		return str;
	}
	
	/**
	 * Returns null for null or empty input. ISO-8859-1 gives one byte per character, so s.length()
	 * covers every byte, and characters outside Latin-1 become '?'.
	 */
	static String md5(String s) {
		String md5 = null;
		
		if(s == null)
			return null;
		
		if(s.length() == 0)
			return null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("iso-8859-1"), 0, s.length());
			md5 = TextHelper.toHex(digest.digest());
		}
		catch(Exception e) {
			return null;
		}
				
		return md5;
	}
	
	public static String trim(String s) {
		String r;
		
		// \s matches only ASCII whitespace here, so a non-breaking space is kept.
		r	=	s.replaceAll("^\\s+", "");
		r	=	r.replaceAll("\\s+$", "");

		return r;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, high half first, so 0x3F gives "3f". The
	 * do-while runs twice per byte.
	 */
	private static String toHex(byte[] bytes) {
		if(		(bytes == null)
			||	(bytes.length == 0))
			return null;
		
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < bytes.length; i++) {
			int halfbyte = (bytes[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if (halfbyte >= 0 && halfbyte <= 9)
					buffer.append((char)('0' + halfbyte));
				else
					buffer.append((char)('a' + (halfbyte - 10)));
				halfbyte = bytes[i] & 0x0F;
			} while(two_halfs++ < 1);
		}

		return buffer.toString();
	}
}

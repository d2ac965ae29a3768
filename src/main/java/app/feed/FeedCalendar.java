/*
 * A GregorianCalendar that can be built from a feed date string and prints itself in the shared
 * FeedDateFormatter's plain "yyyy-MM-dd HH:mm:ss" form.
 */
package app.feed;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

public class FeedCalendar extends GregorianCalendar {
	public FeedCalendar() {
		super();
	}
	
	/**
	 * If every format fails, the error is only logged and the calendar keeps the current time set
	 * by super().
	 */
	public FeedCalendar(String datetime) {
		super();
		
		try {
			this.parse(datetime);
		} catch (Exception e) {
			Log.v("FeedCalendar", "Exception catched", e);
		}
	}
	
	@Override
	public String toString() {
		return FeedDateFormatter.getInstance().format(this);
	}
	
	/**
	 * Tries plain date-time, then RFC 822, then ISO 8601; only the ISO failure is thrown.
	 */
	public void parse(String datetime) throws ParseException {
		Date			date		= null;
		FeedDateFormatter	formatter	= FeedDateFormatter.getInstance();
		
		try {
			date = formatter.parseDateTime(datetime);
		}
		catch(Exception e1) {
			try {
				date = formatter.parseRfc822(datetime);
			}
			catch(Exception e2) {
				date = formatter.parseIso(datetime);
			}
		}
		
		this.setTime(date);
	}
	
	/**
	 * Counts whole days, truncated toward zero, and is negative when another is earlier; 36 hours
	 * apart gives 1.
	 */
	public long daysBetween(FeedCalendar another) {
	    return (another.getTime().getTime() - this.getTime().getTime()) / (1000 * 60 * 60 * 24);
	}
}

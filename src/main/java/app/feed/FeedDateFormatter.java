/*
 * Holds the SimpleDateFormat patterns that parse and print feed dates, shared through one lazily
 * created instance. The plain date-time pattern is built in the constructor, while the RFC 822 and
 * ISO patterns are created on first use and then reused. FeedCalendar.parse tries parseDateTime,
 * parseRfc822 and parseIso in that order. formatRelative and formatDateTime use the device's
 * default-locale formats.
 */
package app.feed;

import android.content.Context;

import eu.incomedia.dortetor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FeedDateFormatter {
	private static FeedDateFormatter instance = null;
	
	private SimpleDateFormat dateTimeFormat	= null;
	
	private SimpleDateFormat rfc822Format		= null;
	private SimpleDateFormat rfc822ZoneFormat	= null;
	
	private SimpleDateFormat zuluFormat		= null;
	private SimpleDateFormat offsetFormat		= null;

	public FeedDateFormatter() {
		this.dateTimeFormat			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	}
	
	/**
	 * Created on the first call, and every later call returns the same object.
	 */
	public static FeedDateFormatter getInstance() {
		if(FeedDateFormatter.instance == null)
			FeedDateFormatter.instance = new FeedDateFormatter();
		
		return FeedDateFormatter.instance;
	}
	
	public Date parseIso(String s) throws ParseException {
		// Removes every dot followed by three digits, so "12:30:45.123Z" becomes "12:30:45Z"
		// before matching.
		s	=	s.replaceAll("(\\.[0-9]{3})", "");
		
		// Any 'Z' in the string selects this pattern. The quoted 'Z' is matched as a literal, so
		// the formatter's time zone is set to UTC, which the 'Z' designates.
		if(s.contains("Z")) {
			if(this.zuluFormat == null) {
				this.zuluFormat			= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
				this.zuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			return this.zuluFormat.parse(s);
		}
		else {
			// Without a Z, the zone after the seconds must be one the zzz pattern can read.
			if(this.offsetFormat == null)
				this.offsetFormat		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.ENGLISH);
			
			return this.offsetFormat.parse(s);
		}
	}
	
	public Date parseRfc822(String s) throws ParseException {
		// First tries a one- or two-digit day with a numeric zone such as +0100. Any failure falls
		// back to a two-digit day with a named zone such as GMT, and a failure there is thrown.
		try {
			if(this.rfc822Format == null)
				this.rfc822Format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			
			return this.rfc822Format.parse(s);
		}
		catch(Exception e) {
			if(this.rfc822ZoneFormat == null)
				this.rfc822ZoneFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			
			return this.rfc822ZoneFormat.parse(s);
		}
	}
	
	public Date parseDateTime(String s) throws ParseException {
		return this.dateTimeFormat.parse(s);
	}
	
	/**
	 * Uses the same pattern that parseDateTime reads, so the text can be parsed back.
	 */
	public String format(GregorianCalendar calendar) {
		return this.dateTimeFormat.format(calendar.getTime());
	}
	
	/**
	 * Checks the date against today and against a calendar moved back one day, comparing year as
	 * well as day of year so that yesterday still matches across a new year. Today gives the time
	 * only, yesterday gives a localized word, and any other day, including a future one, gives the
	 * date only.
	 */
	public String formatRelative(GregorianCalendar calendar, Context context) {
		String result = null;
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar yesterday = new GregorianCalendar();
		
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		
		if(calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
			calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			result = DateFormat.getTimeInstance().format(calendar.getTime());
		else if(calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
			calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
			result = context.getResources().getString(R.string.yesterday);
		else
			result = DateFormat.getDateInstance().format(calendar.getTime());
		
		return result;
	}
	
	public String formatDateTime(GregorianCalendar calendar) {
		return DateFormat.getDateInstance().format(calendar.getTime()) + " " + DateFormat.getTimeInstance().format(calendar.getTime());
	}
}

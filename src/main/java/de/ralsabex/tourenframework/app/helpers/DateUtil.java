/*
 * Parses HTTP-style date strings with a fixed US locale, so English day and month names parse
 * whatever the device language is.
 */
package de.ralsabex.tourenframework.app.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Parses dates like "Tue, 15 Nov 1994 08:12:31 GMT", as in a Last-Modified header.
	 */
	public static Date parseRfc822DateString(String date) throws ParseException {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date);
	}
}

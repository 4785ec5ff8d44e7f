/*
 * Formats and parses timestamps through a fresh strict SimpleDateFormat on every call. asDate
 * turns a parse error into null and logs it, while asDateUnchecked lets the ParseException
 * through.
 */
package com.evrovio.akula.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates to and from ISO 8601 text in UTC with milliseconds, such as
 * 2026-12-01T09:00:00.000Z. Text with another offset, such as +01:00, is read too.
 */
public class ISO8601Formatter {

	/**
	 * XXX writes Z for a zero offset and reads forms such as +01:00 or Z, so 09:00:00.000+01:00
	 * reads as 08:00 UTC.
	 */
	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/**
	 * @return the text, or null for a null date
	 */
	public static String asString(Date date) {
		if (date == null) {
			return null;
		}
		return newFormat().format(date);
	}

	/**
	 * @return the date, or null for null or unreadable text
	 */
	public static Date asDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return asDateUnchecked(text);
		} catch (ParseException e) {
			InternalLogger.w("Could not read the date " + text + ".", e);
			return null;
		}
	}

	/**
	 * @throws ParseException if the text is not an ISO 8601 date
	 */
	public static Date asDateUnchecked(String text) throws ParseException {
		return newFormat().parse(text);
	}

	// SimpleDateFormat is not thread safe, so each call gets its own.
	private static DateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		format.setLenient(false);
		return format;
	}
}

package com.valmeren.util.system;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The bus date strings of {@link Native}: the UTC time as <code>yyyy-MM-ddTHH:mm:ss.f</code>, where
 * the fraction of the second is written as a JDBC Timestamp writes it (trailing zeros dropped, at
 * least one digit), e.g. <code>2003-04-05T06:07:08.0</code> or <code>2003-04-05T06:07:08.25</code>.
 */
class UTCDates {
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Formats the time; nanos, when not 0, is the whole fraction of the second (as in
	 * Timestamp.getNanos()), else the milliseconds of the time give the fraction.
	 */
	static String format(long millis, int nanos) {
		Instant instant = Instant.ofEpochMilli(millis);
		// Here getNano holds only the milliseconds of the time, e.g. millis 1500 gives 500000000.
		int fraction = (nanos != 0) ? nanos : instant.getNano();
		StringBuffer buf = new StringBuffer(SECONDS.format(LocalDateTime.ofInstant(instant, ZoneOffset.UTC)));
		// Adding 10^9 and dropping the leading 1 pads to nine digits, e.g. fraction 5 gives
		// "000000005".
		String digits = Integer.toString(1000000000 + fraction).substring(1);
		int end = digits.length();
		// Trailing zeros go but one digit always stays: "000000000" gives "0", "250000000" gives
		// "25".
		while (end > 1 && digits.charAt(end - 1) == '0') {
			end--;
		}
		return buf.append('.').append(digits, 0, end).toString();
	}

	/**
	 * Parses a date string written by {@link #format}; the fraction and a trailing 'Z' may be left
	 * out. Returns {millis, nanos}, or {0, 0} when the string is not a date.
	 */
	static long[] parse(String date) {
		if (date == null) {
			return new long[] { 0, 0 };
		}
		String text = date.trim();
		if (text.endsWith("Z")) {
			text = text.substring(0, text.length() - 1);
		}
		int dot = text.indexOf('.');
		String seconds = (dot < 0) ? text : text.substring(0, dot);
		long nanos = 0;
		try {
			if (dot >= 0) {
				String digits = text.substring(dot + 1);
				// Too many digits or a non-digit make the whole string no date; the fraction is
				// not cut off.
				if (digits.length() == 0 || digits.length() > 9 || !digits.chars().allMatch(Character::isDigit)) {
					return new long[] { 0, 0 };
				}
				// Right-padding to nine digits turns the fraction into nanos, e.g. ".25" gives
				// 250000000.
				nanos = Long.parseLong((digits + "000000000").substring(0, 9));
			}
			long secs = LocalDateTime.parse(seconds, SECONDS).toEpochSecond(ZoneOffset.UTC);
			// millis keeps only the whole milliseconds of the fraction; the full fraction stays in
			// nanos.
			return new long[] { secs * 1000 + nanos / 1000000, nanos };
		} catch (DateTimeParseException e) {
			return new long[] { 0, 0 };
		}
	}
}

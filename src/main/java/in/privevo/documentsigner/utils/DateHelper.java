/*
 * Formats a Timestamp by a SimpleDateFormat pattern; each call builds its own formatter, so no two
 * threads share one.
 */
package in.privevo.documentsigner.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DateHelper {

	private DateHelper() {
	}

	public static String dateTimeToString(Timestamp timestamp, String pattern) {
		return new SimpleDateFormat(pattern).format(timestamp);
	}
}

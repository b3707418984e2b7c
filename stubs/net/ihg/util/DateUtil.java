// Stand-in for the net.ihg utility library (not served by any registry): date formatting.
package net.ihg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String toNiceDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

package com.wellario.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * True when both dates fall on the same calendar day (in the device's time zone).
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		// Null on either side counts as a different day.
		if (date1 == null || date2 == null) {
			return false;
		}
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		// Year and day of year must both match. Day of year alone would match the same date in
		// different years.
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
	}
}

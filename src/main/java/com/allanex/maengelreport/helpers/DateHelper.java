/*
 * Formats a date for display in the platform's default locale, in the medium style.
 */
package com.allanex.maengelreport.helpers;

import java.text.DateFormat;
import java.util.Date;

public class DateHelper {

    /** The date in the default locale's medium style, e.g. "Mar 5, 2024". */
    public static String convertDateToDateString(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}

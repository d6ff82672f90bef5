/*
 * Builds and parses order numbers of the form date/counter/device, where the date uses one of five
 * layouts. matchingCounter reads a stored number back, in either this form or an older form
 * yyyymmdd-NNN, to find the last counter used for a given day.
 */
package de.elnovia.kostenrechner;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OrderNumbers {
    private OrderNumbers() {}

    public static boolean validDeviceId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,16}");
    }

    public static boolean validFormat(String value) {
        return value != null && value.matches("ymd-slash|dmy-slash|dmy-dot|ymd-dash|ymd-compact");
    }

    /**
     * Expects at least eight digits in yyyymmdd order; an unknown or null format falls through to
     * the ymd-slash layout yyyy/mm/dd.
     */
    public static String date(String yyyymmdd, String format) {
        String year = yyyymmdd.substring(0, 4), month = yyyymmdd.substring(4, 6), day = yyyymmdd.substring(6, 8);
        if ("dmy-slash".equals(format)) return day + "/" + month + "/" + year;
        if ("dmy-dot".equals(format)) return day + "." + month + "." + year;
        if ("ymd-dash".equals(format)) return year + "-" + month + "-" + day;
        if ("ymd-compact".equals(format)) return yyyymmdd;
        return year + "/" + month + "/" + day;
    }

    public static String format(String yyyymmdd, int sequence, String deviceId) {
        return format(yyyymmdd, sequence, deviceId, "ymd-slash");
    }

    /**
     * The counter is padded to three digits, so sequence 7 with format dmy-dot and device A1 gives
     * dd.mm.yyyy/007/A1, and 100, the largest allowed, gives 100.
     */
    public static String format(String yyyymmdd, int sequence, String deviceId, String dateFormat) {
        if (yyyymmdd == null || !yyyymmdd.matches("[0-9]{8}") || sequence < 1
                || sequence > 100 || !validDeviceId(deviceId)) {
            throw new IllegalArgumentException("Ungültige Nummer oder Gerätekennung");
        }
        return date(yyyymmdd, dateFormat) + "/" + String.format(Locale.ROOT, "%03d", sequence)
                + "/" + deviceId;
    }

    public static int matchingCounter(String value, String yyyymmdd) {
        if (value == null) return 0;
        Matcher legacy = Pattern.compile("^(\\d{8})-(\\d{3})$").matcher(value);
        // An old-style number counts only if its date equals the requested day; otherwise the
        // result is 0, so counting starts over.
        if (legacy.matches()) return legacy.group(1).equals(yyyymmdd) ? Integer.parseInt(legacy.group(2)) : 0;
        // Each layout is tried because the stored number may have been made under a different date
        // format setting than the current one.
        for (String format : new String[]{"ymd-slash", "dmy-slash", "dmy-dot", "ymd-dash", "ymd-compact"}) {
            String prefix = date(yyyymmdd, format) + "/";
            if (!value.startsWith(prefix)) continue;
            Matcher modern = Pattern.compile("^(\\d{3})/([A-Za-z0-9_-]{1,16})$")
                    .matcher(value.substring(prefix.length()));
            // The device part is matched but ignored; only the three-digit counter is returned.
            if (modern.matches()) return Integer.parseInt(modern.group(1));
        }
        return 0;
    }
}

package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static string helpers for formatting, splitting, replacing and comparing text and version
 * numbers.
 */
public final class StringUtils {

    /**
     * Append two digits to a {@link StringBuffer}.
     *
     * @param b   The {@link StringBuffer} to append to
     * @param value The integer whose value must be comprised between 0 and 99
     */
    private static void appendTwoDigits(StringBuffer b, int value) {
        // Pads a one-digit value with a leading zero, so 7 becomes "07" and 12 stays "12".
        String s = Integer.toString(value);
        if (s.length() == 1) {
            b.append("0");
        }
        b.append(s);
    }

    /**
     * Interleaves text with another text.
     * The {@code aInterleaveFormat} is split on "X"; each part is followed by the next character of {@code aText}.
     * Characters of {@code aText} beyond the number of parts are appended as they are.
     *
     * @param aText             The text to interleave
     * @param aInterleaveFormat The interleave format to apply
     * @return The result String.
     */
    public static String interleave(String aText, String aInterleaveFormat) {
        // split drops a trailing empty part, so interleave("abc", "(X)X") uses the parts "(" and
        // ")" and gives "(a)bc".
        String[] format = split(aInterleaveFormat, "X");
        int min = Math.min(format.length, aText.length());
        StringBuffer interleaved = new StringBuffer();
        for (int i = 0; i < min; ++i) {
            interleaved.append(format[i]);
            interleaved.append(aText.charAt(i));
        }
        // Characters beyond the number of format parts are appended unchanged after the last part.
        if (aText.length() > format.length) {
            interleaved.append(aText.substring(min));
        }
        return interleaved.toString();
    }

    /**
     * Compares two dotted version numbers.
     *
     * @return -1, 0 or 1 as {@code version1} is lower than, equal to or greater than {@code version2}, or 2 if {@code version1} is null
     */
    private static int compareVersions(String version1, String version2) {
        if (version1 == null) {
            return 2;
        }
        if (version1.equals(version2)) {
            return 0;
        }
        // Missing components count as 0, so "1.2" equals "1.2.0". Components compare as integers,
        // so "1.10" is greater than "1.9". A non-numeric component makes parseInt throw
        // NumberFormatException.
        String[] v1 = split(version1, ".");
        String[] v2 = split(version2, ".");
        int n = Math.max(v1.length, v2.length);
        for (int i = 0; i < n; ++i) {
            int a = (i < v1.length ? Integer.parseInt(v1[i]) : 0);
            int b = (i < v2.length ? Integer.parseInt(v2[i]) : 0);
            if (a < b) return -1;
            if (a > b) return 1;
        }
        return 0;
    }

    /**
     * Decodes a URL-encoded string using the UTF-8 encoding.
     *
     * @param url The url to decode
     * @return The url with "%xx" characters replaced
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(exception.getCause());
        }
    }

    /**
     * Replace all characters not matching the regexp "[\*\-\.0-9A-Z_a-z]" by the string "%xx" where "xx" is replaced by the hexadecimal value of this character.
     * Spaces are replaced by the '+' character instead of the string "%20".
     *
     * @param url The url to encode
     * @return The url with "%xx" characters replaced, or {@code null} if {@code url} is {@code null}
     */
    public static String urlEncode(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new RuntimeException(exception.getCause());
        }
    }

    /**
     * Format the number to UTC in the "yyyy-MM-dd HH:mm:ss" format.
     *
     * @param unixTime The unix time in seconds
     * @return The formatted date to UTC
     */
    public static String formatUnixTime(long unixTime) {
        // Multiplies seconds by 1000 as a long. For example, 1 becomes 1000 ms, which formats as
        // "1970-01-01 00:00:01".
        Date d = new Date(unixTime * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Fields are read after the zone change, so they come out in GMT whatever the default zone
        // is.
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuffer b = new StringBuffer();
        b.append(c.get(Calendar.YEAR));
        b.append("-");
        // Calendar.MONTH is zero-based: January is 0.
        appendTwoDigits(b, c.get(Calendar.MONTH) + 1);
        b.append("-");
        appendTwoDigits(b, c.get(Calendar.DAY_OF_MONTH));
        b.append(" ");
        appendTwoDigits(b, c.get(Calendar.HOUR_OF_DAY));
        b.append(":");
        appendTwoDigits(b, c.get(Calendar.MINUTE));
        b.append(":");
        appendTwoDigits(b, c.get(Calendar.SECOND));
        return b.toString();
    }

    /**
     * Check if a version is greater than or equal to another.
     *
     * @param version         The version number to compare with {@code expectedVersion}
     * @param expectedVersion The version number that {@code version} must be greater than or equal to
     * @return {@code true} if {@code version} is greater than or equal to {@code expectedVersion}, else {@code false}.
     * @throws ControllerException if {@code version} is {@code null}
     */
    public static boolean isVersionAtLeast(String version, String expectedVersion) throws ControllerException {
        int ret = compareVersions(version, expectedVersion);
        // compareVersions returns 2 only when version is null.
        if (ret == 2) {
            // invalid version
            throw new ControllerException("InternalError", "Invalid version number");
        }
        // Equivalent to ret >= 0.
        return (ret == 0 ? true : ret > 0);
    }

    /**
     * Replaces every occurrence of {@code oldText} in {@code text} by {@code newText}.
     */
    public static String replaceAll(String text, String oldText, String newText) {
        StringBuffer replaced = new StringBuffer();
        int found;
        String interim;
        do {
            // The search continues only in the text after each match, so occurrences created by
            // newText are not replaced again. replaceAll("aXbX", "X", "XX") gives "aXXbXX".
            found = text.indexOf(oldText);
            if (found == -1) {
                replaced.append(text);
            } else {
                replaced.append(text.substring(0, found));
                try {
                    replaced.append(newText);
                    interim = text.substring(found + oldText.length());
                } catch (StringIndexOutOfBoundsException ignored) {
                    break;
                }
                text = interim;
            }
        } while (found != -1);
        return replaced.toString();
    }

    /**
     * Same as replaceAll, but a null newText removes every occurrence instead.
     */
    public static String replaceAllNullSafe(String text, String oldText, String newText) {
        if (newText == null) {
            newText = "";
        }
        return replaceAll(text, oldText, newText);
    }

    /**
     * A null newText is treated as empty. The replacement is URL-encoded once and used in both the
     * URL and the body, so "a b" is inserted as "a+b". The body is changed only when
     * CryptoUtil.isBlank is false for it.
     */
    public static void replaceInMessage(HttpRequest message, String oldText, String newText) {
        if (newText == null) {
            newText = "";
        }
        newText = urlEncode(newText);
        message.setUrl(replaceAll(message.getUrl(), oldText, newText));
        if (!CryptoUtil.isBlank(message.getBody())) {
            message.setBody(replaceAll(message.getBody(), oldText, newText));
        }
    }

    /**
     * Breaks a string into an array of substrings.
     *
     * @param text  The text to split, may be {@code null}
     * @param delim The delimiter
     * @return The substrings, without a trailing empty one, or {@code null} if {@code text} is {@code null}
     */
    public static String[] split(String text, String delim) {
        if (text == null) {
            return null;
        }
        // A single delimiter character is skipped after each match, so the delimiter is expected
        // to be one character long.
        int pos = text.indexOf(delim);
        if (pos == -1) {
            return new String[]{text};
        }
        List strings = new ArrayList();
        do {
            String item = text.substring(0, pos);
            strings.add(item);
            text = (text.length() > pos + 1 ? text.substring(pos + 1) : "");
            pos = text.indexOf(delim);
        } while (pos != -1);
        // A last part for which CryptoUtil.isBlank is true is not kept. For example, "a.b." splits
        // into "a" and "b".
        if (!CryptoUtil.isBlank(text)) {
            strings.add(text);
        }
        String[] ret = new String[strings.size()];
        strings.toArray(ret);
        return ret;
    }

    public static boolean messageContains(HttpRequest message, String substring) {
        // Checks the URL first. The body is searched only when CryptoUtil.isBlank is false for it.
        return (message.getUrl().indexOf(substring) != -1 || (!CryptoUtil.isBlank(message.getBody()) && message.getBody().indexOf(substring) != -1));
    }

    /**
     * Tells whether two texts are equal; two {@code null} texts are equal.
     */
    public static boolean areEqual(String text1, String text2) {
        return text1 == null ? text2 == null : text1.equals(text2);
    }
}

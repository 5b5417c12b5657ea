/*
 * Reads one HTTP header from an HttpURLConnection at a time and turns it into a plain value: a
 * media type, a length, a byte range or a file name. Each static method reads its header once and
 * matches it against one regular expression. The methods share no state. When a header is absent
 * or does not match, the method returns null or -1 entries rather than throwing.
 */
package com.dratania.utils.http;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpHeaderParser {

    public static String parseContentType(HttpURLConnection conn) {
        String contentType = conn.getContentType();

        if (contentType != null) {
            // Keeps only the leading type/subtype and drops any parameters, so "text/html;
            // charset=UTF-8" gives "text/html"; a value without a slash does not match and yields
            // null.
            Pattern pattern = Pattern.compile("([-\\w]++/(?:\\*|[-+._\\w]++)).*+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contentType);
            if (matcher.matches())
                return matcher.group(1);
        }

        return null;
    }

    public static long parseContentLength(HttpURLConnection conn) {
        String strContentLength = conn.getHeaderField("content-length");
        // Only unsigned digits are accepted, so signs or spaces give -1; digits too long for a
        // long make parseLong throw NumberFormatException.
        if (strContentLength != null && strContentLength.matches("\\d+"))
            return Long.parseLong(strContentLength);

        return -1L;
    }

    public static long[] parseContentRange(HttpURLConnection conn) {
        long[] range = new long[]{-1, -1, -1};

        String strContentRange = conn.getHeaderField("content-range");
        if (strContentRange != null) {
            Pattern pattern = Pattern.compile("bytes (?:(\\d++)-(\\d++)/(?:(\\d++)|\\*)|\\*/(\\d++))", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(strContentRange);
            if (matcher.matches()) {
                String start = matcher.group(1);
                String end = matcher.group(2);
                String totalSize = matcher.group(3);
                if (totalSize == null) totalSize = matcher.group(4);

                if (start != null) range[0] = Long.parseLong(start);
                if (end != null) range[1] = Long.parseLong(end);
                if (totalSize != null) range[2] = Long.parseLong(totalSize);
            }
        }

        return range;
    }

    public static String parseContentDisposition(HttpURLConnection conn) {
        String strContentDisposition = conn.getHeaderField("content-disposition");

        if (strContentDisposition != null) {
            // Matches only values starting with "attachment;"; 'attachment; filename="a.txt"'
            // gives a.txt, and a bare filename= with no token gives an empty string.
            Pattern pattern = Pattern.compile("attachment;.*\\bfilename=(?:\"([^\"\\\\]*+)\"|([^\\x00-\\x20\\x7f()<>@,;:/?={}\"\\[\\]\\\\]*+)).*+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(strContentDisposition);
            if (matcher.matches()) {
                String fileName = matcher.group(1);
                if (fileName == null) fileName = matcher.group(2);
                return fileName;
            }
        }

        return null;
    }

    public static long[] parseRange(HttpURLConnection conn) {
        long[] range = new long[]{-1, -1};

        String strRange = conn.getHeaderField("range");
        if (strRange != null) {
            // Accepts a single range only, so "bytes=-500" gives {-1,500}, "bytes=-" gives
            // {-1,-1}, and "bytes=0-1,5-6" fails to match and leaves {-1,-1}.
            Pattern pattern = Pattern.compile("bytes=(\\d++)?-(\\d++)?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(strRange);
            if (matcher.matches()) {
                String firstBytePos = matcher.group(1);
                String lastBytePos = matcher.group(2);

                if (firstBytePos != null) range[0] = Long.parseLong(firstBytePos);
                if (lastBytePos != null) range[1] = Long.parseLong(lastBytePos);
            }
        }

        return range;
    }

}

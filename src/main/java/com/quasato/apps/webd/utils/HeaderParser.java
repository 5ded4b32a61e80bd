/*
 * Looks up one header value in raw header text split into CRLF-separated lines.
 */
package com.quasato.apps.webd.utils;

public class HeaderParser {
    public static String findHeaderValue(String key, String input) {
        String result = null;
        String[] headers = input.split("\r\n");
        for (String str : headers) {
            // Only the first colon separates name from value, so "Host: a:8080" yields "a:8080";
            // no match returns null.
            int index = str.indexOf(":");
            if (index != -1) {
                final String headerName = str.substring(0, index).trim();
                if (headerName.equalsIgnoreCase(key)) {
                    result = str.substring(index + 1, str.length()).trim();
                    break;
                }
            }
        }
        return result;
    }
}

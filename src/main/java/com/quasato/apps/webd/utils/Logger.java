/*
 * Logging calls take a tag and message and discard both; every method body is empty.
 */
package com.quasato.apps.webd.utils;

public class Logger
{
    private static boolean enabled = true;

    public static void error(String tag, String msg)
    {
    }

    public static void info(String tag, String msg)
    {
    }
    
    public static void debug(String tag, String msg)
    {
    }    
}

package com.prinotor.crpexport;

/**
 * Reader-wide switches the handlers read: decoder logging, and pg mode (a read is reported at 21
 * characters without waiting for the end sentinel).
 */
public class MRReader
{
    public static boolean log_fsk = false;

    public static boolean log_code = false;

    public static boolean log_code_verbose = false;

    public static boolean pg_mode = false;

    public static boolean isPgMode()
    {
        return pg_mode;
    }
}

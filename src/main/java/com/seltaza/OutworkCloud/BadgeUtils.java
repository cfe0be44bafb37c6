package com.seltaza.OutworkCloud;

/**
 * The launcher badge count, shared by the push receiver (which raises it) and MainActivity (which
 * clears it).
 */
public class BadgeUtils {
    public static int BadgeNum = 0;
}

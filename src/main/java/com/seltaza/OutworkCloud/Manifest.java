/*
 * Holds this app's custom permission name as a string constant.
 */
package com.seltaza.OutworkCloud;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.seltaza.OutworkCloud.permission.JPUSH_MESSAGE";
    }
}

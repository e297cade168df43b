package com.peltatro.app;

/**
 * Permissions that are required for Google cloud messaging.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Follows the GCM convention: package name plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "com.peltatro.app.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's custom permission name, which MenuList requires of emergency broadcasters.
 */
package com.hd.mdvr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.hd.mdvr.permission.C2D_MESSAGE";
    }
}

/*
 * Declares one permission name as a string constant inside a nested permission class.
 */
package com.sylefen.ews;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.sylefen0.ews.permission.C2D_MESSAGE";
    }
}

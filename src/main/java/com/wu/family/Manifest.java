/*
 * Holds custom permission names as string constants.
 */
package com.wu.family;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.wu.family.permission.JPUSH_MESSAGE";
        public static final String SENDMAIL="oem.permission.SENDMAIL";
    }
}

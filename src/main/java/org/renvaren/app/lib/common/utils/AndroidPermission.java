/*
 * Holds permission name constants; the private constructor blocks instantiation.
 */
package org.renvaren.app.lib.common.utils;

public final class AndroidPermission {

    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private AndroidPermission() {
    }
}

// Stand-in for Play's in-app update types.
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    /**
     * No IMMEDIATE type.
     */
    public static final int FLEXIBLE = 0;

    private AppUpdateType() {}
}

/*
 * Stand-in for the Samsung SDK's exception type (no registry serves the SDK). Nothing in the
 * stand-in throws it: the accessory framework is taken as present.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

/*
 * Stand-in for the Samsung Accessory file transfer SDK's entry point: taken as supported.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {

    /**
     * Never throws here, unlike the SDK, which throws on devices without accessory support.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}

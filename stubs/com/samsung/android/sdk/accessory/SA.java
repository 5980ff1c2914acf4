/*
 * Stand-in for the Samsung Accessory SDK's entry point: the accessory framework is taken as
 * installed and supported on this host.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    /**
     * Never throws, unlike the SDK on unsupported devices.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}

/*
 * Stand-in for the licence library's policy: it only holds what it is given.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    /**
     * Both arguments are dropped.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}

/*
 * Stand-in for the licence library's obfuscator: it only holds what it is given.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * All arguments are dropped.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

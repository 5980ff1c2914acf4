/*
 * Stand-in for the Samsung Accessory SDK's authentication token; the stand-in never authenticates.
 */
package com.samsung.android.sdk.accessory;

/**
 * Empty, while the SDK's token carries a key.
 */
public class SAAuthenticationToken {
}

/*
 * Stand-in for the Samsung Accessory SDK's peer: a watch on the other end. A test or the start
 * makes one with the watch's product id, offers it (SAAgentV2.offeredPeers), and then reads what
 * the app sent it through socket and files.
 */
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {

    /**
     * Only a product id is known, while the SDK's accessory also reports name and vendor.
     */
    public static class Accessory {
        private final String productId;

        Accessory(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }

    private final Accessory accessory;
    /** false: the watch is there, but without the watch app (service not found). */
    public final boolean hasWatchApp;
    /** The socket of the open connection, null before one is made. */
    public SASocket socket;
    /** Paths of the files transferred to this watch, in order. */
    public final List<String> files = new ArrayList<>();

    public SAPeerAgent(String productId, boolean hasWatchApp) {
        this.accessory = new Accessory(productId);
        this.hasWatchApp = hasWatchApp;
    }

    public Accessory getAccessory() {
        return accessory;
    }
}

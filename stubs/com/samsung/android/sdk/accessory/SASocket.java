/*
 * Stand-in for the Samsung Accessory SDK's socket. send records what the app sends; the watch's
 * side calls onReceive with its messages, and connectionLost when it goes away.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SASocket {

    /** Every message sent over this socket, decoded as it was encoded. */
    public final List<String> sent = new ArrayList<>();
    boolean open = true;

    protected SASocket(String name) {
    }

    /**
     * The channel is ignored and the data only recorded, whereas the SDK transmits it to the peer.
     */
    public void send(int channelId, byte[] data) throws IOException {
        if (!open) {
            throw new IOException("socket closed");
        }
        synchronized (sent) {
            sent.add(new String(data));
        }
    }

    public void close() {
        open = false;
    }

    /** The watch's side: the connection is gone for the given reason. */
    public void connectionLost(int reason) {
        open = false;
        onServiceConnectionLost(reason);
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}

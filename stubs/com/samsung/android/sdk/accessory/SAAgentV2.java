/*
 * Stand-in for the Samsung Accessory SDK's agent and, with offeredPeers, for the accessory
 * framework and the watches it reaches. Answers come on the main thread, as the framework's do.
 * A test or the start acts as the watch: it offers a peer, lets the app find and connect to it
 * (or connects to the app with connectFromWatch), then uses the peer's socket.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class SAAgentV2 {

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    /** The watches in reach of this phone. */
    public static final List<SAPeerAgent> offeredPeers = new ArrayList<>();

    private final Context context;
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.context = context;
        this.socketClass = socketClass;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void requestAgent(final Context context, final String agentClassName, final RequestAgentCallback callback) {
        post(new Runnable() {
            public void run() {
                try {
                    callback.onAgentAvailable((SAAgentV2) Class.forName(agentClassName).getConstructor(Context.class).newInstance(context));
                } catch (Exception e) {
                    callback.onError(1, e.toString());
                }
            }
        });
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /**
     * Does nothing here, while the SDK frees the agent's connection.
     */
    public void releaseAgent() {
    }

    /**
     * Returns the index itself, whereas the SDK returns the channel id its service profile
     * configures at that index.
     */
    public int getServiceChannelId(int index) {
        return index;
    }

    public void findPeerAgents() {
        post(new Runnable() {
            public void run() {
                List<SAPeerAgent> withApp = new ArrayList<>();
                for (SAPeerAgent peer : offeredPeers) {
                    if (peer.hasWatchApp) withApp.add(peer);
                }
                if (offeredPeers.isEmpty()) {
                    onFindPeerAgentsResponse(null, 1793);       // no watch connected
                } else if (withApp.isEmpty()) {
                    onFindPeerAgentsResponse(null, 1794);       // watch without the watch app
                } else {
                    onFindPeerAgentsResponse(withApp.toArray(new SAPeerAgent[0]), 0);
                }
            }
        });
    }

    public void requestServiceConnection(SAPeerAgent peer) {
        connect(peer);
    }

    public void acceptServiceConnectionRequest(SAPeerAgent peer) {
        connect(peer);
    }

    /** The watch's side: the watch app opens a connection to this agent. */
    public void connectFromWatch(SAPeerAgent peer) {
        onServiceConnectionRequested(peer);
    }

    private void connect(final SAPeerAgent peer) {
        post(new Runnable() {
            public void run() {
                if (peer.socket != null && peer.socket.open) {
                    onServiceConnectionResponse(peer, peer.socket, 1029);     // already connected
                    return;
                }
                try {
                    // The agents' socket classes are inner classes: the agent is their outer instance.
                    peer.socket = socketClass.getConstructor(SAAgentV2.this.getClass()).newInstance(SAAgentV2.this);
                    onServiceConnectionResponse(peer, peer.socket, 0);
                } catch (Exception e) {
                    onServiceConnectionResponse(peer, null, 1028);
                }
            }
        });
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken token, int result) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }
}

/*
 * Stand-in for the Samsung Accessory file transfer: send hands the file to the peer (its files
 * list) and reports the end of the transfer to the listener on the main thread.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;

public class SAFileTransfer {

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String fileName, int errorCode);

        void onTransferRequested(int transId, String fileName);

        void onCancelAllCompleted(int errorCode);
    }

    private final EventListener listener;
    private int lastId = 0;

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        this.listener = listener;
    }

    public int send(final SAPeerAgent peer, final String fileName) {
        final int id = ++lastId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (peer.socket == null || !new File(fileName).isFile()) {
                    listener.onTransferCompleted(id, fileName, 1);
                    return;
                }
                peer.files.add(fileName);
                // Progress jumps straight to 100 in this stub, whereas the real transfer reports
                // it in steps while the file is sent.
                listener.onProgressChanged(id, 100);
                listener.onTransferCompleted(id, fileName, 0);
            }
        });
        return id;
    }
}

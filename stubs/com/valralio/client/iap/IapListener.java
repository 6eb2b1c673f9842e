// Stand-in for the store IPC SDK's connection listener (not here): what IapServiceClient reports
// to its host after binding and exchanging keys.
package com.valralio.client.iap;

import com.valralio.ipc.iap.IapRequest;

import crypto.HybridCipher;

public interface IapListener {
    void onConnected(IapRequest request, HybridCipher cipher);

    void onError();

    void onCancelled();

    void onDisconnected();

    void onTimeout();
}

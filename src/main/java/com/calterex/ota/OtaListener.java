/*
 * Callbacks for the OTA update: decoded device values as strings or ints, raw CS block bytes, each
 * OtaProtocol state entered, transfer-control status, progress, numeric message codes and start of
 * the update. OtaHandlerHolder's handler makes its calls on the main thread.
 */
package com.calterex.ota;

public interface OtaListener {
    void onApplicationVersionUpdate(String version);

    void onBondStateUpdate(int bondState);

    void onBootloaderVersionUpdate(String version);

    void onBtAddressUpdate(String address);

    void onConnectionStateUpdate(int connectionState);

    void onCrystalTrimUpdate(int trim);

    void onCsBlockData(byte[] data);

    void onCsrOtaVersionUpdate(String version);

    void onEncryptionRootUpdate(String root);

    void onIdentityRootUpdate(String root);

    void onOtaMessageUpdate(int message);

    void onOtaProgressUpdate(int percent, int total, int sent);

    void onOtaStateUpdate(OtaProtocol.OtaState state);

    void onOtaTransferControlStatus(short status);

    void onOtauEnabled(boolean enabled);

    void onOtauStarted();

    void onSoftwareVersionUpdate(String version);
}

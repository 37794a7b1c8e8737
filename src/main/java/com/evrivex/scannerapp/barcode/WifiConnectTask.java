package com.evrivex.scannerapp.barcode;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evrivex.scannerapp.pro.R;
import com.google.zxing.client.result.WifiParsedResult;

/**
 * Adds the network of a scanned Wi-Fi code to the WifiManager and enables it. The background step
 * does the work; the toast with the outcome is shown on the main thread.
 */
public class WifiConnectTask extends AsyncTask<WifiParsedResult, Void, Boolean> {

    private final WifiManager wifiManager;
    private final Activity activity;
    /**
     * Set in the background step and read by onPostExecute for the toast.
     */
    private String ssid = "";

    public WifiConnectTask(WifiManager wifiManager, Activity activity) {
        this.wifiManager = wifiManager;
        this.activity = activity;
    }

    /**
     * WifiManager takes a plain-text SSID or key wrapped in double quotes; without them the value
     * is read as hex.
     */
    private static String quoted(String value) {
        return "\"" + value + "\"";
    }

    @Override
    protected Boolean doInBackground(WifiParsedResult... results) {
        // Only the first result is used, so execute the task with one.
        WifiParsedResult result = results[0];
        ssid = result.getSsid();

        WifiSecurityType securityType;
        try {
            securityType = WifiSecurityType.fromCapabilities(result.getNetworkEncryption());
        } catch (IllegalArgumentException e) {
            // The result screen passes "OPEN" for an open network and "" for an unknown type;
            // neither names a password scheme.
            securityType = WifiSecurityType.NO_PASSWORD;
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(ssid);
        String password = quoted(result.getPassword());
        switch (securityType) {
            case WPA:
                config.preSharedKey = password;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            case WEP:
                // The key goes in slot 0 and is sent from slot 0. Open and shared authentication
                // and both 40- and 104-bit ciphers are allowed, so either key length is accepted.
                config.wepKeys[0] = password;
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                break;
            default:
                // No key management, which is an open network.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        // addNetwork answers -1 when the configuration is refused.
        int networkId = wifiManager.addNetwork(config);
        // Short-circuits so enableNetwork never sees -1. Passing true asks to connect to this
        // network, not just enable it.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        super.onPostExecute(connected);
        // True means the network was added and enabled, not that a connection exists, hence the
        // "connecting" text. The SSID fills the string's placeholder.
        String message = activity.getString(connected ? R.string.lbl_wifi_connecting : R.string.lbl_wifi_failed, ssid);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Remembers the Wi-Fi network the user calls home, for the server it was remembered with, in the
 * SecureStore under "home-wifi" as {"origin", "ssid"}. The local server address may be used only
 * while the phone is on that network. Reading the network's name needs location permission.
 */
package com.branovan.onestop.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import java.io.IOException;

import org.json.JSONObject;

final class HomeWifi {
    private final Context context;
    private final SecureStore secure;

    HomeWifi(Context context, SecureStore secure) { this.context = context; this.secure = secure; }

    boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The connected Wi-Fi's name without quotes, or "" when unknown. */
    private String current() {
        if (!permitted()) return "";
        WifiManager wifi = context.getSystemService(WifiManager.class);
        String ssid = wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
        return ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1 ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    private JSONObject stored() throws Exception {
        String value = secure.get("home-wifi");
        return value.isEmpty() ? new JSONObject() : new JSONObject(value);
    }

    boolean localAllowed(String origin) {
        try {
            JSONObject home = stored();
            String ssid = current();
            return !ssid.isEmpty() && ssid.equals(home.optString("ssid")) && origin != null && origin.equals(home.optString("origin"));
        } catch (Exception e) { return false; }
    }

    void remember() throws Exception {
        if (!permitted()) throw new IOException("Allow location access so OneStop can recognise your home Wi-Fi.");
        String ssid = current();
        if (ssid.isEmpty()) throw new IOException("Connect to your home Wi-Fi first.");
        secure.put("home-wifi", new JSONObject().put("origin", secure.get("server")).put("ssid", ssid).toString());
    }

    void forget() throws Exception { secure.put("home-wifi", ""); }

    JSONObject info(JSONObject base) throws Exception {
        JSONObject home = stored();
        return base.put("homeWifiPermission", permitted())
                .put("homeWifi", home.optString("ssid"))
                .put("onHomeWifi", localAllowed(home.optString("origin")) && home.optString("origin").equals(secure.get("server")));
    }
}

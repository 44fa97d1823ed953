/*
 * Keeps one app-wide Nearby session in static fields guarded by the class lock: either a host or a
 * guest, its room code, and a local-only Wi-Fi hotspot reservation. Adopting a host or guest first
 * tears down whatever was open, so the new role replaces any old host or guest. Starting the
 * hotspot is asynchronous. WifiManager calls back on the main looper, which stores the reservation
 * and reports the SSID and passphrase through HotspotEvents. stopHotspot clears a wanted flag, so
 * a reservation that arrives afterwards is closed on arrival.
 */
package com.lornebex.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * The one Nearby room that can be open app-wide.
 */
public final class NearbyRoom {

    private static NearbyHost host;
    private static NearbyClient client;
    /**
     * Never null; the empty string means no room, and stopLocked resets it to that.
     */
    private static String code = "";
    /**
     * The open local-only hotspot, held as an Object.
     */
    private static Object hotspotReservation;
    /** False once stopHotspot ran, so a reservation that arrives after it is closed at once. */
    private static boolean hotspotWanted;

    private NearbyRoom() {}

    /** Adopt a host. Drops any old room. */
    public static synchronized void adoptHost(NearbyHost h, String roomCode) {
        // Tears down the previous host or guest before assigning, so both roles never linger
        // together.
        stopLocked();
        host = h;
        code = roomCode == null ? "" : roomCode;
    }

    /** Adopt a guest. Drops any old room. */
    public static synchronized void adoptGuest(NearbyClient c, String roomCode) {
        stopLocked();
        client = c;
        code = roomCode == null ? "" : roomCode;
    }

    public static synchronized boolean isActive() {
        return host != null || client != null;
    }

    public static synchronized boolean isHost() {
        return host != null;
    }

    public static synchronized NearbyHost host() {
        return host;
    }

    public static synchronized NearbyClient client() {
        return client;
    }

    public static synchronized String code() {
        return code;
    }

    /** Close whatever is open. Safe to call with nothing active. */
    public static synchronized void stop() {
        stopLocked();
    }

    /**
     * Caller must hold the class lock. Exceptions from stop or disconnect are swallowed so the
     * fields are still cleared even when teardown throws.
     */
    private static void stopLocked() {
        if (host != null) {
            try { host.stop(); } catch (Exception ignored) {}
            host = null;
        }
        if (client != null) {
            try { client.disconnect(); } catch (Exception ignored) {}
            client = null;
        }
        code = "";
    }

    /** Callbacks for a hotspot start/stop. */
    public interface HotspotEvents {
        void onHotspotReady(String ssid, String passphrase);
        void onHotspotFailed(String reason);
        void onHotspotStopped();
    }

    /**
     * Open a local-only hotspot.
     */
    public static synchronized void startHotspot(Context context, final HotspotEvents events) {
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            events.onHotspotFailed("Wi-Fi is not available on this phone.");
            return;
        }
        // Set before the request so onStarted sees true unless stopHotspot runs in between.
        hotspotWanted = true;
        try {
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    String ssid = "";
                    String pass = "";
                    // The lock covers only the flag check and the store; the events callback runs
                    // outside it.
                    synchronized (NearbyRoom.class) {
                        if (!hotspotWanted) { reservation.close(); return; }
                        hotspotReservation = reservation;
                    }
                    try {
                        // On API 30 and up the SoftApConfiguration is read; on older versions, or
                        // when it is null, WifiConfiguration is used. Any exception leaves both
                        // values empty.
                        if (Build.VERSION.SDK_INT >= 30
                                && reservation.getSoftApConfiguration() != null) {
                            ssid = reservation.getSoftApConfiguration().getSsid();
                            pass = reservation.getSoftApConfiguration().getPassphrase();
                        } else if (reservation.getWifiConfiguration() != null) {
                            ssid = reservation.getWifiConfiguration().SSID;
                            pass = reservation.getWifiConfiguration().preSharedKey;
                        }
                    } catch (Exception ignored) {}
                    // Quotes are stripped from the SSID, so "\"Room\"" becomes Room, and null
                    // values become empty strings.
                    events.onHotspotReady(
                            ssid == null ? "" : ssid.replace("\"", ""),
                            pass == null ? "" : pass);
                }

                // Clearing the reservation makes hotspotLive return false.
                @Override public void onStopped() {
                    synchronized (NearbyRoom.class) {
                        hotspotReservation = null;
                    }
                    events.onHotspotStopped();
                }

                // Leaves hotspotWanted and the reservation untouched.
                @Override public void onFailed(int reason) {
                    events.onHotspotFailed("The hotspot could not start (reason " + reason + ").");
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            // startLocalOnlyHotspot throws SecurityException when the needed permission is not
            // granted.
            events.onHotspotFailed("Nearby play needs the Wi-Fi permission for a hotspot.");
        } catch (Exception e) {
            events.onHotspotFailed("The hotspot could not start.");
        }
    }

    public static synchronized void stopHotspot() {
        hotspotWanted = false;
        // The instanceof test also rejects null, so this is a no-op when no hotspot is held.
        if (hotspotReservation instanceof WifiManager.LocalOnlyHotspotReservation) {
            try {
                ((WifiManager.LocalOnlyHotspotReservation) hotspotReservation).close();
            } catch (Exception ignored) {}
        }
        hotspotReservation = null;
    }

    /**
     * True from a stored onStarted until stopHotspot or onStopped clears the reservation.
     */
    public static synchronized boolean hotspotLive() {
        return hotspotReservation != null;
    }
}

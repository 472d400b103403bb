/*
 * Covers both sides of a phone-to-phone Wi-Fi link. start asks WifiManager for a local-only
 * hotspot and reports the SSID, passphrase and host IP to HostCb on the main looper. The kept
 * reservation is what active and stop rely on. join requests a Wi-Fi network matching an SSID and
 * WPA2 passphrase and, once it is available, binds the whole process to it; unbind unregisters
 * that request and clears the binding. Failures reach the callbacks as message strings rather than
 * exceptions, and on system versions without each API the caller is told to connect by hand.
 */
package tech.zalneno.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class Hotspot {

    private WifiManager.LocalOnlyHotspotReservation reservation;

    private ConnectivityManager.NetworkCallback joinCb;

    public Hotspot() {
        super();
    }

    public boolean active() {
        return reservation != null;
    }

    public void start(Context c, HostCb cb) {
        // startLocalOnlyHotspot needs API 26, so older systems get a message instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cb.onFailed("النظام قديم؛ شغّل نقطة اتصال من إعدادات الموبايل.");
            return;
        }

        WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            cb.onFailed("الواي فاي مش متاح.");
            return;
        }

        try {
            wm.startLocalOnlyHotspot(
                    new WifiManager.LocalOnlyHotspotCallback() {
                        @Override
                        public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                            // onStopped also clears this field when the system ends the hotspot,
                            // so active tracks both paths.
                            reservation = r;
                            String ssid = null;
                            String pass = null;
                            try {
                                // The older WifiConfiguration path is tried first and wrapped,
                                // since its fields may be absent or throw on newer systems.
                                if (r.getWifiConfiguration() != null) {
                                    ssid = Hotspot.unquote(r.getWifiConfiguration().SSID);
                                    pass = Hotspot.unquote(r.getWifiConfiguration().preSharedKey);
                                }
                            } catch (Exception e) {
                            }

                            // newer systems report the network only through SoftApConfiguration
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (ssid == null || ssid.isEmpty())) {
                                try {
                                    SoftApConfiguration soft = r.getSoftApConfiguration();
                                    if (soft != null) {
                                        ssid = soft.getSsid();
                                        pass = soft.getPassphrase();
                                    }
                                } catch (Throwable t) {
                                }
                            }

                            String ip = Net.primaryIp();
                            // When primaryIp yields loopback, a fixed address from the code is
                            // reported instead.
                            if ("127.0.0.1".equals(ip)) {
                                ip = "192.168.49.1";
                            }

                            // Without an SSID the joining side cannot connect, so this is reported
                            // as a failure.
                            if (ssid == null || ssid.isEmpty()) {
                                cb.onFailed("المشغّل ما رجّعش اسم الشبكة. جرّب نقطة الاتصال اليدوية.");
                                return;
                            }

                            // A missing passphrase is passed as an empty string, so onStarted
                            // never receives a null pass.
                            cb.onStarted(ssid, pass == null ? "" : pass, ip);
                        }

                        @Override
                        public void onStopped() {
                            reservation = null;
                        }

                        @Override
                        public void onFailed(int reason) {
                            cb.onFailed("فشل تشغيل الشبكة المحلية (" + reason + ").");
                        }
                    },
                    new Handler(Looper.getMainLooper()));
        } catch (SecurityException se) {
            cb.onFailed("محتاج إذن الموقع أو الأجهزة القريبة عشان تشغّل شبكة من غير راوتر.");
        } catch (Exception e) {
            cb.onFailed(e.getMessage() == null ? "فشل تشغيل الشبكة." : e.getMessage());
        }
    }

    public void stop() {
        try {
            // close is called only on API 26 and above, but the field is cleared regardless so
            // active turns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && reservation != null) {
                reservation.close();
            }
        } catch (Exception e) {
        }
        reservation = null;
    }

    public void join(Context c, String ssid, String pass, JoinCb cb) {
        // WifiNetworkSpecifier needs API 29; below that the SSID and passphrase are shown so the
        // user can connect by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cb.onFailed("وصّل الموبايل يدويًا بشبكة «" + ssid + "». كلمة السر: " + pass);
            return;
        }

        try {
            WifiNetworkSpecifier spec = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(pass)
                    .build();

            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(spec)
                    .build();

            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback is kept in a field so that unbind can unregister it later.
            joinCb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        // Binding the process makes sockets opened from now on use the joined
                        // network; a failed bind still reports onJoined.
                        cm.bindProcessToNetwork(network);
                    } catch (Exception e) {
                    }
                    cb.onJoined();
                }

                @Override
                public void onUnavailable() {
                    cb.onFailed("ما قدرش يتوصل بالشبكة. وصّل يدويًا: " + ssid);
                }
            };
            cm.requestNetwork(req, joinCb);
        } catch (Exception e) {
            cb.onFailed("وصّل يدويًا بشبكة «" + ssid + "». كلمة السر: " + pass);
        }
    }

    /**
     * The binding is cleared even when no join callback is stored, and joinCb is reset even if a
     * call throws.
     */
    public void unbind(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (joinCb != null) {
                cm.unregisterNetworkCallback(joinCb);
            }
            cm.bindProcessToNetwork(null);
        } catch (Exception e) {
        }
        joinCb = null;
    }

    private static String unquote(String s) {
        if (s == null) {
            return null;
        }
        // Quoted SSIDs such as "\"Net\"" become Net; a lone quote character is left as is because
        // of the length check.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public interface HostCb {
        void onStarted(String ssid, String pass, String ip);

        void onFailed(String reason);
    }

    public interface JoinCb {
        void onJoined();

        void onFailed(String reason);
    }
}

/*
 * Drives Wi-Fi P2P through WifiP2pManager one session at a time: start() tears down any earlier
 * session, opens a channel on the main looper, registers a receiver for P2P broadcasts, then calls
 * advertise() and discover(). Peers learned from DNS-SD service replies, TXT records and plain
 * peer lists are merged by device address in the peers map, and each update is posted to the
 * Listener on the main thread. connect() only requests a group; the later connection-changed
 * broadcast leads through requestInfo() to onConnected. stop() tears everything down, and
 * callbacks already queued then find a null listener and do nothing.
 */
package tech.zalneno.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.notify.NotificationHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Wi-Fi Direct transport: advertises this device and discovers nearby peers as
 * DNS-SD services over Wi-Fi P2P, and connects to a chosen peer directly,
 * without a shared router.
 *
 * Advertising is best-effort: if a device can't advertise this way, the
 * failure is ignored and browsing still runs.
 */
final class WifiDirect {

    /**
     * Discovery accepts any registration type that contains "zalneno-share" in lower case, so this
     * constant and that filter must change together.
     */
    static final String SERVICE = "_zalneno-share._tcp";

    /** Group-owner address used when the connection info doesn't report one. */
    static final String GO_IP = "192.168.49.1";

    /**
     * onPeer and onFailed arrive through posted DualArgRunnables and onConnected through a posted
     * lambda, while onDisconnected is called directly from the broadcast receiver.
     */
    public interface Listener {
        /** A nearby device was found or updated. */
        void onPeer(Peer p);

        /** A Wi-Fi Direct group actually formed -- ip is the group owner's
         *  address; isGo says whether THIS device is the group owner. */
        void onConnected(String ip, boolean isGo);

        /**
         * Called whenever a connection-changed broadcast carries no NetworkInfo or one that is not
         * connected; nothing checks for an earlier onConnected.
         */
        void onDisconnected();

        /** A user-facing error message. */
        void onFailed(String why);
    }

    /**
     * Mutable record shared by several sources, so each field holds whatever the last writer set.
     * port and proto start at Net.PORT and 2 and change only when a TXT record carries parseable
     * values; id and ver come only from TXT.
     */
    public static final class Peer {
        String id, name;
        String address;
        String ver;
        int port = Net.PORT, proto = 2;

        /** The peer's name (or its address when it has none), tagged as a direct link. */
        public String label() {
            // A non-null but empty name also falls back to the address.
            String n = (name != null && !name.isEmpty()) ? name : address;
            return n + "  \u00b7  \u0645\u0628\u0627\u0634\u0631";
        }
    }

    /**
     * Application context, so the receiver registration does not hold on to an Activity; null
     * after stop().
     */
    private Context app;
    private WifiP2pManager mgr;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver recv;
    private Listener listener;
    private Prefs prefs;
    /**
     * Set only once the channel opens; the receiver checks it so broadcasts delivered after stop()
     * do nothing.
     */
    private boolean running;
    /**
     * True from connect() until the request fails, a group forms, or stop() runs.
     */
    private boolean connecting;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keyed by P2P device address. stop() does not clear it, so a later start() keeps updating the
     * same Peer objects.
     */
    private final Map<String, Peer> peers = new HashMap<>();

    /**
     * Calls stop() first, so a repeated start() leaves one receiver and one channel. listener is
     * set before the checks so that an unavailable manager or channel still reaches onFailed; in
     * those cases running stays false and nothing is registered.
     */
    public void start(Context c, Prefs prefs, Listener l) {
        stop();
        app = c.getApplicationContext();
        this.prefs = prefs;
        listener = l;

        mgr = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mgr == null) {
            fail("الجهاز ده ما بيدعمش الاتصال المباشر.");
            return;
        }
        channel = mgr.initialize(app, Looper.getMainLooper(),
                () -> fail("قناة الواي فاي اتقفلت."));
        if (channel == null) {
            fail("ما قدرش يفتح قناة Wi-Fi Direct.");
            return;
        }
        running = true;

        IntentFilter f = new IntentFilter();
        f.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        f.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        f.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        recv = new BroadcastReceiver() {
            @Override public void onReceive(Context cx, Intent in) {
                if (!running) return;
                String a = in.getAction();
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(a)) {
                    int state = in.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    // Only the disabled state is reported; becoming enabled again does not restart
                    // discovery.
                    if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        fail("شغّل الواي فاي علشان الاتصال المباشر.");
                    }
                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(a)) {
                    // The broadcast does not carry the list itself; it is fetched through
                    // requestPeers().
                    requestPeers();
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(a)) {
                    NetworkInfo ni = in.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    // A missing NetworkInfo counts as a disconnect.
                    if (ni != null && ni.isConnected()) {
                        requestInfo();
                    } else if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            }
        };
        // API 33 added an exported or not-exported flag for runtime receivers; there registration
        // goes through NotificationHelper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiverNotExported(app, recv, f);
        } else {
            app.registerReceiver(recv, f);
        }

        // advertise() returns at once if prefs is null, but browsing still starts.
        advertise();
        discover();
    }

    /** Publishes this device as a DNS-SD service; id, name, version, protocol
     *  and port travel in the TXT record. */
    private void advertise() {
        if (mgr == null || channel == null || prefs == null) return;
        Map<String, String> txt = new HashMap<>();
        txt.put("id", prefs.deviceId());
        txt.put("name", prefs.deviceName());
        txt.put("ver", BuildConfig.VERSION_NAME);
        txt.put("proto", "2");
        // The port comes from prefs, so peers read it from TXT rather than assuming Net.PORT.
        txt.put("port", Integer.toString(prefs.port()));
        String shortName = prefs.deviceName();
        // Instance name: up to 15 safe characters of the device name plus a short id prefix.
        if (shortName.length() > 15) shortName = shortName.substring(0, 15);
        // Truncation happens before filtering, so the result can be shorter than 15: "Living Room
        // Tablet" becomes "Living Room Tab", then "LivingRoomTab"; with id "a1b2c3d4e5" the
        // instance is "LivingRoomTab-a1b2c3d4". A name with no allowed characters leaves just "-"
        // and the id prefix, and an id shorter than 8 is used whole.
        String instance = shortName.replaceAll("[^A-Za-z0-9\\-_]", "")
                + "-" + prefs.deviceId().substring(0, Math.min(8, prefs.deviceId().length()));
        WifiP2pDnsSdServiceInfo info = WifiP2pDnsSdServiceInfo.newInstance(instance, SERVICE, txt);
        try {
            // Clear any earlier registration, then add ours either way.
            // The add is issued from inside the callback, so it can't race the clear and be wiped
            // by it.
            mgr.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    mgr.addLocalService(channel, info, newNoopListener());
                }
                @Override public void onFailure(int why) {
                    mgr.addLocalService(channel, info, newNoopListener());
                }
            });
        } catch (SecurityException se) {
            // Only a missing permission is reported; any other exception, including one from
            // building the record, is swallowed below.
            fail("محتاج إذن الأجهزة القريبة أو الموقع.");
        } catch (Exception ignored) {
            // device can't advertise this way -- nothing lost, we can still browse
        }
    }

    /** Browse nearby devices as DNS-SD services. Never connects by itself. */
    public void discover() {
        if (mgr == null || channel == null) return;
        try {
            // Two listeners: service replies, which are filtered by registration type, and TXT
            // records, which carry the peer's details.
            mgr.setDnsSdResponseListeners(channel,
                    (instance, regType, device) -> {
                        // Case-insensitive substring match, so a type such as
                        // "_Zalneno-Share._tcp" also passes.
                        if (regType == null || !regType.toLowerCase(Locale.US).contains("zalneno-share")) return;
                        Peer p = peers.get(device.deviceAddress);
                        if (p == null) p = new Peer();
                        p.address = device.deviceAddress;
                        // Keeps an existing name, so a name already taken from TXT or from the
                        // peer list is not replaced by the instance name.
                        if (p.name == null || p.name.isEmpty()) {
                            p.name = (device.deviceName != null && !device.deviceName.isEmpty())
                                    ? device.deviceName : instance;
                        }
                        peers.put(p.address, p);
                        emit(p);
                    },
                    (fullDomain, txt, device) -> {
                        Peer p = peers.get(device.deviceAddress);
                        if (p == null) p = new Peer();
                        p.address = device.deviceAddress;
                        // No registration-type check in this listener. The device name is written
                        // first and the TXT name after it, so TXT wins; a later peers-changed
                        // event can set the device name back through requestPeers().
                        if (device.deviceName != null && !device.deviceName.isEmpty()) p.name = device.deviceName;
                        if (txt != null) {
                            if (txt.get("name") != null) p.name = txt.get("name");
                            if (txt.get("id") != null) p.id = txt.get("id");
                            if (txt.get("ver") != null) p.ver = txt.get("ver");
                            // An unparseable port or proto keeps the previous value, which starts
                            // as Net.PORT or 2.
                            try { if (txt.get("port") != null) p.port = Integer.parseInt(txt.get("port")); } catch (Exception ignored) { }
                            try { if (txt.get("proto") != null) p.proto = Integer.parseInt(txt.get("proto")); } catch (Exception ignored) { }
                        }
                        peers.put(p.address, p);
                        emit(p);
                    });

            WifiP2pDnsSdServiceRequest req = WifiP2pDnsSdServiceRequest.newInstance();
            // Clearing first lets discover() be called again to restart browsing without stacking
            // requests. Service discovery starts only once the new request is registered; both
            // failure paths still fall back to plain peer discovery, which finds devices but gets
            // no TXT data.
            mgr.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    mgr.addServiceRequest(channel, req, new WifiP2pManager.ActionListener() {
                        @Override public void onSuccess() {
                            mgr.discoverServices(channel, newNoopListener());
                            mgr.discoverPeers(channel, newNoopListener());
                        }
                        @Override public void onFailure(int why) {
                            // still keep basic peer discovery alive even if the DNS-SD request fails
                            mgr.discoverPeers(channel, newNoopListener());
                        }
                    });
                }
                @Override public void onFailure(int why) { mgr.discoverPeers(channel, newNoopListener()); }
            });
        } catch (SecurityException se) {
            fail("محتاج إذن الأجهزة القريبة أو الموقع علشان الاتصال المباشر.");
        } catch (Exception e) {
            fail("فشل البحث المباشر.");
        }
    }

    /** Start a Wi-Fi Direct connection to a discovered peer; discovery itself
     *  never creates one. */
    public void connect(String deviceAddress) {
        if (mgr == null || channel == null) { fail("الاتصال المباشر مش جاهز."); return; }
        if (deviceAddress == null || deviceAddress.isEmpty()) { fail("مفيش جهاز يتوصل به."); return; }
        connecting = true;
        WifiP2pConfig cfg = new WifiP2pConfig();
        cfg.deviceAddress = deviceAddress;
        // Push-button WPS configuration, so no PIN is exchanged.
        cfg.wps.setup = WpsInfo.PBC;
        try {
            mgr.connect(channel, cfg, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { /* connection result arrives via broadcast */ }
                @Override public void onFailure(int why) {
                    connecting = false;
                    // why is the WifiP2pManager reason code, shown inside the message.
                    fail("فشل الاتصال المباشر (" + why + "). جرّب «من غير راوتر».");
                }
            });
        } catch (SecurityException se) {
            connecting = false;
            fail("محتاج إذن الأجهزة القريبة أو الموقع.");
        }
    }

    /**
     * Removes the current group; the resulting connection-changed broadcast is what reaches
     * onDisconnected, if the receiver is still registered.
     */
    public void disconnect() {
        if (mgr == null || channel == null) return;
        try { mgr.removeGroup(channel, newNoopListener()); } catch (Exception ignored) { }
    }

    /**
     * Each teardown call is wrapped on its own, so one failure does not skip the rest;
     * unregisterReceiver throws if the receiver was never registered. Services, requests,
     * discovery and any pending connect are cancelled before channel.close(), which exists only
     * from API 27. prefs and peers are kept.
     */
    public void stop() {
        running = false;
        connecting = false;
        try {
            if (app != null && recv != null) app.unregisterReceiver(recv);
        } catch (Exception ignored) { }
        recv = null;
        if (mgr != null && channel != null) {
            try { mgr.clearLocalServices(channel, newNoopListener()); } catch (Exception ignored) { }
            try { mgr.clearServiceRequests(channel, newNoopListener()); } catch (Exception ignored) { }
            try { mgr.stopPeerDiscovery(channel, newNoopListener()); } catch (Exception ignored) { }
            try { mgr.cancelConnect(channel, newNoopListener()); } catch (Exception ignored) { }
            if (Build.VERSION.SDK_INT >= 27) try { channel.close(); } catch (Exception ignored) { }
        }
        // listener is cleared last; posted callbacks that run afterwards read it as null and drop
        // out.
        mgr = null; channel = null; app = null; listener = null;
    }

    // -- internals ----------------------------------------------------------

    private void requestPeers() {
        if (mgr == null || channel == null) return;
        try {
            // Every device in the list is updated, including ones that never answered DNS-SD, so
            // devices without this service can also reach onPeer. Devices missing from a newer
            // list stay in peers.
            mgr.requestPeers(channel, peerList -> {
                if (peerList == null) return;
                for (WifiP2pDevice dev : peerList.getDeviceList()) {
                    if (dev.deviceAddress == null) continue;
                    Peer p = peers.get(dev.deviceAddress);
                    if (p == null) p = new Peer();
                    p.address = dev.deviceAddress;
                    if (dev.deviceName != null && !dev.deviceName.isEmpty()) p.name = dev.deviceName;
                    peers.put(p.address, p);
                    emit(p);
                }
            });
        } catch (SecurityException ignored) { }
    }

    private void requestInfo() {
        if (mgr == null || channel == null) return;
        mgr.requestConnectionInfo(channel, info -> {
            // A connection without a formed group is ignored.
            if (info == null || !info.groupFormed) return;
            String ip = GO_IP;
            if (info.groupOwnerAddress != null) {
                String g = info.groupOwnerAddress.getHostAddress();
                if (g != null && !g.isEmpty()) ip = g;
            }
            // ip is reassigned above, so the lambda needs this final copy.
            String host = ip;
            boolean isGo = info.isGroupOwner;
            connecting = false;
            if (listener != null) ui.post(() -> {
                // stop() may have cleared the listener before this runs
                Listener l = listener;
                if (l != null) l.onConnected(host, isGo);
            });
        });
    }

    private void emit(Peer p) {
        // Selector 6 routes to notifyPeer on the main thread. The same mutable Peer is posted, so
        // its fields may have changed by the time the listener reads them.
        if (listener != null && p != null) ui.post(new DualArgRunnable(this, p, 6));
    }

    private void fail(String why) {
        // Selector 5 routes to notifyFailed; with no listener the message is dropped.
        if (listener != null) ui.post(new DualArgRunnable(this, why, 5));
    }

    public static void notifyFailed(WifiDirect direct, String why) {
        // The listener is read when the runnable runs rather than when it was posted, so messages
        // queued before stop() are dropped.
        Listener l = direct.listener;
        if (l != null) l.onFailed(why);
    }

    public static void notifyPeer(WifiDirect direct, Peer p) {
        Listener l = direct.listener;
        if (l != null) l.onPeer(p);
    }

    /**
     * A fresh listener for each call; the outcomes of these calls are either seen through
     * broadcasts or ignored.
     */
    private static WifiP2pManager.ActionListener newNoopListener() {
        return new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() { }
            @Override public void onFailure(int reason) { }
        };
    }
}

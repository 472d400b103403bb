/*
 * Drives MainActivity under Robolectric against its own receiver on loopback, with each test on
 * its own port. Each test launches the activity with that port and pumps the main looper until the
 * posted work settles. The tests cover LAN discovery and the radar, the QR and its code rotation,
 * hotspot and Wi-Fi Direct sessions, USB host lookup and transport ranking, settings, and history.
 * tearDown stops the activity and the services and empties Usb.hosts so no state leaks between
 * tests.
 */
package tech.zalneno.share;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tech.zalneno.share.SendTest.until;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.p2p.*;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.*;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of the main screen: discovery, our QR, direct links, USB, settings and history. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ctl;

    @After public void tearDown() {
        // Runs the full pause, stop and destroy path so the activity unhooks itself from the
        // services before they are stopped.
        if (ctl != null) ctl.pause().stop().destroy();
        StartApp.stopAll();
        Usb.hosts.clear();
    }

    MainActivity launch(int port) throws Exception {
        // The port is committed before launch so the activity and its receiver read it.
        app.getSharedPreferences("zalneno_share", 0).edit().putInt("port", port).commit();
        // setup drives create, start and resume; the pump then lets the posted startup work run.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.pump(200);
        return ctl.get();
    }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Pumps after the click so the handler's posts run before the next assertion.
     */
    static void click(Activity a, int id) throws Exception { a.findViewById(id).performClick(); StartApp.pump(100); }

    /** The receive pane shows the QR of this link (compared, not decoded: ZXing misreads a few codes). */
    static void assertShowsQr(MainActivity a, String link) {
        Bitmap shown = ((BitmapDrawable) a.qrImage.getDrawable()).getBitmap();
        assertTrue(link, shown.sameAs(Qr.encode(link, shown.getWidth())));
    }

    @Test public void browseListsAnotherDeviceButNotUsAndStopsWhenIdle() throws Exception {
        // A loopback socket on 47801 plays another device. It answers each probe twice, once with
        // our own id and once as peer-7, so only peer-7 may be listed.
        try (DatagramSocket other = new DatagramSocket(47801, InetAddress.getByName("127.0.0.1"))) {
            String self = new Prefs(app).deviceId();
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[64], 64);
                        other.receive(p);
                        // Ignores any datagram that is not the probe text.
                        if (!"ZALNENO_SHARE?".equals(new String(p.getData(), 0, p.getLength()))) continue;
                        for (String id : new String[]{self, "peer-7"}) {
                            byte[] r = new JSONObject().put("app", "zalneno-share").put("id", id)
                                    .put("name", "Other Phone").put("port", 48302).toString().getBytes();
                            other.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        }
                    }
                } catch (Exception closed) { }
            });
            t.setDaemon(true);
            t.start();
            MainActivity a = launch(48300);
            // Scanning starts in the startup step after layout.
            assertTrue((boolean) ReflectionHelpers.getField(a.radar, "scanning"));
            // as on a phone: the window is shown and focused, so the sweep turns
            ReflectionHelpers.setField(ReflectionHelpers.getField(a.radar, "mAttachInfo"), "mWindowVisibility", VISIBLE);
            ctl.windowFocusChanged(true);
            a.radar.setVisibility(View.INVISIBLE);
            StartApp.pump(100);
            a.radar.setVisibility(VISIBLE);
            shadowOf(a.radar).clearWasInvalidated();
            StartApp.pump(100);
            assertTrue(shadowOf(a.radar).wasInvalidated()); // shown again, the sweep turns again
            until(() -> a.deviceList.getChildCount() > 0);
            StartApp.pump(300);
            // Exactly one row, because the reply carrying our own id was dropped.
            assertEquals(1, a.deviceList.getChildCount());
            assertEquals(GONE, a.emptyHint.getVisibility());
            assertTrue(text(a.deviceList.getChildAt(0)).contains("127.0.0.1"));
            // A found row opens the pair pane with the name and port from its reply.
            a.deviceList.getChildAt(0).performClick();
            assertEquals(VISIBLE, a.pairPane.getVisibility());
            assertEquals("Other Phone", text(a.pairTitle));
            assertEquals(48302, a.pairPort);
            // 45 s without a new find: Browse ends and the radar stops
            long past = System.currentTimeMillis() - 46000;
            ReflectionHelpers.setField(a.browse, "started", past);
            ReflectionHelpers.setField(a.browse, "lastHit", past);
            // Idling lets Browse see 46 s since its start and its last hit, past its limit, so it
            // finishes and the radar stops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertFalse((boolean) ReflectionHelpers.getField(a.radar, "scanning"));
        }
        // nothing answers and there is no DHCP info: the subnet sweep does nothing
        long t0 = System.currentTimeMillis();
        // With nothing answering, Net.discover returns empty and does so in under 3 s.
        assertTrue(Net.discover(app, 300, true).isEmpty());
        assertTrue(System.currentTimeMillis() - t0 < 3000);
    }

    /**
     * Round 0 checks the QR, code and fallback, pairs with the shown code, and waits for the code
     * text to change; round 1 checks that everything now shows the new code.
     */
    @Test public void receivePaneShowsOurCodeAndFollowsItsRotation() throws Exception {
        MainActivity a = launch(48310);
        click(a, R.id.tabReceive);
        assertEquals(VISIBLE, a.qrPane.getVisibility());
        for (int round = 0; round < 2; round++) {
            String code = a.prefs.code(), ip = Net.primaryIp();
            assertShowsQr(a, Net.deepLink(ip, 48310, code, a.prefs.deviceId(), a.prefs.deviceName()));
            assertEquals(Codes.display(code), text(a.qrCode));
            assertEquals(Net.shortUrl(ip, 48310, code), text(a.qrFallback));
            if (round == 1) break;
            // a computer pairs with it: the one-use code rotates and the pane follows
            Net.pair("127.0.0.1", 48310, code, "PC", "pc-1", null, 0, null);
            until(() -> !text(a.qrCode).equals(Codes.display(code)));
        }
    }

    @Test public void hotspotSessionAndJoiningByHotspotLink() throws Exception {
        MainActivity a = launch(48320);
        click(a, R.id.tabReceive);
        click(a, R.id.qrDirect);
        // the shadow never answers startLocalOnlyHotspot: play the framework's reply
        Object proxy = ReflectionHelpers.getField(app.getSystemService(Context.WIFI_SERVICE), "mLOHSCallbackProxy");
        SoftApConfiguration ap = new SoftApConfiguration.Builder().setSsid("ZalnenoAP")
                .setPassphrase("secret123", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        ReflectionHelpers.callInstanceMethod(proxy, "onHotspotStarted", ClassParameter.from(SoftApConfiguration.class, ap));
        StartApp.pump(100);
        String code = a.prefs.code(), ip = Net.primaryIp();
        assertShowsQr(a, Net.hotspotLink("ZalnenoAP", "secret123", "127.0.0.1".equals(ip) ? "192.168.49.1" : ip,
                48320, code, a.prefs.deviceId(), a.prefs.deviceName()));
        assertEquals(VISIBLE, a.sessionBanner.getVisibility());
        assertEquals(a.getString(R.string.direct_on), text(a.sessionText));
        assertTrue(RecvService.hold);
        // The stop asks first; the positive button of that dialog ends the session.
        click(a, R.id.sessionStop);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.pump(100);
        assertEquals(GONE, a.sessionBanner.getVisibility());
        assertFalse(RecvService.hold);
        assertFalse(a.hotspot.active());
        // a scanned hotspot link: join its network, then pair with the receiver behind it
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                Net.hotspotLink("ZalnenoAP", "secret123", "127.0.0.1", 48320, code, "x", "Host"))));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Nothing is paired before the hotspot network comes up.
        assertTrue(a.prefs.pcs().isEmpty());
        // Reporting the network as available completes the join, which then starts pairing.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        until(() -> a.prefs.pcs().size() == 1);
        // The receiver behind the link is our own, so the stored device id is our own id.
        assertEquals(a.prefs.deviceId(), a.prefs.pcs().get(0).id);
    }

    @Test public void wifiDirectPeersConnectAndDisconnect() throws Exception {
        // Wi-Fi Direct starts only with this permission granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        MainActivity a = launch(48340);
        WifiP2pManager.Channel ch = ReflectionHelpers.getField(a.wifiDirect, "channel");
        ShadowWifiP2pManager sp = shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE));
        WifiDirect.Peer p = new WifiDirect.Peer();
        p.address = "02:00:00:00:00:07";
        p.name = "Tab";
        a.direct.onPeer(p);
        View row = a.deviceList.getChildAt(0);
        assertEquals(p.label(), text(row));
        int toasts = ShadowToast.shownToastCount();
        row.performClick();
        StartApp.pump(100);
        // A successful connect shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The next P2P action fails with BUSY, which must surface as a toast with the reason code
        // in parentheses.
        sp.setNextActionFailure(WifiP2pManager.BUSY);
        row.performClick();
        StartApp.pump(100);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(" + WifiP2pManager.BUSY + ")"));
        // group owner: receiver held with the banner; the group going away clears it
        group(sp, ch, true, true);
        assertEquals(VISIBLE, a.sessionBanner.getVisibility());
        assertEquals(a.getString(R.string.connected_direct), text(a.sessionText));
        assertTrue(RecvService.hold);
        group(sp, ch, false, true);
        assertEquals(GONE, a.sessionBanner.getVisibility());
        assertFalse(RecvService.hold);
        // client: pair with the owner
        group(sp, ch, true, false);
        assertEquals(VISIBLE, a.pairPane.getVisibility());
        // The client pairs with the group owner's address on the default port.
        assertEquals("127.0.0.1", a.pairHost);
        assertEquals(Net.PORT, a.pairPort);
    }

    /**
     * Sets the group info on the channel, broadcasts a connection change in the CONNECTED or
     * DISCONNECTED state, then pumps.
     */
    void group(ShadowWifiP2pManager sp, WifiP2pManager.Channel ch, boolean up, boolean owner) throws Exception {
        WifiP2pInfo i = new WifiP2pInfo();
        i.groupFormed = up;
        i.isGroupOwner = owner;
        i.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        sp.setConnectionInfo(ch, i);
        NetworkInfo.State s = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, 13, 0, true, s)));
        StartApp.pump(100);
    }

    @Test public void usbCableFindsThenRanksUsbFirst() throws Exception {
        app.getSharedPreferences("zalneno_share", 0).edit().putInt("port", 48345).commit();
        RecvService.ensure(app);
        StartApp.services();
        // A device pointing at our own receiver is paired before launch, so the first ping finds
        // it online.
        new Prefs(app).pairIn("pc-u", "Desk", "windows", "127.0.0.1", 48345, "tokU", 2, "tokU");
        Usb.hosts.put("old", "10.9.9.9");
        assertFalse(Usb.cablePlugged(app));
        // The sticky USB state makes cablePlugged true, so the ping loop consults Usb.find;
        // afterwards the stale "old" entry is gone.
        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        assertTrue(Usb.cablePlugged(app));
        MainActivity a = launch(48345);
        until(() -> text(a.deviceList.getChildAt(0)).contains("متصل"));
        assertTrue(Usb.hosts.isEmpty()); // the sweep ran, found no tether interface
        Prefs.Pc pc = a.prefs.pcs().get(0);
        // Recording the device as reachable over USB makes gather rank usb ahead of direct, and
        // pick prefers the first of the two.
        Usb.hosts.put(pc.id, pc.host);
        List<TransportSelector.Candidate> c = TransportSelector.gather(a, pc, "127.0.0.1", 48349);
        assertEquals("usb", c.get(0).kind);
        assertEquals("direct", c.get(1).kind);
        assertSame(c.get(0), TransportSelector.pick(a, c.subList(0, 2)));
    }

    @Test public void settingsNameThemeLanguageReceivingVersion() throws Exception {
        MainActivity a = launch(48325);
        click(a, R.id.tabSettings);
        assertEquals(a.prefs.deviceName(), text(a.setName));
        a.setName.setText("Box Five");
        // Closing settings saves the trimmed, non-empty name, which the receiver's hello and the
        // discovery payload then report.
        click(a, R.id.settingsClose);
        assertEquals("Box Five", Net.hello("127.0.0.1", 48325).getString("name"));
        assertEquals("Box Five", new JSONObject(new String(Net.helloPayload(a.prefs))).getString("name"));
        assertEquals("v" + BuildConfig.VERSION_NAME, text(a.ver));
        // Each click on the chip toggles receiving, and the chip text follows.
        click(a, R.id.statusChip);
        assertFalse(RecvService.running);
        assertEquals("الاستقبال مقفول", text(a.statusChip));
        click(a, R.id.statusChip);
        assertTrue(RecvService.running);
        assertTrue(text(a.statusChip).startsWith(a.getString(R.string.ready)));
        click(a, R.id.themeDark);
        // themeDark forces night mode, so bg takes the dark value. recreate makes a new activity,
        // which is why later calls go through ctl.get().
        assertEquals(0xFF121120, ctl.get().getColor(R.color.bg));
        // themeSystem copies the system night bits, which here give the light value.
        click(ctl.get(), R.id.themeSystem);
        assertEquals(0xFFF7F6FC, ctl.get().getColor(R.color.bg));
        click(ctl.get(), R.id.langEn);
        assertEquals("Receive", text(ctl.get().findViewById(R.id.tabReceive)));
        click(ctl.get(), R.id.langAr);
        assertEquals("استقبال", text(ctl.get().findViewById(R.id.tabReceive)));
    }

    @Test public void historyShowsSentAndReceivedNewestFirst() throws Exception {
        // The paired laptop points at our own receiver, so one send yields an outgoing and an
        // incoming history entry.
        new Prefs(app).pairIn("pc-h", "Laptop", "windows", "127.0.0.1", 48335, "tokH", 2, "tokH");
        MainActivity a = launch(48335);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, "notes.txt");
        cv.put(MediaStore.Downloads.SIZE, 3000);
        Uri u = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        try (OutputStream os = app.getContentResolver().openOutputStream(u)) { os.write(new byte[3000]); }
        // send to the paired laptop, which is our own receiver here: one file out, one in
        a.deviceList.getChildAt(0).performClick();
        // Answers the file picker with the inserted download, as if the user had chosen it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
        until(() -> a.prefs.recent().length() == 2);
        click(a, R.id.tabHistory);
        assertEquals(VISIBLE, a.findViewById(R.id.historyScroll).getVisibility());
        assertEquals(2, a.historyList.getChildCount());
        // 3000 bytes show as 2.9 KB (3000 / 1024 ≈ 2.93), and the outgoing entry is listed first.
        assertEquals("⬆ notes.txt\n2.9 KB · Laptop", text(a.historyList.getChildAt(0)));
        assertEquals("⬇ notes.txt\n2.9 KB · Laptop", text(a.historyList.getChildAt(1)));
    }
}

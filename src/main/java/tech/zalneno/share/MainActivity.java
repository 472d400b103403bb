/*
 * Runs the main screen of a file-sharing app. It lists paired devices, devices found on the
 * network and Wi-Fi Direct peers, shows transfer history and this device's pairing code as a QR,
 * and hosts the settings and upload-progress panes. Views are bound once in onCreate; after that
 * refreshNow rebuilds the device and history lists from Prefs and from the maps that Browse and
 * WifiDirect callbacks fill. Pairing and pings run on the worker pool, and their results come back
 * through the ui Handler as selector runnables that land on the static methods below. onResume
 * hooks this activity into RecvService and UploadService and starts pinging; onPause unhooks only
 * its own hooks and stops the ping loop.
 */
package tech.zalneno.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: nearby and paired devices, history, our code as QR, settings and the running
 * transfer. The statics are the entry points of the selector classes (ActivityRunnable,
 * ContextRunnable, DialogAction, DualArgRunnable, ServiceCallbacks).
 */
public final class MainActivity extends Activity {
    /**
     * Request code for files picked from a paired row. onActivityResult hands them to
     * UploadService for the device id in pickFor.
     */
    static final int PICK_FILES = 71;
    /**
     * Request code for the Send button. The picked files go on to ShareActivity as a SEND_MULTIPLE
     * intent instead of straight to a device.
     */
    static final int PICK_SEND = 72;
    /** DualArgRunnable selector that lands on showToast. */
    static final int TOAST = 9;
    /**
     * Delay between ping rounds, which pingAllPcs reposts only while resumed.
     */
    static final long PING_MS = 20000L;
    /**
     * Static and volatile, so Codes.selfCheck runs once per process and not once per activity
     * instance. For example, a theme change recreates the activity but does not check again.
     */
    private static volatile boolean selfChecked;

    /** One device row: a paired Pc, a found device or a Wi-Fi Direct peer. */
    static final class Row {
        /**
         * refreshNow sets exactly one of pc, found and peer on each row; label and the click
         * handler test them in that order.
         */
        Prefs.Pc pc;
        Net.Found found;
        WifiDirect.Peer peer;
        /**
         * Only pc rows use this. It is copied from the online set at each rebuild and patched by
         * onPingResult.
         */
        boolean online;
    }

    /**
     * Created in onCreate before applyConfig, because language and theme are read from it.
     */
    Prefs prefs;
    /**
     * Every view change goes through this main-looper handler. Worker tasks post here instead of
     * touching views.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs pairing and pings off the main thread. pairFlow and pingAllPcs both catch a failure of
     * execute itself.
     */
    final ExecutorService worker = Io.pool("main", 1, 2, 16);
    final Browse browse = new Browse();
    final WifiDirect wifiDirect = new WifiDirect();
    final Hotspot hotspot = new Hotspot();
    /** Devices found by discovery and Wi-Fi Direct peers, keyed by id and address. */
    final Map<String, Net.Found> found = new LinkedHashMap<>();
    /**
     * Keyed by device address. A peer reported again replaces its entry but keeps its place in the
     * LinkedHashMap order.
     */
    final Map<String, WifiDirect.Peer> peers = new LinkedHashMap<>();
    /** Ids of paired devices that answered the last ping. */
    final Set<String> online = new HashSet<>();
    /** Paired rows come first, in prefs.pcs() order, so a ping index is also a row index. */
    final List<Row> rows = new ArrayList<>();
    /**
     * Snapshot of prefs.pcs() taken by pingAllPcs. onPingResult maps a result index back to a
     * device id through it.
     */
    volatile List<Prefs.Pc> pinged;
    /**
     * Posted in onResume and reposted every PING_MS by pingAllPcs while resumed. It is removed in
     * onPause, and onDestroy drops every pending post.
     */
    final Runnable pinger = new ActivityRunnable(this, 3);
    /**
     * Kept so that onPause clears a service hook only if it still points at this instance, leaving
     * a newer activity's hooks in place.
     */
    Runnable serviceTick, uploadTick, userStop;
    /**
     * True between onResume and onPause; pingAllPcs schedules the next round only while it is set.
     */
    boolean resumed;
    /** Shared files waiting for a device to be paired. */
    ArrayList<Uri> pending;
    /**
     * pickFor is the device id for a PICK_FILES result, pairHost and pairPort are the target of
     * the pair pane, qrShown is the code whose QR bitmap is drawn, and lastShown is the last
     * RecvService message already toasted.
     */
    String pickFor, pairHost, qrShown, lastShown;
    int pairPort;

    LinearLayout deviceList, historyList, sessionBanner, pairPane, qrPane, settingsPane, xferPane, xferDoneActions;
    View devScroll, historyScroll;
    TextView statusChip, emptyHint, sessionText, pairTitle, pairOurCode, qrCode, qrFallback, setFolder, ver;
    TextView xferName, xferPct, xferSpeed, xferEta;
    EditText pairInput, setName;
    ImageView qrImage;
    RadarView radar;
    ProgressBar xferRing;
    Button xferCancel;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        applyConfig();
        setContentView(R.layout.activity_main);
        bind();
        // Posted to the decor view so that it runs once the view hierarchy is attached and laid
        // out.
        getWindow().getDecorView().post(new ActivityRunnable(this, 5));
        // A second startup step is queued only when no device is paired yet.
        if (prefs.pcs().isEmpty()) ui.post(new ActivityRunnable(this, 6));
    }

    /** Language and theme go into the resources' configuration before any view is inflated. */
    private void applyConfig() {
        Resources r = getResources();
        Configuration c = new Configuration(r.getConfiguration());
        c.setLocale(new Locale(prefs.lang()));
        String theme = prefs.theme();
        // "dark" and "light" force night mode on or off. Any other value, such as "system", copies
        // the night bits of the system configuration.
        int night = "dark".equals(theme) ? Configuration.UI_MODE_NIGHT_YES
                : "light".equals(theme) ? Configuration.UI_MODE_NIGHT_NO
                : Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Clears only the night bits of uiMode and ORs in the chosen ones, leaving the type bits
        // alone. For example, "dark" gives UI_MODE_NIGHT_YES whatever the system says.
        c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        // Changes this activity's Resources in place. Each theme or language button calls
        // recreate, so onCreate applies the new values again before inflating.
        r.updateConfiguration(c, r.getDisplayMetrics());
    }

    /**
     * Looks up every view once and wires the click handlers. The listeners read prefs at click
     * time, not at bind time.
     */
    private void bind() {
        deviceList = findViewById(R.id.deviceList); historyList = findViewById(R.id.historyList);
        devScroll = findViewById(R.id.devScroll); historyScroll = findViewById(R.id.historyScroll);
        emptyHint = findViewById(R.id.emptyHint); radar = findViewById(R.id.radar);
        statusChip = findViewById(R.id.statusChip);
        sessionBanner = findViewById(R.id.sessionBanner); sessionText = findViewById(R.id.sessionText);
        pairPane = findViewById(R.id.pairPane); pairTitle = findViewById(R.id.pairTitle);
        pairInput = findViewById(R.id.pairInput); pairOurCode = findViewById(R.id.pairOurCode);
        qrPane = findViewById(R.id.qrPane); qrImage = findViewById(R.id.qrImage);
        qrCode = findViewById(R.id.qrCode); qrFallback = findViewById(R.id.qrFallback);
        settingsPane = findViewById(R.id.settingsPane); setName = findViewById(R.id.setName);
        setFolder = findViewById(R.id.setFolder); ver = findViewById(R.id.ver);
        xferPane = findViewById(R.id.xferPane); xferName = findViewById(R.id.xferName);
        xferPct = findViewById(R.id.xferPct); xferRing = findViewById(R.id.xferRing);
        xferSpeed = findViewById(R.id.xferSpeed); xferEta = findViewById(R.id.xferEta);
        xferCancel = findViewById(R.id.xferCancel); xferDoneActions = findViewById(R.id.xferDoneActions);
        Ui.bindCodeField(pairInput);
        Ui.asciiText(qrCode); Ui.asciiText(qrFallback); Ui.asciiText(pairOurCode);

        // Toggles receiving: it stops the service when prefs say receiving is on and starts it
        // otherwise, then rebuilds so the chip text follows.
        statusChip.setOnClickListener(v -> {
            if (prefs.recvEnabled()) RecvService.stop(this); else RecvService.ensure(this);
            refreshNow(this);
        });
        findViewById(R.id.btnTheme).setOnClickListener(v -> {
            String t = prefs.theme();
            // Cycles light to dark, dark to system, and anything else (system included) to light.
            prefs.theme("light".equals(t) ? "dark" : "dark".equals(t) ? "system" : "light");
            recreate();
        });
        // Asks before stopping the direct session. The confirmed stop is posted to ui instead of
        // running inside the dialog callback.
        findViewById(R.id.sessionStop).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("توقف الاتصال المباشر؟")
                .setPositiveButton(R.string.stop, (d, w) -> ui.post(new ActivityRunnable(this, 1)))
                .setNegativeButton(R.string.cancel, null).show());
        findViewById(R.id.tabDevices).setOnClickListener(v -> showHistory(false));
        // History is rebuilt on opening so transfers since the last refresh appear.
        findViewById(R.id.tabHistory).setOnClickListener(v -> { showHistory(true); refreshNow(this); });
        findViewById(R.id.tabReceive).setOnClickListener(v -> {
            // Clearing qrShown makes the next QR update redraw the bitmap even when the code has
            // not changed.
            qrShown = null;
            qrPane.setVisibility(View.VISIBLE);
            ui.post(new ActivityRunnable(this, 2));
        });
        findViewById(R.id.tabSettings).setOnClickListener(v -> {
            setName.setText(prefs.deviceName());
            settingsPane.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.btnSend).setOnClickListener(v -> pickFiles(null, PICK_SEND));

        findViewById(R.id.pairScan).setOnClickListener(v -> {
            // Falls back to picking a photo of the code when the live scanner cannot be started.
            if (!Qr.liveScan(this, new ServiceCallbacks(this))) Qr.pickImage(this);
        });
        findViewById(R.id.pairConfirm).setOnClickListener(v -> {
            // Does nothing until openPair has set a target host.
            if (pairHost != null) pairFlow(pairHost, pairPort, pairInput.getText().toString());
        });
        findViewById(R.id.pairClose).setOnClickListener(v -> pairPane.setVisibility(View.GONE));

        // Starts a local hotspot. On success the QR carries the hotspot SSID, passphrase and IP
        // with our code, and the session banner appears with the receiver held.
        findViewById(R.id.qrDirect).setOnClickListener(v -> hotspot.start(this, new Hotspot.HostCb() {
            @Override public void onStarted(String ssid, String pass, String ip) {
                String code = prefs.code();
                qrImage.setImageBitmap(Qr.encode(Net.hotspotLink(ssid, pass, ip, prefs.port(), code,
                        prefs.deviceId(), prefs.deviceName()), Ui.dp(MainActivity.this, 240)));
                showSession(getString(R.string.direct_on));
            }
            @Override public void onFailed(String why) { showToast(MainActivity.this, why); }
        }));
        findViewById(R.id.qrClose).setOnClickListener(v -> qrPane.setVisibility(View.GONE));

        setFolder.setText("Download/Zalneno Share");
        ver.setText("v" + BuildConfig.VERSION_NAME);
        findViewById(R.id.themeLight).setOnClickListener(v -> { prefs.theme("light"); recreate(); });
        findViewById(R.id.themeDark).setOnClickListener(v -> { prefs.theme("dark"); recreate(); });
        findViewById(R.id.themeSystem).setOnClickListener(v -> { prefs.theme("system"); recreate(); });
        findViewById(R.id.langAr).setOnClickListener(v -> { prefs.lang("ar"); recreate(); });
        findViewById(R.id.langEn).setOnClickListener(v -> { prefs.lang("en"); recreate(); });
        findViewById(R.id.settingsClose).setOnClickListener(v -> {
            String name = setName.getText().toString().trim();
            if (!name.isEmpty()) prefs.deviceName(name);
            settingsPane.setVisibility(View.GONE);
        });

        xferCancel.setOnClickListener(v -> UploadService.cancel());
        // Opening the downloads viewer also marks the finished transfer as seen. A device without
        // such a viewer throws, and that exception is ignored.
        findViewById(R.id.xferOpen).setOnClickListener(v -> {
            closeDone();
            try { startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); } catch (Exception ignored) {}
        });
        // Sends more files to the device of the last transfer, as stored in prefs.lastPc.
        findViewById(R.id.xferMore).setOnClickListener(v -> { closeDone(); pickFiles(prefs.lastPc(), PICK_FILES); });
    }

    private void showHistory(boolean on) {
        // Exactly one of the history list and the device list is visible.
        historyScroll.setVisibility(on ? View.VISIBLE : View.GONE);
        devScroll.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    private void showSession(String message) {
        // Sets the receiver's hold with the message and mirrors the same text in the banner.
        RecvService.setHold(true, message);
        sessionText.setText(message);
        sessionBanner.setVisibility(View.VISIBLE);
    }

    /** The finished transfer has been seen, so the pane stays closed until the next one. */
    private void closeDone() {
        // renderTransferNow hides the pane once the upload is neither busy nor marked done.
        UploadService.xferDone = false;
        xferPane.setVisibility(View.GONE);
    }

    /** Picks any number of files of any type; PICK_FILES sends them to pcId. */
    void pickFiles(String pcId, int request) {
        // Remembered because the result arrives later in onActivityResult; it is null for
        // PICK_SEND.
        pickFor = pcId;
        Intent in = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(in, getString(R.string.send)), request);
    }

    void openPair(String host, int port, String title) {
        // Arms the pair pane for host:port. pairConfirm later sends the typed code to pairFlow.
        // The input is cleared and our own code is shown so the other side can type it too.
        pairHost = host;
        pairPort = port;
        pairTitle.setText(title);
        pairInput.setText("");
        pairOurCode.setText(getString(R.string.your_code) + "\n" + Codes.display(prefs.code()));
        pairPane.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs on the worker thread. While receiving, our address and a reverse token go along so
     * the other device can send back.
     */
    void pairFlow(String host, int port, String code) {
        try {
            worker.execute(() -> {
                // Read once on the worker so the reverse token and the address and port sent with
                // it agree.
                boolean recv = RecvService.running;
                String reverse = recv ? Prefs.newToken() : null;
                try {
                    JSONObject r = Net.pair(host, port, code, prefs.deviceName(), prefs.deviceId(),
                            recv ? Net.primaryIp() : null, recv ? prefs.port() : 0, reverse);
                    Prefs.Pc pc = new Prefs.Pc();
                    pc.id = r.optString("pcId"); pc.name = r.optString("pc"); pc.host = host;
                    // A reply without port or proto falls back to the dialed port and to 2.
                    pc.port = r.optInt("port", port); pc.folder = r.optString("folder");
                    pc.token = r.optString("token"); pc.proto = r.optInt("proto", 2);
                    // The reverse token is stored only after the pairing succeeded, under the new
                    // device id and name.
                    if (reverse != null) prefs.setInboundHash(pc.id, pc.name, reverse);
                    // The new Pc goes to the UI thread, where saving and view updates happen.
                    ui.post(new DualArgRunnable(this, pc, 2));
                } catch (Net.HttpError e) {
                    // HTTP failures become a toast: 401 means a wrong code, 429 means too many
                    // tries, and any other status is shown with its number, for example "(500)".
                    ui.post(new DualArgRunnable(this, e.code == 401 ? "الكود غلط"
                            : e.code == 429 ? "محاولات كتير غلط، استنى دقيقتين وجرّب تاني"
                            : "فشل الربط (" + e.code + ")", TOAST));
                } catch (Exception e) {
                    ui.post(new ActivityRunnable(this, 9));
                }
            });
        } catch (Exception e) {
            // execute can reject the task, and the user then gets the cannot-reach toast at once.
            showCannotReachToast(this);
        }
    }

    /**
     * Runs for the launch intent from onLayoutReady and for later intents from onNewIntent.
     */
    private void handleIntent(Intent in) {
        if (in == null) return;
        // Files shared from another app wait in pending until a pairing succeeds; the toast gives
        // their count.
        ArrayList<Uri> share = in.getParcelableArrayListExtra("share");
        if (share != null && !share.isEmpty()) {
            pending = share;
            showToast(this, "اربط جهاز علشان تبعتله " + share.size() + " ملف");
        }
        Uri data = in.getData();
        // Only VIEW intents with the app's own scheme are treated as a scanned code.
        if (Intent.ACTION_VIEW.equals(in.getAction()) && data != null && "mesueshare".equals(data.getScheme()))
            onQrScanned(this, data.toString());
    }

    @Override protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // Keeps getIntent current for any later reader.
        setIntent(in);
        handleIntent(in);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Each hook is a fresh runnable kept in a field so onPause can tell whether the service
        // still holds this one.
        RecvService.listener = serviceTick = new ActivityRunnable(this, 7);
        UploadService.listener = uploadTick = new ActivityRunnable(this, 8);
        RecvService.onUserStop = userStop = new ActivityRunnable(this, 4);
        // Refreshing and rendering here show any state that changed while paused; the ping loop
        // then starts.
        refreshNow(this);
        renderTransferNow(this);
        ui.post(pinger);
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // Cleared only when unchanged; if another instance has replaced a hook, that instance
        // keeps getting updates.
        if (RecvService.listener == serviceTick) RecvService.listener = null;
        if (UploadService.listener == uploadTick) UploadService.listener = null;
        if (RecvService.onUserStop == userStop) RecvService.onUserStop = null;
        ui.removeCallbacks(pinger);
    }

    @Override protected void onStop() {
        super.onStop();
        RecvService.wentBackground();
    }

    @Override protected void onDestroy() {
        browse.stop();
        wifiDirect.stop();
        // Drops every pending ui post, including ping results and ticks, so none of them runs
        // against a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or a result without data does nothing.
        if (result != RESULT_OK || data == null) return;
        if (request == Qr.PICK_IMAGE) {
            // A photo chosen for a QR is decoded here; no URI or no code found gives a toast.
            String raw = data.getData() == null ? null : Qr.decodeUri(this, data.getData());
            if (raw == null) showToast(this, "مفيش QR في الصورة دي");
            else onQrScanned(this, raw);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData; a single file may come only through getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        if (request == PICK_SEND) {
            // Read permission is granted so ShareActivity can open the picked URIs.
            startActivity(new Intent(this, ShareActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                    .setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else if (request == PICK_FILES && pickFor != null) {
            prefs.lastPc(pickFor);
            UploadService.send(this, pickFor, uris);
        }
    }

    /**
     * Two-line text: the name, then a status and the host. Paired rows say online or unavailable,
     * found rows say on network, and peers use their own label.
     */
    private String label(Row r) {
        if (r.pc != null) return r.pc.name + "\n" + (r.online ? "متصل" : "مش متاح") + " · " + r.pc.host;
        if (r.found != null) return r.found.name + "\n" + getString(R.string.on_network) + " · " + r.found.host;
        return r.peer.label();
    }

    private void addRow(Row r) {
        rows.add(r);
        // Offline paired rows use the muted colour.
        TextView t = Ui.text(this, label(r), 16, getColor(r.pc != null && !r.online ? R.color.mut : R.color.ink), r.pc != null);
        int p = Ui.dp(this, 14);
        t.setPadding(p, p, p, p);
        t.setBackgroundColor(getColor(R.color.card));
        // A paired row picks files to send, a found row opens the pair pane, and a peer row starts
        // a Wi-Fi Direct connection.
        t.setOnClickListener(v -> {
            if (r.pc != null) pickFiles(r.pc.id, PICK_FILES);
            else if (r.found != null) openPair(r.found.host, r.found.port, r.found.name);
            else wifiDirect.connect(r.peer.address);
        });
        // Only paired rows get the long-press menu. The item order matters: onDeviceMenuChosen
        // treats index 0 as send, 1 as rename and anything else as unpair.
        if (r.pc != null) t.setOnLongClickListener(v -> {
            String[] items = {getString(R.string.send), "غيّر الاسم", "الغي الربط"};
            new AlertDialog.Builder(this).setTitle(r.pc.name).setItems(items, new DialogAction(this, items, r, 1)).show();
            return true;
        });
        deviceList.addView(t, Ui.top(this, 8));
    }

    /**
     * Each new peer is stored by address and the list is rebuilt. As group owner this side holds
     * the receiver in a session; as client it opens the pair pane on the owner's IP and Net.PORT.
     */
    final WifiDirect.Listener direct = new WifiDirect.Listener() {
        @Override public void onPeer(WifiDirect.Peer p) { peers.put(p.address, p); refreshNow(MainActivity.this); }
        @Override public void onConnected(String ip, boolean isGo) {
            if (isGo) showSession(getString(R.string.connected_direct));
            else openPair(ip, Net.PORT, getString(R.string.connected_direct));
        }
        @Override public void onDisconnected() {
            // The group is gone, so the banner is hidden and the receiver's hold is released.
            sessionBanner.setVisibility(View.GONE);
            RecvService.setHold(false, null);
        }
        @Override public void onFailed(String why) { showToast(MainActivity.this, why); }
    };

    // ===== selector entry points ==========================================

    static void renderTransferNow(MainActivity a) {
        // Draws the pane from UploadService's static fields. It is hidden when nothing is busy and
        // no finished result waits, and a successful finish shows 100 whatever the last progress
        // value was.
        boolean done = UploadService.xferDone;
        if (!UploadService.busy && !done) { a.xferPane.setVisibility(View.GONE); return; }
        a.xferPane.setVisibility(View.VISIBLE);
        int pct = done && UploadService.xferOk ? 100 : UploadService.xferPct, total = UploadService.xferTotal;
        String name = UploadService.xferName == null ? "" : UploadService.xferName;
        // A batch shows its position, as in "(2/5) photo.jpg"; a single file shows just the name.
        a.xferName.setText((total > 1 ? "(" + UploadService.xferIndex + "/" + total + ") " : "") + name);
        a.xferPct.setText(Codes.asciiInt(pct) + "%");
        a.xferRing.setProgress(pct);
        double mbps = UploadService.xferMbps;
        // When done, status holds the transport and speed of the whole batch.
        a.xferSpeed.setText(done ? UploadService.status : String.format(Locale.US, "%.1f MB/s", mbps));
        long left = UploadService.xferSize - UploadService.xferSent;
        // Remaining time is bytes left over speed in MB/s, rounded up. For example, 5,242,880
        // bytes left at 2.0 MB/s gives 5 / 2 = 2.5, shown as 3 s. Zero speed or nothing left shows
        // no time, and a finished transfer shows its error, if any.
        a.xferEta.setText(done ? (UploadService.xferError == null ? "" : UploadService.xferError)
                : mbps > 0 && left > 0 ? "فاضل " + Codes.asciiLong((long) Math.ceil(left / 1048576.0 / mbps)) + " ث" : "");
        a.xferCancel.setVisibility(done ? View.GONE : View.VISIBLE);
        a.xferDoneActions.setVisibility(done ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the hotspot, its binding and any Wi-Fi Direct group, frees the receiver, and forces the
     * next QR redraw.
     */
    static void onStopSessionConfirmed(MainActivity a) {
        a.hotspot.stop();
        a.hotspot.unbind(a);
        a.wifiDirect.disconnect();
        RecvService.setHold(false, null);
        a.sessionBanner.setVisibility(View.GONE);
        a.qrShown = null;
    }

    /**
     * The text fallbacks are refreshed every time, but the bitmap is re-encoded only when the code
     * differs from qrShown. After a pairing rotates the code, qrShown no longer matches, so a new
     * QR is drawn.
     */
    static void updateFallback(MainActivity a) {
        String code = a.prefs.code();
        a.qrFallback.setText(Net.shortUrl(Net.primaryIp(), a.prefs.port(), code));
        a.qrCode.setText(Codes.display(code));
        // While the hotspot runs the QR carries its link instead.
        if (code.equals(a.qrShown) || a.hotspot.active()) return;
        a.qrShown = code;
        a.qrImage.setImageBitmap(Qr.encode(Net.deepLink(Net.primaryIp(), a.prefs.port(), code,
                a.prefs.deviceId(), a.prefs.deviceName()), Ui.dp(a, 240)));
    }

    static void pingAllPcs(MainActivity a) {
        // Reschedules before doing any work, so the loop goes on whatever this round does; after
        // onPause a round schedules nothing.
        a.ui.removeCallbacks(a.pinger);
        if (a.resumed) a.ui.postDelayed(a.pinger, PING_MS);
        List<Prefs.Pc> pcs = a.prefs.pcs();
        // Published before the worker starts so each result can be matched to this list.
        a.pinged = pcs;
        try {
            a.worker.execute(() -> {
                for (int i = 0; i < pcs.size(); i++) {
                    Prefs.Pc pc = pcs.get(i);
                    // While a USB cable is plugged, a device that Usb.find locates under a new
                    // host gets that host saved before the ping.
                    if (Usb.cablePlugged(a)) {
                        String h = Usb.find(pc.id, pc.port);
                        if (h != null && !h.equals(pc.host)) { pc.host = h; a.prefs.upsert(pc); }
                    }
                    boolean answered;
                    // A successful Net.me counts as online and any exception as offline.
                    try { Net.me(pc); answered = true; } catch (Exception e) { answered = false; }
                    // One post per device, carrying the index and the pc, or null when it did not
                    // answer.
                    a.ui.post(new ContextRunnable(a, i, answered ? pc : null));
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the result in online by device id, then patches that row's text and colour in place.
     * The row is touched only when the same index still holds the same paired id; otherwise the
     * next refreshNow reads online.
     */
    static void onPingResult(MainActivity a, int index, Prefs.Pc pc) {
        List<Prefs.Pc> list = a.pinged;
        if (list == null || index >= list.size()) return;
        String id = list.get(index).id;
        if (pc != null) a.online.add(id); else a.online.remove(id);
        if (index >= a.rows.size() || a.rows.get(index).pc == null || !id.equals(a.rows.get(index).pc.id)) return;
        Row r = a.rows.get(index);
        r.online = pc != null;
        TextView t = (TextView) a.deviceList.getChildAt(index);
        t.setText(a.label(r));
        t.setTextColor(a.getColor(r.online ? R.color.ink : R.color.mut));
    }

    static void refreshNow(MainActivity a) {
        // Rows and device views are cleared and re-added together, so row i is always child i of
        // deviceList.
        a.rows.clear();
        a.deviceList.removeAllViews();
        Set<String> paired = new HashSet<>();
        for (Prefs.Pc pc : a.prefs.pcs()) {
            Row r = new Row();
            r.pc = pc;
            r.online = a.online.contains(pc.id);
            paired.add(pc.id);
            a.addRow(r);
        }
        String self = a.prefs.deviceId();
        for (Net.Found f : a.found.values()) {
            // A found device that is already paired, or our own announcement, is skipped.
            if (paired.contains(f.id) || self.equals(f.id)) continue;
            Row r = new Row();
            r.found = f;
            a.addRow(r);
        }
        for (WifiDirect.Peer p : a.peers.values()) {
            Row r = new Row();
            r.peer = p;
            a.addRow(r);
        }
        a.emptyHint.setVisibility(a.rows.isEmpty() ? View.VISIBLE : View.GONE);

        a.historyList.removeAllViews();
        JSONArray recent = a.prefs.recent();
        for (int i = 0; i < recent.length(); i++) {
            JSONObject o = recent.optJSONObject(i);
            if (o == null) continue;
            // Each history entry uses the keys in (direction), n (name), s (size), pc (device) and
            // ok (result); failed ones get a mark and the bad colour.
            String line = (o.optBoolean("in") ? "⬇ " : "⬆ ") + o.optString("n") + "\n"
                    + Net.human(o.optLong("s")) + " · " + o.optString("pc") + (o.optBoolean("ok") ? "" : " · ✗");
            a.historyList.addView(Ui.text(a, line, 14, a.getColor(o.optBoolean("ok") ? R.color.ink : R.color.bad), false), Ui.top(a, 8));
        }

        a.statusChip.setText(a.prefs.recvEnabled()
                ? a.getString(R.string.ready) + " · " + Codes.display(a.prefs.code()) : "الاستقبال مقفول");
        String hint = RecvService.sessionHint;
        a.sessionBanner.setVisibility(hint != null ? View.VISIBLE : View.GONE);
        if (hint != null) a.sessionText.setText(hint);
        String msg = RecvService.lastMsg;
        // Each distinct RecvService message is toasted once; the same text again is not repeated.
        if (msg != null && !msg.equals(a.lastShown)) {
            a.lastShown = msg;
            Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
        }
        // An open receive pane gets its QR refreshed too.
        if (a.qrPane.getVisibility() == View.VISIBLE) a.ui.post(new ActivityRunnable(a, 2));
    }

    static void onLayoutReady(MainActivity a) {
        // Startup after the first layout: permissions, a once-per-process self-check, the receiver
        // if enabled, and LAN discovery with the radar on until Browse finishes. Wi-Fi Direct
        // starts only with the nearby permission, and the launch intent is handled last.
        Perms.request(a);
        if (!selfChecked) {
            selfChecked = true;
            String bad = Codes.selfCheck();
            if (bad != null) Io.log(a, "selfCheck " + bad);
        }
        if (a.prefs.recvEnabled()) RecvService.ensure(a);
        a.radar.setScanning(true);
        a.browse.start(a, new Browse.Sink() {
            @Override public void onFound(Net.Found f) { a.found.put(f.id, f); refreshNow(a); }
            @Override public void onFinished() { a.radar.setScanning(false); }
        });
        if (Perms.hasNearby(a)) a.wifiDirect.start(a, a.prefs, a.direct);
        a.handleIntent(a.getIntent());
    }

    static void showFirstRun(MainActivity a) {
        a.showHistory(false);
        a.radar.setScanning(true);
        a.emptyHint.setText(R.string.empty_near);
        a.emptyHint.setVisibility(View.VISIBLE);
    }

    static void dispatchServiceTick(MainActivity a) {
        // runOnUiThread runs the step at once when already on the main thread and posts it
        // otherwise.
        a.runOnUiThread(new ActivityRunnable(a, 4));
    }

    static void dispatchUploadTick(MainActivity a) {
        renderTransferNow(a);
        // A finished upload also rebuilds the lists so history and status follow it.
        if (UploadService.xferDone) refreshNow(a);
    }

    static void showCannotReachToast(MainActivity a) {
        Toast.makeText(a, "الجهاز مش بيرد. اتأكد إنه شغال وعلى نفس الشبكة.", Toast.LENGTH_LONG).show();
    }

    static void onRenameConfirmed(MainActivity a, EditText field, Prefs.Pc pc, DialogInterface dialog, int which) {
        String name = field.getText().toString().trim();
        // A blank name changes nothing; the dialog still closes.
        if (name.isEmpty()) return;
        pc.name = name;
        a.prefs.upsert(pc);
        refreshNow(a);
    }

    static void onDeviceMenuChosen(MainActivity a, String[] items, Row row, DialogInterface dialog, int which) {
        Prefs.Pc pc = row.pc;
        if (which == 0) {
            a.pickFiles(pc.id, PICK_FILES);
        } else if (which == 1) {
            EditText field = Ui.input(a, pc.name, false);
            new AlertDialog.Builder(a).setTitle(items[1]).setView(field)
                    .setPositiveButton(R.string.confirm, new DialogAction(a, field, pc, 0))
                    .setNegativeButton(R.string.cancel, null).show();
        } else {
            // Unpairing removes the id from prefs and from online, so a later re-pair starts
            // offline.
            a.prefs.remove(pc.id);
            a.online.remove(pc.id);
            refreshNow(a);
        }
    }

    static void onPairFinished(MainActivity a, Prefs.Pc pc) {
        // The new device becomes the last one used. Files shared before pairing go to it, and
        // pending is cleared so they are sent only once.
        a.prefs.upsert(pc);
        a.prefs.lastPc(pc.id);
        a.pairPane.setVisibility(View.GONE);
        showToast(a, "اتربط مع " + pc.name);
        refreshNow(a);
        if (a.pending != null && !a.pending.isEmpty()) {
            UploadService.send(a, pc.id, a.pending);
            a.pending = null;
        }
    }

    static void showToast(MainActivity a, String text) {
        Toast.makeText(a, text, Toast.LENGTH_LONG).show();
    }

    static void onQrScanned(MainActivity a, String raw) {
        // No live scanner result: pick a photo of the code instead.
        if (raw == null) { Qr.pickImage(a); return; }
        Qr.Link link = Qr.parse(raw);
        if (link == null) { showToast(a, "الكود ده مش بتاع Zalneno Share"); return; }
        if (link.hotspot) {
            // A hotspot link joins that network first and pairs only once it is joined; a join
            // failure is posted to ui as a toast.
            a.hotspot.join(a, link.ssid, link.pass, new Hotspot.JoinCb() {
                @Override public void onJoined() { a.pairFlow(link.host, link.port, link.code); }
                @Override public void onFailed(String reason) { a.ui.post(new DualArgRunnable(a, reason, TOAST)); }
            });
            return;
        }
        // A link without a code opens the pair pane so the code can be typed.
        if (link.code == null) a.openPair(link.host, link.port, link.name != null ? link.name : link.host);
        else a.pairFlow(link.host, link.port, link.code);
    }
}

/*
 * End-to-end tests of pairing and sending from the phone under Robolectric, with a second
 * RecvServer in the same process acting as the computer on its own port and preferences file. The
 * Files provider serves test bytes behind content Uris, and StartApp.pump and StartApp.services
 * drive the main looper and start any services the app requests. Each test launches MainActivity,
 * pairs through the UI helpers, sends files, then polls with until() until the server's onFile
 * callback and MediaStore show the expected bytes. tearDown destroys the services and resets
 * UploadService and RecvService statics, so each test starts from cleared flags.
 */
package tech.zalneno.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;
import java.io.*;
import java.net.HttpURLConnection;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Pairing and sending from the phone, end to end, against a second RecvServer playing the computer. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * PHONE is the port the phone's receiver is given and PC the computer server's port; no server
     * in these tests is started on DEAD, so it serves as the unreachable host.
     */
    static final int PHONE = 48200, PC = 48210, DEAD = 48220;
    static final Uri DL = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    /**
     * Toast text the tests expect when pairing reaches a host that does not answer.
     */
    static final String CANNOT = "الجهاز مش بيرد. اتأكد إنه شغال وعلى نفس الشبكة.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names reported by the computer's onFile callback; synchronized because the server may add
     * names from its own thread while until() reads them.
     */
    final List<String> got = Collections.synchronizedList(new ArrayList<>());
    Prefs pc;
    RecvServer server;

    /** The computer: its own preferences file, same process. */
    static final class PcCtx extends ContextWrapper {
        /**
         * Appending "_pc" to every preferences name keeps the computer's "zalneno_share" file
         * apart from the phone's file of the same name.
         */
        PcCtx(Context b) { super(b); }
        /**
         * Returning this means code that calls getApplicationContext() still gets the "_pc"
         * preferences, not the real application's.
         */
        @Override public Context getApplicationContext() { return this; }
        @Override public SharedPreferences getSharedPreferences(String n, int m) { return super.getSharedPreferences(n + "_pc", m); }
    }

    /** The app that shares files: content Uris answering name and size. */
    public static final class Files extends ContentProvider {
        /**
         * Maps a Uri's last path segment to the bytes it serves; static so the helper file() can
         * fill it without a provider instance.
         */
        static final Map<String, byte[]> data = new java.util.concurrent.ConcurrentHashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) row[i] = p[i].equals("_size") ? (Object) (long) data.get(u.getLastPathSegment()).length : u.getLastPathSegment();
            c.addRow(row);
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            try {
                // The bytes are written to a temp file and opened read-only, then the path is
                // deleted; callers read through the returned descriptor.
                File f = File.createTempFile("h4f", null);
                try (FileOutputStream o = new FileOutputStream(f)) { o.write(data.get(u.getLastPathSegment())); }
                ParcelFileDescriptor d = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                f.delete();
                return d;
            } catch (IOException e) { throw new FileNotFoundException(); }
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void setUp() throws Exception {
        // The phone's receiver port is set before MainActivity or any service reads the
        // preferences.
        app.getSharedPreferences("zalneno_share", 0).edit().putInt("port", PHONE).commit();
        Context ctx = new PcCtx(app);
        // The computer's name "PC" is what paired rows and toasts are checked against, as in
        // "PC\n" and "اتربط مع PC".
        ctx.getSharedPreferences("zalneno_share", 0).edit().putInt("port", PC).putString("device_name", "PC").commit();
        pc = new Prefs(ctx);
        Robolectric.setupContentProvider(Files.class, "h4.files");
        server = new RecvServer(ctx, pc, new RecvServer.Events() {
            public void onFile(String from, String name, long size) { got.add(name); }
            public void onPaired(String name) {}
            public void onActivity(boolean receiving) {}
            public void onCodeChanged() {}
        });
        server.start();
    }

    @After public void tearDown() {
        StartApp.stopAll();
        server.stop();
        // These statics would otherwise keep the last test's transfer state into the next test.
        UploadService.xferDone = UploadService.busy = false;
        RecvService.lastMsg = null;
    }

    static void until(BooleanSupplier c) throws Exception {
        // Polls at most 100 times with 100 ms of pumping between checks, about 10 seconds, and
        // then asserts once more so a timeout fails the test.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) StartApp.pump(100);
        assertTrue(c.getAsBoolean());
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A fixed seed makes the content repeatable, so bytes(1000, 7) gives the same array in
        // every run.
        new Random(seed).nextBytes(b);
        return b;
    }

    static Uri file(String name, byte[] d) {
        Files.data.put(name, d);
        return Uri.parse("content://h4.files/" + name);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    MainActivity launch(Intent in) throws Exception {
        // A null intent means a plain start from the launcher; the pump afterwards lets work
        // posted during startup run.
        if (in == null) in = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        StartApp.pump(100);
        return a;
    }

    static View row(MainActivity a, String id) {
        for (int i = 0; i < a.rows.size(); i++) {
            MainActivity.Row r = a.rows.get(i);
            // A row's id comes from its paired entry, else from its found entry; index i in rows
            // is taken to be child i of deviceList.
            if (id.equals(r.pc != null ? r.pc.id : r.found != null ? r.found.id : null)) return a.deviceList.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    /** A found device row opens the pair pane; the code is typed and confirmed. */
    static void pairFound(MainActivity a, String id, int port, String code) {
        Net.Found f = new Net.Found();
        f.id = id; f.name = "Found " + port; f.host = "127.0.0.1"; f.port = port;
        a.found.put(id, f);
        MainActivity.refreshNow(a);
        row(a, id).performClick();
        assertEquals(View.VISIBLE, a.pairPane.getVisibility());
        assertEquals(f.name, a.pairTitle.getText().toString());
        a.pairInput.setText(code);
        a.findViewById(R.id.pairConfirm).performClick();
    }

    void pair(MainActivity a) throws Exception {
        // Uses the computer's own id and current code, so the confirm succeeds, then waits until
        // the phone has stored the pairing.
        pairFound(a, pc.deviceId(), PC, pc.code());
        until(() -> a.prefs.pc(pc.deviceId()) != null);
    }

    static Prefs.Pc deadPc() throws Exception {
        // A paired entry named "Off" with id "dead" and token "t" on the DEAD port, so sends and
        // pings to it cannot connect.
        return Prefs.Pc.of(new org.json.JSONObject().put("id", "dead").put("name", "Off").put("host", "127.0.0.1")
                .put("port", DEAD).put("token", "t"));
    }

    /** Taps a paired row and returns the picked files; the UploadService it asks for is started. */
    static void send(MainActivity a, String id, Uri... uris) {
        row(a, id).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.PICK_FILES, pick.requestCode);
        // The first Uri starts the ClipData and the rest are appended as items, the shape a
        // multi-select picker returns.
        ClipData cd = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) cd.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(cd);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data);
        // Starts the UploadService that the picked result asked for, since Robolectric only
        // records the request.
        StartApp.services();
    }

    /** The computer published the file and it reads back byte for byte from MediaStore. */
    void arrived(String name, byte[] d) throws Exception {
        until(() -> got.contains(name));
        ContentResolver cr = app.getContentResolver();
        // Looks the file up in Downloads by display name and reads it through its content Uri to
        // compare every byte.
        try (Cursor c = cr.query(DL, new String[]{"_id"}, "_display_name=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(DL, c.getLong(0)))) {
                assertArrayEquals(d, in.readAllBytes());
            }
        }
    }

    @Test public void pairsWithAFoundDeviceByCodeAndTakesItsFilesBack() throws Exception {
        MainActivity a = launch(null);
        until(() -> RecvService.server != null);
        String code = pc.code();
        // A code guaranteed to be wrong: if the real code is "000000" then "111111", otherwise
        // "000000".
        pairFound(a, pc.deviceId(), PC, code.equals("000000") ? "111111" : "000000");
        until(() -> "الكود غلط".equals(toast()));
        assertNull(a.prefs.pc(pc.deviceId()));
        a.pairInput.setText(code);
        a.findViewById(R.id.pairConfirm).performClick();
        until(() -> a.prefs.pc(pc.deviceId()) != null);
        assertEquals(View.GONE, a.pairPane.getVisibility());
        assertTrue(((TextView) row(a, pc.deviceId())).getText().toString().startsWith("PC\n"));
        // the computer got our reverse token: its upload to us is accepted
        Prefs.Pc back = pc.pc(a.prefs.deviceId());
        // The phone's entry on the computer carries the token the phone handed over while pairing;
        // a 200 on the phone's port shows that token is accepted.
        HttpURLConnection c = Net.open("http://127.0.0.1:" + PHONE + "/api/upload", "POST", back.token, 3000);
        c.setDoOutput(true);
        c.setRequestProperty("X-File-Name", "back.txt");
        c.getOutputStream().write("from the computer".getBytes());
        assertEquals(200, c.getResponseCode());
        until(() -> a.prefs.recent().toString().contains("back.txt"));
        // a host that does not answer
        pairFound(a, "gone", DEAD, "123456");
        until(() -> CANNOT.equals(toast()));
    }

    @Test public void pairsByQrFromALinkAndFromAPickedImage() throws Exception {
        // the computer's id and code are fixed to ones whose QR ZXing reads back (a few random ones it misses)
        SharedPreferences fixed = new PcCtx(app).getSharedPreferences("zalneno_share", 0);
        // The id must be written before pc.deviceId() or deepLink read it, so the QR content is
        // this fixed string.
        fixed.edit().putString("device_id", "7c3e9a1f5b2d4e6f8a0b1c2d3e4f5a6b").commit();
        String link = Net.deepLink("127.0.0.1", PC, pc.code(), pc.deviceId(), "PC");
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        until(() -> a.prefs.pc(pc.deviceId()) != null);
        // Removing the pairing made from the link lets the same device be paired again through the
        // image route.
        a.prefs.remove(pc.deviceId());
        // no Play services: the live scan falls back to picking an image of the code
        a.findViewById(R.id.pairScan).performClick();
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Qr.PICK_IMAGE, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", inner.getAction() + " " + inner.getType());
        // Fixes the computer's code to "264810", valid for 600000 ms, so the code inside the
        // encoded QR is the one the computer checks.
        fixed.edit().putString("code", "264810").putLong("code_exp", System.currentTimeMillis() + 600_000).commit();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The link is encoded as a 300-pixel QR bitmap, compressed to PNG and served through Files
        // as the picked image.
        Qr.encode(Net.deepLink("127.0.0.1", PC, pc.code(), pc.deviceId(), "PC"), 300).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("qr.png", png.toByteArray())));
        until(() -> a.prefs.pc(pc.deviceId()) != null);
        assertEquals("اتربط مع PC", toast());
    }

    @Test public void sendsFromTheMainScreenResumingAPartialUpload() throws Exception {
        MainActivity a = launch(null);
        pair(a);
        String id = pc.deviceId();
        byte[] x = bytes(1_500_000, 1), y = bytes(600_000, 2), head = bytes(200_000, 3);
        // the computer already holds 200000 bytes of y.bin: only the rest is sent
        try (FileOutputStream o = new FileOutputStream(Inbox.partFile(app, Net.sha256(id + "|y.bin|600000")))) { o.write(head); }
        send(a, id, file("x.bin", x), file("y.bin", y));
        until(() -> a.findViewById(R.id.xferMore).isShown() && a.findViewById(R.id.xferOpen).isShown());
        assertTrue(UploadService.xferOk);
        arrived("x.bin", x);
        // The computer keeps its own first 200000 bytes and takes the rest from y, so the expected
        // file is head followed by y from offset 200000.
        System.arraycopy(head, 0, y, 0, head.length);
        arrived("y.bin", y);
        assertEquals(View.GONE, a.xferCancel.getVisibility());
        JSONArray h = a.prefs.recent();
        assertEquals(2, h.length());
        assertEquals(2, a.historyList.getChildCount());
        // Entry 0 is checked as successful and entry 1 as outgoing, since its "in" flag is false.
        assertTrue(h.getJSONObject(0).getBoolean("ok") && !h.getJSONObject(1).getBoolean("in"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                n.extras.getString(Notification.EXTRA_TITLE, "").startsWith("اتبعت ملفين لـ PC")));
        a.findViewById(R.id.xferOpen).performClick();
        // The open button must launch the downloads view and hide the transfer pane.
        assertEquals(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.GONE, a.xferPane.getVisibility());
        // btnSend: pick, then the share sheet picks the device
        a.findViewById(R.id.btnSend).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.PICK_SEND, pick.requestCode);
        Uri u = file("z.bin", x);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sending from btnSend does not upload directly: it passes the picked Uri to ShareActivity
        // as ACTION_SEND_MULTIPLE.
        assertEquals(ShareActivity.class.getName() + " " + Intent.ACTION_SEND_MULTIPLE, share.getComponent().getClassName() + " " + share.getAction());
        assertEquals(List.of(u), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        until(() -> !UploadService.busy);
    }

    @Test public void shareSheetWithNoneOneAndSeveralPaired() throws Exception {
        byte[] d1 = bytes(70_000, 4), d2 = bytes(90_000, 5), d3 = bytes(10, 6);
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("s1.bin", d1))).setup().get();
        // With no device paired, ShareActivity finishes at once and starts MainActivity, whose
        // intent is replayed below.
        assertTrue(s.isFinishing());
        // none paired: the files wait in MainActivity until a device is paired
       
        MainActivity a = launch(shadowOf(s).getNextStartedActivity());
       
        // Pairing is what releases the waiting file, so s1.bin arrives without any send step.
        pair(a);
        arrived("s1.bin", d1);
        until(() -> !UploadService.busy);
        // one paired: straight to it
        ArrayList<Uri> two = new ArrayList<>(List.of(file("s2.bin", d2)));
        // With exactly one paired device the share goes straight to it, with no dialog.
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two)).setup();
        arrived("s2.bin", d2);
        until(() -> !UploadService.busy);
        // several: the user picks one
        a.prefs.upsert(deadPc());
        Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("s3.bin", d3))).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With two paired devices a chooser lists them; item 0 is "Off" and item 1, the computer,
        // is the one tapped.
        assertEquals("Off", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(1);
        arrived("s3.bin", d3);
        until(() -> !UploadService.busy);
    }

    @Test public void cancelUnpairedAndUnreachableEndTheSend() throws Exception {
        MainActivity a = launch(null);
        pair(a);
        String id = pc.deviceId();
        // 4 << 20 is 4194304 bytes, all zeros.
        Uri big = file("big.bin", new byte[4 << 20]);
        // Each bulk read returns at most 65536 bytes after a 30 ms sleep, so the 64 reads take at
        // least about 1.9 seconds, leaving time to see and tap cancel.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(big, () -> new InputStream() {
            int left = 4 << 20;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int o, int l) {
                if (left <= 0) return -1;
                try { Thread.sleep(30); } catch (InterruptedException e) { return -1; }
                int n = Math.min(Math.min(l, 65536), left);
                left -= n;
                return n;
            }
            // skip only counts bytes down, so a resumed read starts later in the zero stream.
            @Override public long skip(long n) { left -= n; return n; }
        });
        send(a, id, big);
        until(() -> a.xferCancel.isShown());
        assertTrue(a.xferName.getText().toString().endsWith("big.bin"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("بيبعت لـ PC", shadowOf(nm).getNotification(UploadService.NID).extras.getString(Notification.EXTRA_TITLE));
        a.xferCancel.performClick();
        until(() -> UploadService.xferDone && !UploadService.busy);
        assertFalse(UploadService.xferOk);
        assertFalse(got.contains("big.bin"));
        // the computer forgot us: 401 removes the pairing
        pc.saveInbound(new ArrayList<>());
        send(a, id, file("u.txt", bytes(1000, 7)));
        until(() -> UploadService.xferDone && !UploadService.busy);
        assertNull(a.prefs.pc(id));
        assertEquals("اربط الجهاز تاني من Beam Drop.", a.xferEta.getText().toString());
        // a device that does not answer
        a.prefs.upsert(deadPc());
        MainActivity.refreshNow(a);
        send(a, "dead", file("v.txt", bytes(1000, 8)));
        until(() -> UploadService.xferDone && !UploadService.busy);
        // A device that cannot be reached keeps its pairing; only the hint text changes.
        assertNotNull(a.prefs.pc("dead"));
        assertEquals("اتأكد إن الاتنين على نفس الواي فاي وإن Beam Drop شغال.", a.xferEta.getText().toString());
    }

    @Test public void pairedDevicesShowOnlineAndTheirMenuWorks() throws Exception {
        MainActivity a = launch(null);
        pair(a);
        String id = pc.deviceId();
        a.prefs.upsert(deadPc());
        MainActivity.refreshNow(a);
        MainActivity.pingAllPcs(a);
        // After pingAllPcs the reachable computer's row shows one status and the DEAD one another.
        until(() -> ((TextView) row(a, id)).getText().toString().contains("متصل")
                && ((TextView) row(a, "dead")).getText().toString().contains("مش متاح"));
        // rename
        row(a, id).performLongClick();
        // Item 1 of the long-press menu is rename; the entered "  Desk " is stored trimmed as
        // "Desk".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog r = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(r).getView()).setText("  Desk ");
        r.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.pump(20);
        assertEquals("Desk", a.prefs.pc(id).name);
        assertTrue(((TextView) row(a, id)).getText().toString().startsWith("Desk\n"));
        // send
        row(a, id).performLongClick();
        // Item 0 is send; services() is not run here, so only the recorded start request and its
        // "pc" extra are checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("m.txt", bytes(10, 9))));
        assertEquals(id, shadowOf(app).getNextStartedService().getStringExtra("pc"));
        // unpair
        row(a, "dead").performLongClick();
        // Item 2 is unpair, which leaves the computer as the only paired row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNull(a.prefs.pc("dead"));
        assertEquals(1, a.rows.stream().filter(x -> x.pc != null).count());
    }
}

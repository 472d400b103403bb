/*
 * Stores this app's settings, known computers, transfer history and paired inbound devices in one
 * private SharedPreferences file, with lists kept as JSON array strings. Each list change reads
 * the whole array, edits it in memory and writes it back with apply(). Outbound computers (Pc) and
 * history are serialized on the instance monitor, while inbound changes take the separate lock
 * object. pairIn holds that lock and then calls upsert, so the lock order is lock then instance
 * monitor. Pairing codes expire after ten minutes and are regenerated on demand, and inbound
 * tokens are stored only as SHA-256 hex hashes.
 */
package tech.zalneno.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Prefs {
    private final SharedPreferences sp;
    private final Object lock = new Object();

    public Prefs(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("zalneno_share", Context.MODE_PRIVATE);
    }

    /**
     * Created on first read and persisted, so later calls return the same 32-character hex id (a
     * random UUID with its dashes removed).
     */
    public String deviceId() {
        String id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * A user-set name wins; otherwise the maker is prefixed only when the model doesn't already
     * start with it, ignoring case. For example, maker "acme" and model "X1" give "Acme X1", while
     * model "ACME X1" stays as is. The derived name is not saved.
     */
    public String deviceName() {
        String name = sp.getString("device_name", null);
        if (name != null) return name;
        String model = Build.MODEL == null ? "Android" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return !maker.isEmpty() && !model.toLowerCase().startsWith(maker.toLowerCase())
                ? cap(maker) + " " + model : model;
    }

    public String lang() { return sp.getString("lang", "ar"); }

    public void lang(String value) { sp.edit().putString("lang", value).apply(); }

    public String theme() { return sp.getString("theme", "light"); }

    public void theme(String value) { sp.edit().putString("theme", value).apply(); }

    public boolean recvEnabled() { return sp.getBoolean("recv", true); }

    public void recvEnabled(boolean value) { sp.edit().putBoolean("recv", value).apply(); }

    public void deviceName(String value) { sp.edit().putString("device_name", value).apply(); }

    /**
     * Returns the stored code while it is unexpired and still valid after Codes.normalize.
     * Otherwise it issues a new one, and a missing expiry reads as 0, which counts as expired.
     */
    public synchronized String code() {
        long exp = sp.getLong("code_exp", 0);
        String stored = sp.getString("code", null);
        if (stored == null || System.currentTimeMillis() > exp) return rotateCode();
        String clean = Codes.normalize(stored);
        if (!Codes.isAscii6(clean)) return rotateCode();
        // Writes the normalized form back so later reads already match it.
        if (!clean.equals(stored)) sp.edit().putString("code", clean).apply();
        return clean;
    }

    /**
     * The new code is valid for 10 * 60 * 1000 = 600000 ms from now, and the code and its expiry
     * are written in one edit.
     */
    public synchronized String rotateCode() {
        String code = Codes.generate();
        sp.edit().putString("code", code)
                .putLong("code_exp", System.currentTimeMillis() + 10 * 60 * 1000L).apply();
        return code;
    }

    public long codeExpires() { return sp.getLong("code_exp", 0); }

    public String lastPc() { return sp.getString("last_pc", null); }

    public void lastPc(String id) { sp.edit().putString("last_pc", id).apply(); }

    public int port() { return sp.getInt("port", Net.PORT); }

    /**
     * A malformed array string yields an empty list. If one element fails to parse, the entries
     * read before it are kept and the rest are dropped.
     */
    public synchronized List<Pc> pcs() {
        ArrayList<Pc> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("pcs", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(Pc.of(arr.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Returns the first stored computer whose id matches, or null; each call re-parses the whole
     * list.
     */
    public Pc pc(String id) {
        for (Pc entry : pcs()) if (entry.id.equals(id)) return entry;
        return null;
    }

    public synchronized void savePcs(List<Pc> entries) {
        JSONArray arr = new JSONArray();
        for (Pc entry : entries) arr.put(entry.json());
        sp.edit().putString("pcs", arr.toString()).apply();
    }

    /**
     * Replaces every stored entry with the same id. A new id is inserted at index 0, so the most
     * recently added computers come first.
     */
    public synchronized void upsert(Pc entry) {
        List<Pc> list = pcs();
        boolean found = false;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id.equals(entry.id)) {
                list.set(i, entry);
                found = true;
            }
        if (!found) list.add(0, entry);
        savePcs(list);
    }

    /**
     * Drops every entry with this id; an unknown id just rewrites the list unchanged.
     */
    public synchronized void remove(String id) {
        List<Pc> list = pcs();
        list.removeIf(pc -> pc.id.equals(id));
        savePcs(list);
    }

    /**
     * A corrupt history string reads as an empty array, so the next addRecent starts a fresh
     * history.
     */
    public synchronized JSONArray recent() {
        try {
            return new JSONArray(sp.getString("recent", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public synchronized void addRecent(String name, long size, String pc, boolean ok) {
        addRecent(name, size, pc, ok, false);
    }

    /**
     * Builds a new array with this record first, followed by at most 199 older ones, so history is
     * newest-first and capped at 200. With 200 stored, the oldest one is dropped.
     */
    public synchronized void addRecent(String name, long size, String pc, boolean ok, boolean in) {
        JSONArray old = recent();
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONObject().put("n", name).put("s", size).put("pc", pc)
                    .put("ok", ok).put("in", in).put("t", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        for (int i = 0; i < old.length() && i < 199; i++) out.put(old.opt(i));
        sp.edit().putString("recent", out.toString()).apply();
    }

    public synchronized void clearRecent() { sp.edit().remove("recent").apply(); }

    /**
     * Same parsing as pcs(): malformed JSON gives an empty list, and a bad element truncates it at
     * that point.
     */
    public List<Inbound> inbound() {
        ArrayList<Inbound> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("inbound", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(Inbound.of(arr.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        return out;
    }

    public void saveInbound(List<Inbound> arr) {
        JSONArray ja = new JSONArray();
        for (Inbound entry : arr) ja.put(entry.json());
        sp.edit().putString("inbound", ja.toString()).apply();
    }

    /**
     * Only the hash of a token is stored, so the presented token is hashed and compared
     * case-insensitively. A null or empty token never matches.
     */
    public Inbound byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        String hash = hash(token);
        for (Inbound entry : inbound())
            if (hash.equalsIgnoreCase(entry.tokenHash)) return entry;
        return null;
    }

    /**
     * Finds the entry for deviceId (the last match wins), or creates it with a folder and name
     * from the sender's name, falling back to a fixed name when that is empty. The token hash and
     * platform are always replaced. Host, port, send token and protocol are only overwritten when
     * a non-empty or positive value is supplied, so a re-pair without them keeps earlier values.
     */
    public Inbound pairIn(String deviceId, String name, String platform, String sourceHost, int senderPort,
                          String senderToken, int senderProto, String token) {
        synchronized (lock) {
            List<Inbound> arr = inbound();
            Inbound entry = null;
            for (Inbound item : arr) if (deviceId.equals(item.id)) entry = item;
            if (entry == null) {
                entry = new Inbound();
                entry.id = deviceId;
                entry.folder = Inbox.safeFolder(name);
                entry.name = name == null || name.isEmpty() ? "جهاز" : name;
                arr.add(entry);
            }
            entry.tokenHash = hash(token);
            entry.platform = platform == null ? "" : platform;
            if (sourceHost != null && !sourceHost.isEmpty()) entry.host = sourceHost;
            if (senderPort > 0) entry.port = senderPort;
            if (senderToken != null && !senderToken.isEmpty()) entry.sendToken = senderToken;
            if (senderProto > 0) entry.proto = senderProto;
            entry.lastSeen = System.currentTimeMillis();
            saveInbound(arr);
            // When the sender also gave a way to reach it back, it is mirrored into the outbound
            // list under the same id. An existing entry keeps its folder, and port and protocol
            // default to Net.PORT and 2.
            if (entry.sendToken != null && !entry.sendToken.isEmpty() && entry.host != null && !entry.host.isEmpty()) {
                Pc outbound = pc(entry.id);
                if (outbound == null) {
                    outbound = new Pc();
                    outbound.id = entry.id;
                    outbound.folder = "";
                }
                outbound.name = entry.name;
                outbound.host = entry.host;
                outbound.port = entry.port > 0 ? entry.port : Net.PORT;
                outbound.token = entry.sendToken;
                outbound.platform = entry.platform;
                outbound.proto = entry.proto > 0 ? entry.proto : 2;
                upsert(outbound);
            }
            return entry;
        }
    }

    /**
     * A lighter pairing that sets only the token hash and last-seen time. The name and folder are
     * set only when the entry is created.
     */
    public void setInboundHash(String deviceId, String name, String token) {
        synchronized (lock) {
            List<Inbound> arr = inbound();
            Inbound entry = null;
            for (Inbound item : arr) if (deviceId.equals(item.id)) entry = item;
            if (entry == null) {
                entry = new Inbound();
                entry.id = deviceId;
                entry.name = name;
                entry.folder = Inbox.safeFolder(name);
                arr.add(entry);
            }
            entry.tokenHash = hash(token);
            entry.lastSeen = System.currentTimeMillis();
            saveInbound(arr);
        }
    }

    /**
     * Counters are updated on the caller's object and then copied to the stored entry with the
     * same id, which keeps its own token and address. If no stored entry matches, the list is
     * saved unchanged.
     */
    public void touch(Inbound entry, long bytes) {
        synchronized (lock) {
            entry.files++;
            entry.bytes += bytes;
            entry.lastSeen = System.currentTimeMillis();
            List<Inbound> arr = inbound();
            for (int i = 0; i < arr.size(); i++)
                if (arr.get(i).id.equals(entry.id)) { Inbound s = arr.get(i); s.files = entry.files; s.bytes = entry.bytes; s.lastSeen = entry.lastSeen; }
            saveInbound(arr);
        }
    }

    /**
     * Hex-encodes the 32-byte SHA-256 digest, with the buffer sized for two characters per byte.
     * Any failure returns an empty string.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) out.append(Codes.hexByte(b));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 32 SecureRandom bytes in URL-safe Base64 without padding or line breaks, which gives 43
     * characters.
     */
    public static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String cap(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * A known computer that files can be sent to, stored under the "pcs" key.
     */
    public static final class Pc {
        String id;
        String name;
        String host;
        int port;
        String folder;
        String token;
        String platform;
        int proto = 0;

        /**
         * Missing string keys read as "", a missing port as Net.PORT and a missing protocol as 0.
         */
        public static Pc of(JSONObject obj) {
            Pc entry = new Pc();
            entry.id = obj.optString("id");
            entry.name = obj.optString("name");
            entry.host = obj.optString("host");
            entry.port = obj.optInt("port", Net.PORT);
            entry.folder = obj.optString("folder");
            entry.token = obj.optString("token");
            entry.platform = obj.optString("platform");
            entry.proto = obj.optInt("proto", 0);
            return entry;
        }

        /**
         * True only when a token, a host and a positive port are all present.
         */
        public boolean canSend() {
            return token != null && !token.isEmpty() && host != null && !host.isEmpty() && port > 0;
        }

        /**
         * platform is written as "" when null so it round-trips through of(). The put calls are
         * chained in one try, so an exception leaves the object partly filled.
         */
        public JSONObject json() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id)
                        .put("name", name)
                        .put("host", host)
                        .put("port", port)
                        .put("folder", folder)
                        .put("token", token)
                        .put("platform", platform == null ? "" : platform)
                        .put("proto", proto);
            } catch (Exception ignored) {
            }
            return obj;
        }
    }

    /**
     * A device that has paired to send files here: its token hash, the reverse address and token
     * for sending back, and running file and byte counters.
     */
    public static final class Inbound {
        String id, name, folder, platform, tokenHash;
        String host, sendToken;
        int port, files, proto;
        long bytes, lastSeen;

        /**
         * Missing keys read as "" for strings and 0 for numbers, so an old record without host or
         * sendToken is never mirrored by pairIn.
         */
        public static Inbound of(JSONObject obj) {
            Inbound entry = new Inbound();
            entry.id = obj.optString("id");
            entry.name = obj.optString("name");
            entry.folder = obj.optString("folder");
            entry.platform = obj.optString("platform");
            entry.tokenHash = obj.optString("tokenHash");
            entry.host = obj.optString("host");
            entry.sendToken = obj.optString("sendToken");
            entry.port = obj.optInt("port");
            entry.files = obj.optInt("files");
            entry.proto = obj.optInt("proto");
            entry.bytes = obj.optLong("bytes");
            entry.lastSeen = obj.optLong("lastSeen");
            return entry;
        }

        public JSONObject json() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id)
                        .put("name", name)
                        .put("folder", folder)
                        .put("platform", platform)
                        .put("tokenHash", tokenHash)
                        .put("host", host)
                        .put("sendToken", sendToken)
                        .put("port", port)
                        .put("files", files)
                        .put("proto", proto)
                        .put("bytes", bytes)
                        .put("lastSeen", lastSeen);
            } catch (Exception ignored) {
            }
            return obj;
        }
    }
}

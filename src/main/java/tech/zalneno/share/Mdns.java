/*
 * Advertises this device over DNS-SD and browses for peers of the same type, passing each resolved
 * peer to the Listener. start() registers and then begins discovery. stop() drops pending resolve
 * retries, stops discovery and unregisters. Every resolved service becomes a Net.Found whose TXT
 * values override the defaults; entries with no id, or with this device's id, are dropped. Errors
 * are swallowed throughout, so a missing NsdManager or a rejected call silently leaves the feature
 * inactive.
 */
package tech.zalneno.share;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** mDNS advertise + discover (_zalneno-share._tcp). */
final class Mdns {
  /**
   * No de-duplication happens here, so the same peer may be reported again when it is found again.
   */
  public interface Listener { void onFound(Net.Found f); }

  private final NsdManager nsd; private final Prefs prefs; private final Listener listener;
  /**
   * Both listeners are kept so that stop() can hand the same objects back to NsdManager.
   */
  private NsdManager.RegistrationListener registration; private NsdManager.DiscoveryListener discovery;
  static final String TYPE = "_zalneno-share._tcp.";
  /**
   * Holds the delayed re-resolves; stop() clears it.
   */
  private final Handler retry = new Handler(Looper.getMainLooper());

  public Mdns(Context ctx, Prefs prefs, Listener l) {
    this.nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE); this.prefs = prefs; this.listener = l;
  }

  public void advertise() {
    if (nsd == null) return;
    try {
      NsdServiceInfo info = new NsdServiceInfo();
      // Only ASCII letters, digits, hyphen and underscore survive, capped at 20 characters, then a
      // hyphen and up to 12 id characters are appended. "My Phone!" with id "0123456789abcdef"
      // gives "MyPhone-0123456789ab". A fully non-Latin name leaves just "-" and the id prefix.
      String safeName = prefs.deviceName().replaceAll("[^A-Za-z0-9\\-_]", "");
      if (safeName.length() > 20) safeName = safeName.substring(0, 20);
      safeName += "-" + prefs.deviceId().substring(0, Math.min(12, prefs.deviceId().length()));
      info.setServiceName(safeName); info.setServiceType(TYPE); info.setPort(prefs.port());
      // Attributes are set in order, so one that throws skips the rest, while registration still
      // goes ahead.
      try { info.setAttribute("id", prefs.deviceId()); info.setAttribute("ver", BuildConfig.VERSION_NAME); info.setAttribute("proto", "2"); info.setAttribute("name", prefs.deviceName()); } catch (Exception ex) {}
      // Registration results are not acted on.
      registration = new NsdManager.RegistrationListener() {
        public void onServiceRegistered(NsdServiceInfo i) {}
        public void onRegistrationFailed(NsdServiceInfo i, int code) {}
        public void onServiceUnregistered(NsdServiceInfo i) {}
        public void onUnregistrationFailed(NsdServiceInfo i, int code) {}
      };
      nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
    } catch (Exception ignored) {}
  }

  public void browse() {
    if (nsd == null) return;
    try {
      discovery = new NsdManager.DiscoveryListener() {
        public void onDiscoveryStarted(String t) {}
        // This device's own advertisement also arrives here; it is filtered out after resolving.
        public void onServiceFound(NsdServiceInfo svc) {
          try {
            nsd.resolveService(svc, new NsdManager.ResolveListener() {
              // Only one resolve runs at a time, so one that finds another active is tried again
              // shortly; any other failure is ignored, and that service is not reported.
              public void onResolveFailed(NsdServiceInfo i, int code) {
                // The retry re-enters onServiceFound with a fresh ResolveListener and repeats
                // every 200 ms while the resolver stays busy.
                if (code == NsdManager.FAILURE_ALREADY_ACTIVE) retry.postDelayed(() -> onServiceFound(svc), 200);
              }
              public void onServiceResolved(NsdServiceInfo r) {
                Net.Found f = new Net.Found(); f.name = r.getServiceName(); f.port = r.getPort();
                if (r.getHost() != null) f.host = r.getHost().getHostAddress();
                try {
                  Map<String, byte[]> attrs = r.getAttributes();
                  // Missing id or ver become "", an empty name keeps the service name, and a
                  // missing or non-numeric proto makes parseInt throw, so the value is 2.
                  if (attrs != null) { f.id = bytesToString(attrs.get("id")); f.ver = bytesToString(attrs.get("ver")); f.name = orDefault(bytesToString(attrs.get("name")), f.name); try { f.proto = Integer.parseInt(bytesToString(attrs.get("proto"))); } catch (Exception perr) { f.proto = 2; } }
                } catch (Exception ignored) {}
                // Because a missing id reads as "", peers that did not publish an id are never
                // reported.
                if (f.id != null && !f.id.isEmpty() && !f.id.equals(prefs.deviceId()) && listener != null) listener.onFound(f);
              }
            });
          } catch (Exception ignored) {}
        }
        public void onServiceLost(NsdServiceInfo s) {}
        public void onDiscoveryStopped(String t) {}
        public void onStartDiscoveryFailed(String t, int e) {}
        public void onStopDiscoveryFailed(String t, int e) {}
      };
      nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    } catch (Exception ignored) {}
  }

  /** attribute bytes → String with null protection */
  private static String bytesToString(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }
  /** fallback for an empty TXT value */
  private static String orDefault(String s, String d) { return s == null || s.isEmpty() ? d : s; }

  public void start() { advertise(); browse(); }
  public void stop() {
    // Pending retries are removed first, so none can start a resolve after discovery stops.
    retry.removeCallbacksAndMessages(null);
    try { if (nsd != null && discovery != null) nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
    // Each teardown call is guarded on its own, so a failure stopping discovery does not skip
    // unregistering.
    try { if (nsd != null && registration != null) nsd.unregisterService(registration); } catch (Exception ignored) {}
  }
}

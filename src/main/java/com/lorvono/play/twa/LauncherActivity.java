/*
 * Chooses which HTTPS origin the app opens. A deep link to a known origin is used at once.
 * Otherwise a splash is shown while a background thread pings the primary origin and the ordered
 * route list in parallel, then picks one by priority and deadline. The choice lands in
 * activeBaseUrl, which h() turns into the launch URI after proceedToApp calls l() once on the main
 * thread. The same thread then fetches a route card from the chosen origin, checks its P-256
 * signature against the embedded key, and saves a newer origin list to shared preferences for
 * later launches, isKnownRoute and getCandidateRoutes.
 */
package com.lorvono.play.twa;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import f.r;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import n.J;
import n.h_2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the Launcher activity for the application.
 *
 * Probes the known routes, picks the first reachable one and hands it to the inherited launcher.
 * Get the currently active URL to load with {@link #h()}.
 */
public class LauncherActivity extends h_2 {

  // Built-in routes; the first one is probed with priority.
  static final String[] primaryRoutes = {
      "https://primary.example",
      "https://mirror-one.example",
      "https://mirror-two.example",
  };

  // Used as the route list when no signed route list has been saved yet.
  static final String[] fallbackRoutes = {
      "https://fallback.example",
  };

  /**
   * Preference file holding lastGood (the last origin chosen from the list after a ping), v
   * (version of the stored route card) and targets (a JSON array string of origins).
   */
  private static final String PREFS = "dm_routes";
  private static final String PREF_LAST_GOOD = "lastGood";
  private static final String PREF_V = "v";
  private static final String PREF_TARGETS = "targets";

  // P-256 public key that signs the route card served at /app/routes.
  private static final String ROOT_PUB_X509_B64 =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1A/gBw0/ralMfieH2PzPTxMCgPg5Huy5Yd"
    + "ngXZwoqsevPFlJ0CqOEzEjCnJhgom1OXYqlQ2hQ7vjeIQVWGKocQ==";

  /**
   * Lets the probe thread post proceedToApp back to the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Written by the probe thread or the deep-link path and read by h() on the main thread; volatile
   * makes the probe thread's write visible there. It is null until a route is chosen.
   */
  private volatile String activeBaseUrl;
  /**
   * Only read and written on the main thread, in onCreate and proceedToApp.
   */
  private boolean launchStarted;

  // ---------------------------------------------------------------------------------------------
  // Launch
  // ---------------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Above API 26 request user portrait; otherwise leave the orientation unspecified.
    setRequestedOrientation(
        Build.VERSION.SDK_INT > Build.VERSION_CODES.O
            ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    super.onCreate(savedInstanceState);

    // Stops before probing if the activity is already finishing or a launch has begun.
    if (isFinishing() || launchStarted) return;

    Uri data = getIntent() != null ? getIntent().getData() : null;
    if (data != null && isKnownRoute(originOf(data))) {
      // A deep link into a known route loads it directly.
      activeBaseUrl = originOf(data);
      proceedToApp();
      return;
    }

    // Otherwise show the splash and probe the routes in the background.
    showSplashScreen();
    // The thread ends by posting proceedToApp, so the splash stays up until a route is chosen.
    new Thread(this::probeRoutes, "dm-probe").start();
  }

  @Override
  protected Uri h() {
    // A deep link whose origin is known keeps its own path and query.
    Uri launch = getIntent() != null ? getIntent().getData() : null;
    if (launch == null || !isKnownRoute(originOf(launch))) {
      // No trusted deep link: open the dashboard on the probed route.
      String base = activeBaseUrl != null ? activeBaseUrl : primaryRoutes[0];
      launch = Uri.parse(base + "/Dashboard.aspx");
    }
    // The parameter is appended to every launch URI, deep links included.
    return launch.buildUpon()
        .appendQueryParameter("dmapp", "13")
        .build();
  }

  @Override
  protected boolean n() {
    return false;
  }

  // ---------------------------------------------------------------------------------------------
  // Probe: parallel pings over all candidates, then load ONE origin for the session
  // ---------------------------------------------------------------------------------------------

  private void probeRoutes() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    List<String> targets = buildRouteList(prefs);

    // The primary route plus the ordered route list.
    Set<String> unique = new LinkedHashSet<>();
    // LinkedHashSet keeps insertion order and drops repeats, so each origin is pinged once even if
    // the saved list also holds the primary.
    unique.add(primaryRoutes[0]);
    unique.addAll(targets);

    // One thread per origin, so all pings start together; the set always holds the primary, so the
    // pool size is at least 1.
    ExecutorService pool = Executors.newFixedThreadPool(unique.size());
    Map<String, Future<Boolean>> futures = new LinkedHashMap<>();
    for (String origin : unique) {
      futures.put(origin, pool.submit(() -> pingRoute(origin)));
    }

    // Staggered/hierarchical resolution: if primary answers in its short grace window use it,
    // otherwise wait for the next-priority route, up to the hard ceiling. Deterministic, no race.
    String chosen = null;
    long start = System.currentTimeMillis();
    // The primary gets up to 1500 ms, but a ping that fails early returns false at once and moves
    // straight to the list.
    if (awaitTrue(futures.get(primaryRoutes[0]), 1500)) {
      chosen = primaryRoutes[0];
    } else {
      for (String t : targets) {
        // The 2500 ms budget counts from start, including the primary's wait. Example: primary
        // 1500 ms plus 600 ms on the first target leaves 400 ms for the second. Once the budget is
        // spent, a zero wait only accepts a ping that has already finished true.
        long remaining = 2500 - (System.currentTimeMillis() - start);
        if (awaitTrue(futures.get(t), Math.max(remaining, 0))) {
          chosen = t;
          break;
        }
      }
      // Only a route chosen from the list is saved; when the primary wins, lastGood is left
      // unchanged.
      if (chosen != null) prefs.edit().putString(PREF_LAST_GOOD, chosen).apply();
    }
    // Interrupts pings still running; their results are no longer read.
    pool.shutdownNow();

    if (chosen == null) {
      // Nothing answered: use the last good route, else the first candidate, else the primary.
      String last = prefs.getString(PREF_LAST_GOOD, null);
      // These fallbacks are taken without a successful ping in this run.
      chosen = last != null ? last : (!targets.isEmpty() ? targets.get(0) : primaryRoutes[0]);
    }

    activeBaseUrl = chosen;
    // activeBaseUrl is set before the post, so h() sees the chosen route when proceedToApp runs.
    mainHandler.post(() -> proceedToApp());

    // Refresh the saved route list for future launches.
    fetchSignedRoutes(chosen, prefs);
  }

  private static List<String> buildRouteList(SharedPreferences prefs) {
    List<String> list = new ArrayList<>(readSavedTargets(prefs));
    if (list.isEmpty()) {
      // Fallbacks replace the saved list only when it holds no valid entry; they are never merged
      // with it.
      for (String t : fallbackRoutes) list.add(t);
    }
    // Put the most recently good route first.
    String last = prefs.getString(PREF_LAST_GOOD, null);
    // Example: saved [A, B, C] with lastGood C gives [C, A, B]; a lastGood absent from the list is
    // not added.
    if (last != null && list.remove(last)) list.add(0, last);
    return list;
  }

  private static boolean awaitTrue(Future<Boolean> f, long maxMs) {
    try {
      // A timeout, interruption, exception inside the ping or missing future all count as false.
      return f != null && Boolean.TRUE.equals(f.get(maxMs, TimeUnit.MILLISECONDS));
    } catch (Exception ignored) {
      return false;
    }
  }

  // Accepts only bare https origins (no path, query, fragment or user info).
  static boolean isPlainOrigin(String u) {
    if (u == null) return false;
    Uri x = Uri.parse(u);
    return "https".equals(x.getScheme())
        && x.getHost() != null && !x.getHost().isEmpty()
        && (x.getPath() == null || x.getPath().isEmpty() || "/".equals(x.getPath()))
        && x.getQuery() == null && x.getFragment() == null && x.getUserInfo() == null;
  }

  // ---------------------------------------------------------------------------------------------
  // Probe / signed-relay primitives
  // ---------------------------------------------------------------------------------------------

  private boolean isKnownRoute(String origin) {
    // Runs on the main thread and reads preferences on each call.
    if (origin == null) return false;
    for (String p : primaryRoutes) if (p.equals(origin)) return true;
    for (String f : fallbackRoutes) if (f.equals(origin)) return true;
    return readSavedTargets(getSharedPreferences(PREFS, MODE_PRIVATE)).contains(origin);
  }

  // Task body for the parallel probe.
  private static Boolean pingRoute(String origin) {
    return isPingOk(origin);
  }

  private static boolean isPingOk(String origin) {
    // The 200-byte cap makes a larger reply count as a failed ping.
    String body = fetchText(origin + "/app/ping", 200);
    // The body must contain that exact substring, spacing included; it is not parsed as JSON.
    return body != null && body.contains("\"app\":\"99\"");
  }

  private static List<String> readSavedTargets(SharedPreferences prefs) {
    List<String> out = new ArrayList<>();
    try {
      // A missing key yields an empty list; a parse error is swallowed, keeping any entries
      // already collected.
      JSONArray a = new JSONArray(prefs.getString(PREF_TARGETS, "[]"));
      for (int i = 0; i < a.length(); i++) {
        String s = a.getString(i);
        if (isPlainOrigin(s)) out.add(s);
      }
    } catch (Exception ignored) { }
    return out;
  }

  // Only store a route card that carries a valid signature and a strictly newer version.
  private static void fetchSignedRoutes(String origin, SharedPreferences prefs) {
    try {
      String body = fetchText(origin + "/app/routes", 4096);
      if (body == null) return;
      JSONObject card = new JSONObject(body);
      // The card is a JSON object whose fields p and s hold the base64 payload and signature.
      byte[] payloadBytes = Base64.decode(card.getString("p"), Base64.DEFAULT);
      byte[] sig = Base64.decode(card.getString("s"), Base64.DEFAULT);
      // The signature covers the raw decoded payload bytes, so the payload is parsed only after it
      // verifies.
      if (!verifySignature(payloadBytes, sig)) return;
      JSONObject payload = new JSONObject(new String(payloadBytes, "UTF-8"));
      // With no stored version the default is 0, so the first card must carry v of at least 1; an
      // older or equal card is dropped.
      if (payload.getInt("v") <= prefs.getInt(PREF_V, 0)) return;
      JSONArray targets = payload.getJSONArray("targets");
      JSONArray filtered = new JSONArray();
      for (int i = 0; i < targets.length(); i++) {
        String t = targets.getString(i);
        if (isPlainOrigin(t)) filtered.put(t);
      }
      // An all-invalid list is rejected, so saved targets are never replaced by an empty array.
      if (filtered.length() == 0) return;
      // Version and targets go in one edit, so they are stored together.
      prefs.edit()
           .putInt(PREF_V, payload.getInt("v"))
           .putString(PREF_TARGETS, filtered.toString())
           .apply();
    } catch (Exception ignored) { }
  }

  static boolean verifySignature(byte[] payload, byte[] sig) {
    try {
      if (sig.length != 64) return false; // fleet signs IEEE P1363 (r||s); we need DER for JCA.
      KeyFactory kf = KeyFactory.getInstance("EC");
      PublicKey pub = kf.generatePublic(
          new X509EncodedKeySpec(Base64.decode(ROOT_PUB_X509_B64, Base64.DEFAULT)));
      Signature v = Signature.getInstance("SHA256withECDSA");
      v.initVerify(pub);
      v.update(payload);
      // Any key, provider or encoding error lands in the catch and reads as an invalid signature.
      return v.verify(toDerSignature(sig));
    } catch (Exception e) {
      return false;
    }
  }

  // IEEE P1363 (r||s) -> ASN.1 DER ECDSA-Sig-Value for JCA verification.
  private static byte[] toDerSignature(byte[] p1363) {
    // r is the first 32 bytes and s the last 32, each a big-endian unsigned value.
    byte[] r = toDerInteger(p1363, 0);
    byte[] s = toDerInteger(p1363, 32);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x30);
    // Each INTEGER is at most 35 bytes (tag, length, 33 content), so the sequence body is at most
    // 70 bytes and fits the one-byte length form.
    out.write(r.length + s.length);
    out.write(r, 0, r.length);
    out.write(s, 0, s.length);
    return out.toByteArray();
  }

  private static byte[] toDerInteger(byte[] p1363, int off) {
    int start = off, end = off + 32;
    while (start < end - 1 && p1363[start] == 0) start++;
    // DER integers are signed, so a first byte with its top bit set needs a 0x00 prefix. Example:
    // bytes 00 00 85 … give start two bytes in, len 30 + 1 = 31, output 02 1F 00 85 ….
    boolean pad = (p1363[start] & 0x80) != 0;
    int len = (end - start) + (pad ? 1 : 0);
    byte[] out = new byte[2 + len];
    out[0] = 0x02;
    out[1] = (byte) len;
    int i = 2;
    if (pad) out[i++] = 0x00;
    System.arraycopy(p1363, start, out, i, end - start);
    return out;
  }

  private static String fetchText(String url, int cap) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      // Connect and read timeouts are separate, so one ping can outlast the probe's 2500 ms
      // budget; its result is then ignored.
      c.setConnectTimeout(2500);
      c.setReadTimeout(2500);
      c.setUseCaches(false);
      // A redirect arrives as a non-200 code and yields null.
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("Cache-Control", "no-store");
      if (c.getResponseCode() != 200) return null;
      InputStream in = c.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      while ((n = in.read(chunk)) > 0) {
        buf.write(chunk, 0, n);
        // Passing the cap returns null rather than a truncated body.
        if (buf.size() > cap) return null;
      }
      return buf.toString("UTF-8");
    } catch (Exception ignored) {
      return null;
    } finally {
      // Runs on every exit, including the early null returns.
      if (c != null) c.disconnect();
    }
  }

  // Derive a validation origin (scheme://host[:port]) from any URI, or null if not plain HTTPS.
  static String originOf(Uri u) {
    if (u == null || u.getScheme() == null || u.getHost() == null) return null;
    if (!"https".equals(u.getScheme())) return null;
    int port = u.getPort();
    String authority = (port <= 0 || port == 443) ? u.getHost() : (u.getHost() + ":" + port);
    return "https://" + authority;
  }

  /**
   * Shows the logo centered on the background color while the routes are probed. Built in code
   * rather than from a layout resource.
   */
  private void showSplashScreen() {
    try {
      FrameLayout root = new FrameLayout(this);
      root.setBackgroundColor(getResources().getColor(R.color.splash_background));
      ImageView logoView = new ImageView(this);
      logoView.setImageResource(R.drawable.splash_logo);
      // CENTER_INSIDE: center the logo at its native size; only scale it down if it would clip.
      logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER);
      root.addView(logoView, lp);
      // Any failure while building the views falls to the catch below.
      setContentView(root);
    } catch (Exception e) {
      // A flat dark fill is the last resort.
      getWindow().getDecorView().setBackgroundColor(Color.parseColor("#272727"));
    }
  }

  /**
   * Hand the navigation to the inherited launcher, which loads {@link #h()}. Runs at most once.
   */
  private void proceedToApp() {
    // Later calls, such as a second posted call, return here without calling l().
    if (launchStarted || isFinishing()) return;
    launchStarted = true;
    l();
  }

  @Override
  protected J c() {
    return new J(this) {
      @Override
      public void r(r session,
                               e.b_2 twaProviderPicker,
                               o.e_2 fallbackStrategy,
                               Runnable closeTabFallback,
                               J.a_2 brandingProvider) {
        // Pass all candidate routes to the session before launching.
        session.d(getCandidateRoutes());
        // session.d runs first, so the list is handed over before the inherited r runs.
        super.r(session, twaProviderPicker, fallbackStrategy, closeTabFallback, brandingProvider);
      }
    };
  }

  private List<String> getCandidateRoutes() {
    // Order is primaries, then fallbacks, then saved targets, with repeats dropped.
    Set<String> origins = new LinkedHashSet<>();
    for (String p : primaryRoutes) origins.add(p);
    for (String f : fallbackRoutes) origins.add(f);
    origins.addAll(readSavedTargets(getSharedPreferences(PREFS, MODE_PRIVATE)));
    // The launch URL's own origin is left out of the list.
    String current = originOf(h());
    if (current != null) origins.remove(current);
    return new ArrayList<>(origins);
  }

}

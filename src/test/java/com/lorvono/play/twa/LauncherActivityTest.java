/*
 * Drives LauncherActivity under Robolectric against a local RouteServer and the "dm_routes"
 * preferences. It checks the route opened, the splash, deep links, the origins the session trusts,
 * refused route cards and the origin helpers. Robolectric gives each test fresh preferences, and
 * where no RouteServer is built, no route answers.
 */
package com.lorvono.play.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import n.J;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routes.RouteServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("dm_routes", 0);
  }

  /**
   * Start.launch waits for the dm-probe thread and idles the main looper, so the started intent is
   * the one chosen after probing.
   */
  private static String launchedUri(Intent intent) throws Exception {
    return shadowOf(Start.launch(intent)).getNextStartedActivity().getDataString();
  }

  /**
   * Builds a route card as JSON with the base64 payload under p and, under s, signatureBytes bytes
   * all set to one fixed value; callers expect these cards to be refused.
   */
  private static String card(String payload, int signatureBytes) {
    byte[] signature = new byte[signatureBytes];
    Arrays.fill(signature, (byte) 0x11);
    return "{\"p\":\"" + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP)
        + "\",\"s\":\"" + Base64.encodeToString(signature, Base64.NO_WRAP) + "\"}";
  }

  @Test
  public void homeLaunchWithPrimaryUpShowsSplashThenOpensPrimaryOnce() throws Exception {
    try (RouteServer routes =
        new RouteServer(Set.of("primary.example", "fallback.example"), Map.of())) {
      LauncherActivity activity = Start.launch(Start.home());
      ViewGroup content = activity.findViewById(android.R.id.content);
      FrameLayout splash = (FrameLayout) content.getChildAt(0);
      assertEquals(activity.getColor(R.color.splash_background),
          ((ColorDrawable) splash.getBackground()).getColor());
      ImageView logo = (ImageView) splash.getChildAt(0);
      assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
      assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity);

      assertEquals("https://primary.example/Dashboard.aspx?dmapp=13",
          shadowOf(activity).getNextStartedActivity().getDataString());
      // proceedToApp is private, so reflection calls it a second time; no further activity may
      // start, which keeps the launch to one.
      Method proceed = LauncherActivity.class.getDeclaredMethod("proceedToApp");
      proceed.setAccessible(true);
      proceed.invoke(activity);
      assertNull(shadowOf(activity).getNextStartedActivity());
      // A primary that answers leaves lastGood unset.
      assertNull(prefs().getString("lastGood", null));
    }
  }

  @Test
  public void primaryDownOpensFirstListedRouteThatAnswersElseLastGoodElseFirstListed()
      throws Exception {
    // With nothing answering and nothing saved, the fallback Dashboard opens and is not recorded
    // as lastGood.
    assertEquals("https://fallback.example/Dashboard.aspx?dmapp=13", launchedUri(Start.home()));
    assertNull(prefs().getString("lastGood", null));
    // When nothing answers, a saved lastGood wins over the fallback, though it never answered
    // here.
    prefs().edit().putString("lastGood", "https://mirror-one.example").apply();
    assertEquals("https://mirror-one.example/Dashboard.aspx?dmapp=13", launchedUri(Start.home()));

    try (RouteServer routes = new RouteServer(Set.of("fallback.example"), Map.of())) {
      assertEquals("https://fallback.example/Dashboard.aspx?dmapp=13", launchedUri(Start.home()));
    }
    // A route that answered is saved as lastGood in its bare origin form.
    assertEquals("https://fallback.example", prefs().getString("lastGood", null));

    // Saved targets [A, B, C] with lastGood C are tried as C, A, B.
    prefs().edit().putString("lastGood", "https://c.example")
        .putString("targets", "[\"https://a.example\",\"https://b.example\",\"https://c.example\"]")
        .apply();
    try (RouteServer routes = new RouteServer(Set.of("a.example", "c.example"), Map.of())) {
      // C opens though A also answers, because lastGood is tried first.
      assertEquals("https://c.example/Dashboard.aspx?dmapp=13", launchedUri(Start.home()));
    }
  }

  @Test
  public void deepLinkToKnownOriginOpensAtOnceWithItsPathAndQuery() {
    prefs().edit().putString("targets", "[\"https://a.example:8443\"]").apply();
    for (String link : new String[] {
        "https://mirror-two.example/Orders.aspx?id=7", "https://a.example:8443/Orders.aspx?id=7"}) {
      // Built without Start.launch, so there is no wait: a known-origin link must launch during
      // setup itself.
      LauncherActivity activity =
          Robolectric.buildActivity(LauncherActivity.class, Start.deepLink(link)).setup().get();
      // The link already has a query, so dmapp is appended with &, and no splash view is added.
      assertEquals(link + "&dmapp=13", shadowOf(activity).getNextStartedActivity().getDataString());
      assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
  }

  @Test
  public void deepLinkToUnknownOriginOpensTheProbedDashboard() throws Exception {
    // An origin outside the candidates is dropped along with its path, and the probed fallback
    // Dashboard opens instead.
    assertEquals("https://fallback.example/Dashboard.aspx?dmapp=13",
        launchedUri(Start.deepLink("https://evil.example/Orders.aspx?id=7")));
  }

  @Test
  public void sessionTrustsEveryCandidateOriginButTheLaunchedOne() throws Exception {
    prefs().edit()
        .putString("targets", "[\"https://a.example\",\"https://b.example\",\"https://primary.example\"]")
        .apply();
    Intent launched = shadowOf(Start.launch(Start.home())).getNextStartedActivity();
    // With nothing answering, the first saved target is launched.
    assertEquals("https://a.example/Dashboard.aspx?dmapp=13", launched.getDataString());
    // Built-in candidates come first, then saved targets not already listed, so the primary
    // appears once; the launched origin is left out.
    assertEquals(List.of("https://primary.example", "https://mirror-one.example",
            "https://mirror-two.example", "https://fallback.example", "https://b.example"),
        launched.getStringArrayListExtra(J.EXTRA_TRUSTED_ORIGINS));
  }

  @Test
  public void refusedRouteCardsLeaveTheSavedListAsItWas() throws Exception {
    prefs().edit().putInt("v", 1).putString("targets", "[\"https://b.example\"]").apply();
    String payload = "{\"v\":2,\"targets\":[\"https://a.example\"]}";
    for (String refused : new String[] {
        card(payload, 64), card(payload, 63), card(payload, 64) + " ".repeat(4096)}) {
      try (RouteServer routes =
          new RouteServer(Set.of("b.example"), Map.of("b.example", refused))) {
        // b still answers the ping, so the saved target opens even though its card is refused.
        assertEquals("https://b.example/Dashboard.aspx?dmapp=13", launchedUri(Start.home()));
      }
      // Version and targets stay as seeded, so nothing from the refused payload is applied.
      assertEquals(1, prefs().getInt("v", 0));
      assertEquals("[\"https://b.example\"]", prefs().getString("targets", null));
    }
  }

  @Test
  public void onlyBareHttpsOriginsCount() {
    assertTrue(LauncherActivity.isPlainOrigin("https://a.example"));
    assertTrue(LauncherActivity.isPlainOrigin("https://a.example:8443/"));
    // Rejected cases are null, plain http, any path, query, fragment or user info, and https with
    // no host.
    for (String notOrigin : new String[] {null, "http://a.example", "https://a.example/x",
        "https://a.example?x=1", "https://a.example#x", "https://u@a.example", "https://"}) {
      assertFalse(notOrigin, LauncherActivity.isPlainOrigin(notOrigin));
    }
    // originOf drops the default port 443 with the path and query, keeps 8443, and gives null for
    // http.
    assertEquals("https://a.example",
        LauncherActivity.originOf(Uri.parse("https://a.example:443/x?y=1")));
    assertEquals("https://a.example:8443",
        LauncherActivity.originOf(Uri.parse("https://a.example:8443/x")));
    assertNull(LauncherActivity.originOf(Uri.parse("http://a.example/x")));
  }
}

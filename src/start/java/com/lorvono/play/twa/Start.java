/*
 * The app's start in its host, Robolectric: starts LauncherActivity as the launcher would, with a
 * MAIN intent, or with a VIEW deep link given as -Dlink=URL, lets the probe finish on the main looper
 * and prints what was launched. -Dup=host,host brings the route stand-in up with those hosts answering.
 */
package com.lorvono.play.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

import n.J;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import routes.RouteServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    String link = System.getProperty("link");
    String up = System.getProperty("up");
    RouteServer routes = up == null ? null : new RouteServer(Set.of(up.split(",")), Map.of());
    try {
      Intent launched = shadowOf(launch(link == null ? home() : deepLink(link)))
          .getNextStartedActivity();
      System.out.println("launched: " + launched.getData());
      System.out.println("trusted origins: "
          + launched.getStringArrayListExtra(J.EXTRA_TRUSTED_ORIGINS));
    } finally {
      if (routes != null) routes.close();
    }
  }

  static Intent home() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  static Intent deepLink(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /** Starts LauncherActivity with intent and waits until its probe and route refresh are done. */
  static LauncherActivity launch(Intent intent) throws InterruptedException {
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent)
        .setup().get();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("dm-probe")) thread.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }
}

/*
 * Stand-in for the browser-helper library's launcher. r() starts the browser with an ACTION_VIEW
 * intent on the launch URI, carrying the origins the session trusts; the browser is another program
 * that doesn't run here, so the started intent is where the launch ends.
 */
package n;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import f.r;

public class J {

  /** The string-list extra holding the origins that the session trusts besides the launch URI's. */
  public static final String EXTRA_TRUSTED_ORIGINS = "n.J.TRUSTED_ORIGINS";

  /** Branding handed through to the browser; nothing reads it here. */
  public static class a_2 { }

  private final Activity activity;

  public J(Activity activity) {
    this.activity = activity;
  }

  public void r(r session, e.b_2 twaProviderPicker, o.e_2 fallbackStrategy,
      Runnable closeTabFallback, a_2 brandingProvider) {
    Intent intent = new Intent(Intent.ACTION_VIEW, session.uri());
    intent.putStringArrayListExtra(EXTRA_TRUSTED_ORIGINS, new ArrayList<>(session.origins()));
    activity.startActivity(intent);
  }
}

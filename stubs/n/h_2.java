/*
 * Stand-in for the browser-helper library's launcher activity, which no reachable registry serves.
 * onCreate launches at once unless n() says the subclass will call l() itself; l() builds the launch
 * for h() and hands it to the launcher that c() gives.
 */
package n;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import f.r;

public abstract class h_2 extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (n()) l();
  }

  /** The URI to launch. */
  protected abstract Uri h();

  /** Whether onCreate launches by itself. */
  protected boolean n() {
    return true;
  }

  /** The launcher for this activity. */
  protected J c() {
    return new J(this);
  }

  /** Launches h() through c(). */
  protected void l() {
    c().r(new r(h()), new e.b_2(), new o.e_2(), this::finish, new J.a_2());
  }
}

/*
 * Stand-in for the browser-helper library's launch being built: the URI to open and the extra
 * origins that the session trusts.
 */
package f;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class r {

  private final Uri uri;
  private List<String> origins = Collections.emptyList();

  public r(Uri uri) {
    this.uri = uri;
  }

  /** Sets the extra origins that the session trusts. */
  public void d(List<String> origins) {
    this.origins = origins;
  }

  public Uri uri() {
    return uri;
  }

  public List<String> origins() {
    return origins;
  }
}

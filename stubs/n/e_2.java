/*
 * Stand-in for the browser-helper library's trusted web activity service, which the browser binds
 * to; the browser doesn't run here, so the binder carries no calls.
 */
package n;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class e_2 extends Service {

  private final IBinder binder = new Binder();

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}

/*
 * Checks under Robolectric that the manifest wires up the app's components. The application class
 * it names is the one created, and a browser-style service intent resolves to DelegationService
 * and binds.
 */
package com.lorvono.play.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {

  @Test
  public void theManifestsApplicationIsCreated() {
    assertEquals(Application.class, RuntimeEnvironment.getApplication().getClass());
  }

  @Test
  public void browserFindsCreatesAndBindsTheDelegationService() {
    // Action, default category and package must all match the manifest's intent filter, or
    // resolveService returns nothing.
    Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
        .addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.lorvono.play.twa");
    assertEquals(DelegationService.class.getName(), RuntimeEnvironment.getApplication()
        .getPackageManager().resolveService(bind, 0).serviceInfo.name);
    assertNotNull(Robolectric.buildService(DelegationService.class, bind).create().get().onBind(bind));
  }
}

/*
 * Empty subclass of the platform Application class; onCreate only calls the superclass.
 */
package com.lorvono.play.twa;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

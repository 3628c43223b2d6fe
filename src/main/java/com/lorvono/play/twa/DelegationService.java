/*
 * Subclass of the imported e_2 class; onCreate only calls the superclass.
 */
package com.lorvono.play.twa;

import n.e_2;

public class DelegationService extends e_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

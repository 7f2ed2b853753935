/*
 * Keeps one process-wide KeyguardLock: disabledKeyguard creates it once and disables the lock
 * screen, and enabledKeyguard re-enables it and drops the reference so the next disable creates a
 * fresh lock.
 */
package com.wu.family.alarm;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * 静态KeyguardLock
 * 
 */
public class StaticKeyguardLock {
    // KeyguardLock
    private static KeyguardManager.KeyguardLock sLock = null;
    
    /**
     * 解除锁屏
     */
    static void disabledKeyguard(Context context) {
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (sLock == null) {
            sLock = km.newKeyguardLock("alarm");
        }
        sLock.disableKeyguard();
    }
    
    /**
     * 恢复锁屏
     */
    static void enabledKeyguard() {
        if (sLock != null) {
            sLock.reenableKeyguard();
            sLock = null;
        }
    }
}

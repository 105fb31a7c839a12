/*
 * Replaces the JVM-wide security manager so that System.exit throws Exit instead of ending the
 * run, and every other permission check passes; install it just before the call under test and
 * remove it afterwards.
 */
package com.brileria.ppa;

import java.security.Permission;

/**
 * Turns System.exit into an ExitTrap.Exit exception, so a test can check what ran before it.
 */
public final class ExitTrap extends SecurityManager {
    public static final class Exit extends SecurityException {
    }

    public static void install() {
        System.setSecurityManager(new ExitTrap());
    }

    public static void remove() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        throw new Exit();
    }

    @Override
    public void checkPermission(Permission perm) {
    }
}

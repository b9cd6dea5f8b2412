/*
 * Intercepts only exit requests. When System.out is a ThreadLocalPrintStream with a scriptlet
 * running on the current thread, checkExit throws ScriptletExited, which the code running the
 * scriptlet can catch. Permission checks go to the previous manager, or are allowed when there was
 * none.
 */
package com.raldanor.common.strategy.scriptlet;

import java.security.Permission;

/**
 * Security manager installed by the scriptlet strategy: a scriptlet calling
 * <code>System.exit(n)</code> ends with a {@link ScriptletExited} of status n instead of stopping
 * the JVM. Every other check goes to the security manager installed before, if any, and is
 * allowed otherwise.
 */
class ScriptletSecurityManager extends SecurityManager {

    /** The security manager installed before this one, possibly null. */
    private final SecurityManager previous;

    ScriptletSecurityManager(final SecurityManager previous) {
        this.previous = previous;
    }

    @Override
    public void checkExit(final int status) {
        if (System.out instanceof ThreadLocalPrintStream && ((ThreadLocalPrintStream) System.out).isRunningScriptlet()) {
            throw new ScriptletExited(status);
        }
        // Outside a scriptlet, the inherited check goes through checkPermission, so the previous
        // manager decides the exit.
        super.checkExit(status);
    }

    @Override
    public void checkPermission(final Permission perm) {
        if (previous != null) {
            previous.checkPermission(perm);
        }
    }

    @Override
    public void checkPermission(final Permission perm, final Object context) {
        if (previous != null) {
            previous.checkPermission(perm, context);
        }
    }
}

/*
 * SecurityException that carries an exit status. toString prints only the simple class name and
 * the status, for example ScriptletExited: status<3>.
 */
package com.raldanor.common.strategy.scriptlet;

final class ScriptletExited
        extends SecurityException {

    private final int status;

    ScriptletExited(final int status) {
        this.status = status;
    }

    int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append(": status<")
                .append(status)
                .append(">")
                .toString();
    }
}

package com.raldanor.common.strategy.scriptlet;

/**
 * Subclass of {@link Runnable} which adds methods to access the executed script value.
 */
public interface ScriptletRunnable extends Runnable {

    /**
     * Return the value of scriptlet execution. The method can be used only after the scriptlet
     * execution is over.
     * 
     * @return the value of execution or null.
     */
    Object getValue();

}

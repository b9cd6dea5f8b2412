/*
 * A checked exception with no message or cause of its own.
 */
package com.quaronia.dcvsm;

/**
 * A failure of the DCV Session Manager plug-in.
 */
public class DCVSMException extends Exception {

    private static final long serialVersionUID = 1L;
}

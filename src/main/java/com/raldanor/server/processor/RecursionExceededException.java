/*
 * Checked exception raised when a call chain passes its recursion limit, which the message
 * reports.
 */
package com.raldanor.server.processor;

public class RecursionExceededException extends Exception {
    int maxRecursionLevel;
    
    public RecursionExceededException(final int maxRecLev){
        super("Max recursion limit ("+maxRecLev+") has been exceeded.\n");
    }
}

/*
 * Checked exception that carries only a message, declared by both WindowsRPC methods.
 */
package com.raldanor.common.windowsrpc;

/**
 * Failure of a call to the Windows RPC service.
 */
public class RpcException extends Exception {

    private static final long serialVersionUID = 1L;

    public RpcException(String message) {
        super(message);
    }
}

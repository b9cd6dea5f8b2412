/*
 * Wraps an X509KeyManager so that the alias chosen for a handshake is always the configured one,
 * whatever the key type, issuers or socket. The certificate chain and private key are then looked
 * up in the wrapped manager under that alias.
 */
package com.raldanor.common.rmi.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always presents the key of the configured alias (EF_KEY_ALIAS), for both the
 * client and the server side of a connection; everything else goes to the wrapped key manager.
 */
final class EFKeyManager implements X509KeyManager {

    private final X509KeyManager keyManager;

    private final String alias;

    EFKeyManager(X509KeyManager keyManager, String alias) {
        this.keyManager = keyManager;
        this.alias = alias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Alias listings still come from the wrapped manager, so they may include aliases other
        // than the one that is always chosen.
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }
}

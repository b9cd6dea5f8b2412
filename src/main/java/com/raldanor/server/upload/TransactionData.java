/*
 * Per-transaction upload state kept in a static registry keyed first by session ID and then by
 * transaction ID. newData creates an entry or returns the existing one. get looks an entry up, and
 * its one-argument form scans every session. remove drops a whole session's transactions at once.
 * The registry methods are synchronized on the class, and name and hash are filled in after
 * creation.
 */
package com.raldanor.server.upload;

import java.util.HashMap;
import java.util.Map;

final class TransactionData {

    /**
     * Outer key is the session ID and inner key the transaction ID; entries stay until remove is
     * called for their session.
     */
    private static Map<String, Map<String, TransactionData>> dataMap = 
        new HashMap<String, Map<String, TransactionData>>();

    private final String sid;
    private final String tid;
    private final String spoolerUri;
    private final ClientType client;

    private String name;
    private String hash;

    private TransactionData(String sessionID, String transactionID, String spoolerUri, ClientType client) {
        this.sid = sessionID;
        this.tid = transactionID;
        this.spoolerUri = spoolerUri;
        this.client = client;
    }

    String sid() {
        return sid;
    }

    String tid() {
        return tid;
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    String getHash() {
        return hash;
    }

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getSpoolerUri() {
        return spoolerUri;
    }

    ClientType getClientType() {
        return client;
    }

    @Deprecated
    static synchronized TransactionData newData(String sessionID, String transactionID, String spoolerUri) {
        // Defaults the client type to Applet.
        return newData(sessionID, transactionID, spoolerUri, ClientType.Applet);
    }

    static synchronized TransactionData newData(String sessionID, String transactionID, String spoolerUri, ClientType clientType) {
        Map<String, TransactionData> transactions = dataMap.get(sessionID);
        if (transactions == null) {
            transactions = new HashMap<String, TransactionData>();
            dataMap.put(sessionID, transactions);
        }

        // Repeated calls are idempotent: a second newData("s1", "t1", otherUri, FineUploader)
        // returns the first object, ignoring the new URI and client type.
        TransactionData data = transactions.get(transactionID);
        if (data == null) {
            data = new TransactionData(sessionID, transactionID, spoolerUri, clientType);
            transactions.put(transactionID, data);
        }
        return data;
    }

    @Deprecated
    static synchronized TransactionData get(String transactionID) {
        // When the same transaction ID exists under several sessions, the first match in HashMap
        // iteration order is returned.
        for (Map<String, TransactionData> transactions : dataMap.values()) {
            final TransactionData data = transactions.get(transactionID);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    static synchronized TransactionData get(String sessionID, String transactionID) {
        TransactionData data = null;
        final Map<String, TransactionData> transactions = dataMap.get(sessionID);
        // Returns null when either the session or the transaction is unknown.
        if (transactions != null) {
            data = transactions.get(transactionID);
        }
        return data;
    }

    static synchronized void remove(String sessionID) {
        dataMap.remove(sessionID);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // An exact class check rather than instanceof keeps equals symmetric.
        if (other.getClass() != getClass()) {
            return false;
        }
        TransactionData td = (TransactionData) other;
        // Identity is the session and transaction IDs only, the same pair that keys the registry.
        if (this.sid.equals(td.sid) && this.tid.equals(td.tid)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of both ID hashes, consistent with equals.
        return sid.hashCode() ^ tid.hashCode();
    }
}

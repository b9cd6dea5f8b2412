package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * Just a container of helper data structures for the getting / releasing
 * of license tokens, for both the licensed client tokens and the licensed
 * remote hosts.
 */
class HostsTokenAllocationTable {

    /** logger **/
    private static final Log itsLog = LogFactory
        .getLog(HostsTokenAllocationTable.class.getName());

    /**
     * It's the list of licensed hosts.
     */
    private LinkedList<String> licensedHosts = new LinkedList<String>();

    /**
     * It's a set-like representation of the list of licensed hosts.
     * The use / fill / empty of this Set has to be in synch with the
     * licensedHosts list
     */
    private Set<String> licensedHostsSet = new HashSet<String>();

    /**
     * It's the set of unlicensed hosts.
     */
    private Set<String> unlicensedHostsSet = new LinkedHashSet<String>();

    /**
     * Purge list for unlicensed hosts and licensed hosts
     *
     * @param hostlist
     *            the hosts to keep; if null, all hosts are removed
     */
    protected synchronized void keep(Properties hostlist) {
        // A null list means no host is kept, so the licensed list, its set view and the unlicensed
        // set are all emptied together.
        if (hostlist == null) {
            // no host list: forget every host
            licensedHostsSet.clear();
            licensedHosts.clear();
            unlicensedHostsSet.clear();
            return;
        }

        // purge list for unlicensed hosts and licensed hosts
        ListIterator<String> hostsIterator = licensedHosts.listIterator();
        // Removal goes through the iterator so the list can change while it is walked. Each
        // removed host also leaves the set view, which keeps the two in step.
        while (hostsIterator.hasNext()) {
            String hostname = hostsIterator.next();
            if (!hostlist.containsKey(hostname)) {
                hostsIterator.remove();
                licensedHostsSet.remove(hostname);
            }
        }
        // Unlicensed hosts are purged the same way, through the iterator, for the same reason.
        Iterator<String> unlicHostsIterator = unlicensedHostsSet.iterator();
        while (unlicHostsIterator.hasNext()) {
            if (!hostlist.containsKey(unlicHostsIterator.next())) {
                unlicHostsIterator.remove();
            }
        }
    }

    /**
     * Gives a token to the specified host, if it has none yet
     *
     * @param host
     *            the licensed host
     * @return the total number of tokens in use
     */
    protected synchronized int getToken(String host) {
        // A void host, or one that already holds a token, is not added again. A host is therefore
        // never counted twice, and the call then only reports the total.
        if (!Utils.isVoid(host) && !hasToken(host)) {
            // add the host to the hosts that have consumed a license
            licensedHosts.add(host);
            licensedHostsSet.add(host);
            // A host that gets a token leaves the unlicensed set, so no host is ever in both.
            unlicensedHostsSet.remove(host);

            if (itsLog.isDebugEnabled()) {
                itsLog.debug("Host (" + host + ") - acquired token (" + 1
                        + ") - now total (" + licensedHosts.size() + ")");
            }
        }

        // One token per licensed host, so the list size is the number of tokens in use.
        return licensedHosts.size();
    }

    /**
     * Releases the token for the specified licensed host
     *
     * @param host
     *            the licensed host
     * @return the total number of tokens in use
     */
    protected synchronized int releaseToken(String host) {
        // A host without a token is left untouched, and the returned count does not change.
        if (!Utils.isVoid(host) && hasToken(host)) {
            itsLog.debug("Releasing license token for host (" + host + ")");

            // remove the host from those that consumed a licensed slot
            licensedHosts.remove(host);
            // The set view must follow the list. getToken never adds duplicates, so removing the
            // first list occurrence is enough.
            licensedHostsSet.remove(host);

            // the host is now accounted as unlicensed
            unlicensedHostsSet.add(host);
        }

        return licensedHosts.size();
    }

    /**
     * Releases the token for the last licensed host that got one
     *
     * @return the total number of tokens in use
     */
    protected synchronized int releaseToken() {
        try {
            // getLast throws NoSuchElementException on an empty list. That case is turned into a
            // normal result instead of an error.
            return releaseToken(licensedHosts.getLast());
        } catch (NoSuchElementException nsee) {
            // Reached only when no host holds a token, so this returns 0.
            return licensedHosts.size();
        }
    }

    /**
     * Releases the tokens for the last nrTokens licensed hosts that got them
     *
     * @param nrTokens
     *            the number of tokens to release
     * @return the total number of tokens in use
     */
    protected synchronized int releaseTokens(int nrTokens) {

        // we might be asked to release more tokens that the ones we actually
        // have available!
        int tokens = tokens();

        // release tokens starting from the most recently licensed hosts
        for (int i = 0; i < nrTokens && i < tokens; i++) {
            // Each call drops the most recently licensed host. Example: hosts a, b, c with
            // nrTokens 2 release c, then b, and return 1. A zero or negative nrTokens releases
            // nothing.
            releaseToken();
        }

        return licensedHosts.size();
    }

    /**
     * Returns whether the specified licensed host has a token
     *
     * @param host
     *            the licensed host
     * @return Returns whether the specified licensed host has a token
     */
    protected boolean hasToken(String host) {
        // Not synchronized; it only reads the set view.
        if (Utils.isVoid(host)) {
            return false;
        } else {
            return licensedHostsSet.contains(host);
        }
    }

    /**
     * Registers a new unlicensed host
     *
     * @param host
     *            the unlicensed host
     * @return the number of unlicensed hosts in use
     */
    protected synchronized int registerUnlicensedHost(String host) {
        // idempotent:
        // - if it happens to be a license application we have to remove it from
        // the list first
        // - if it's already in the unlicensedHosts list, ignore it
        if (hasToken(host)) {
            // has a token. First, release its token.
            releaseToken(host);
        } else {
            // is it already registered as unlicensed host? is so, the add is
            // ignored
            unlicensedHostsSet.add(host);
        }

        // Both branches leave the host in the unlicensed set, because releaseToken adds it there.
        return unlicensedHostsSet.size();
    }

    /**
     * Unregisters one unlicensed host
     *
     * @param host
     *            the unlicensed host
     * @return the number of unlicensed hosts in use
     */
    protected synchronized int unregisterUnlicensedHost(String host) {
        // Removing a host that is not registered has no effect.
        unlicensedHostsSet.remove(host);
        return unlicensedHostsSet.size();
    }

    /**
     * Unregisters the first nr unlicensed hosts, in registration order
     *
     * @param nr
     *            the number of hosts to remove
     * @return the number of unlicensed hosts in use
     */
    protected synchronized int unregisterUnlicensedHosts(
        int nr) {

        // we might be asked to remove more hosts than the ones we actually
        // have!
        Iterator<String> iterator = unlicensedHostsSet.iterator();
        // LinkedHashSet iterates in insertion order, so the earliest registered hosts go first.
        // Example: {a, b, c} with nr 2 leaves {c} and returns 1. An nr above the size empties the
        // set.
        for (int i = 0; i < nr && iterator.hasNext(); i++) {
            iterator.next();
            iterator.remove();
        }

        return unlicensedHostsSet.size();
    }

    /**
     * Returns whether the specified host is a not-licensed host
     *
     * @param host
     *            the unlicensed host
     * @return Returns whether the specified host is a not-licensed host
     */
    protected boolean isUnlicensedHost(String host) {
        if (Utils.isVoid(host)) {
            return false;
        } else {
            // cannot do simple set-based check: a newly added unlicensed host
            // can subsequently get a license!
            if(!hasToken(host)) {
                return unlicensedHostsSet.contains(host);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the number of unlicensed hosts
     *
     * @return the number of unlicensed hosts
     */
    protected int unlicensedHosts() {
        return unlicensedHostsSet.size();
    }

    /**
     * Returns the total number of tokens in use
     *
     * @return the total number of tokens in use
     */
    protected int tokens() {
        // one token per licensed host
        return licensedHosts.size();
    }

    /**
     * Returns an array of currently licensed hosts
     *
     * @return an array of currently licensed hosts
     */
    protected String[] hosts() {
        // toArray returns a new array in grant order. Changing the array does not change the
        // table.
        return licensedHosts.toArray(new String[licensedHosts.size()]);
    }
}

package com.raldanor.server.authorization;

/**
 * Interface of a class able to track "bad" username logins ("failed logins").
 */
public interface AccountLocker {

    /**
     * Track the username's failed login.
     * 
     * @param username
     *            the username
     */
    public void recordFailedLogin(String username);

    /**
     * 
     * @param username
     *            the username
     * @return <bold>true</bold> if the account is locked, <bold>false</bold> otherwise
     */
    public boolean isLocked(String username);

    /**
     * Reset the username's failed logins.
     * 
     * @param username
     *            the username
     */
    public void resetFailedLogins(String username);
}

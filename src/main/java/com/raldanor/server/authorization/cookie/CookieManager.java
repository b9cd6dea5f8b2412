package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

/**
 * This is a cookie manager. Methods touching the cookie tables are synchronized
 * 
 *
 */
public final class CookieManager {

    /**
     * Cookie table. Key = token ; value = CookieTableValue. Concurrent, because its values are
     * iterated outside the lock (getCookieTableValues).
     */
    private static Map<String,CookieTableValue> cookieTable =  new ConcurrentHashMap<String,CookieTableValue>();
    
    /**
     * Series ID table. Key = username ; value = seriesID
     */
    private static Map<String,String> serieIDTable = new HashMap<String,String>();
    
    /**
     *  EFLogin Cookie name
     */
    public static final String COOKIE_LOGIN_NAME = "EFLoginCookie";
    
    /**
     * Empty private constructor 
     */
    private CookieManager() {
        // empty private constructor and no space allocation
        // this class is a manager of cookies
    }
    
    /**
     * This class handle information about the entries in the cookie table
     */
    public static class CookieTableValue {
        /**
         * Entries are immutable. Renewal stores a new entry under a new token instead of updating
         * this one.
         */
        private final String username;
        private final String serieID;
        private final long expirationTime;
        
        /**
         * Constructor
         * 
         * @param username
         * @param serieID
         * @param expirationTime
         */
        private CookieTableValue(String username, String serieID, long expirationTime) {           
            this.username = username;
            this.serieID = serieID;
            this.expirationTime = expirationTime;
        }
        
        /**
         * @return username
         */
        public String getUsername() {
            return username;
        }
        
        /**
         * @return serieID
         */
        public String getSerieID() {
            return serieID;
        }
        
        /**
         * @return true if the current time > expirationTime
         */
        public boolean isExpired() {           
            // the expiration time is in second
            if ( (System.currentTimeMillis() / 1000) > expirationTime) {
                // Times are in seconds. Example: an entry created at 1000 s with age 3600 expires
                // once the clock passes 4600 s. With age 0 it counts as expired from the next
                // second on.
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    /**
     * Create an EFLogin cookie and store the cookie data into the cookie table
     * 
     * @param user
     *          the user to create the cookie for
     * @param useragent
     *          the user agent (browser)
     * @param response
     *          the <code>HttpServletResponse</code> to add the cookie
     */
    public static synchronized void createCookie(User user, String useragent, HttpServletResponse response)
    {
     // save the current user for that token into a hash table
        String username = user.getUsername();
        // A new random token is made on every create, so renewal always changes the cookie token.
        String token = generateToken();
        // the serieID of the user is reused if present, otherwise a new one is created
        String serie = generateSerie(username);
        // The hash binds username, serie and user agent. The same user and browser keep the same
        // hash across renewals for as long as the serie ID is kept.
        String cookieDataHash = digestMD5(username + "." + serie + "." + useragent);      
        Cookie cookie = new Cookie(COOKIE_LOGIN_NAME, token + "." + cookieDataHash);
        
        int cookieAge = getCookieConfig();               
        // With 0 or less, no Max-Age is set, so the browser keeps the cookie only for its session.
        if (cookieAge > 0) {
            cookie.setMaxAge(cookieAge);
        }
        
        // The path is scoped to the web application root. deleteCookie must use the same path, or
        // the browser keeps the old cookie.
        cookie.setPath("/"+ Utils.getRootContext());
        // HttpOnly keeps page scripts from reading the token.
        cookie.setHttpOnly(true);
                
        response.addCookie(cookie);
    
        CookieTableValue cookieTableValue = 
            new CookieTableValue(username, serie, (System.currentTimeMillis()/1000) + cookieAge);
        
        // The entry is keyed by token, matching the first part of the cookie value.
        cookieTable.put(token, cookieTableValue);
    }
    
    /**
     * MD5 digest method
     * 
     * @param cookieData
     * @return the digest hash
     */
    public static String digestMD5(String cookieData) {
         String cookieDataHash = null;
        
        // with the MD5 algorithm we obtain a 128 bit long hash (16 byte)
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");       
            md.reset();
            // getBytes uses the platform default charset, so the hash of a non-ASCII username
            // depends on that charset.
            md.update(cookieData.getBytes());
            byte[] cookieDataDigest = md.digest();
            // Signum 1 keeps the number positive, so toString(16) has no minus sign. Leading zero
            // bytes are lost: a digest starting with byte 0x0a gives 31 hex digits before the
            // padding below.
            BigInteger cookieDataBigInt = new BigInteger(1, cookieDataDigest);
            cookieDataHash = cookieDataBigInt.toString(16);
            // add 0 to left if the hash length is less than 32
            while (cookieDataHash.length() < 32) { cookieDataHash = "0" + cookieDataHash; }
        } catch (NoSuchAlgorithmException e) {
            // with MD5 algorithm no NoSuchAlgoritmException can occur
            LogFactory.getLog(CookieManager.class.getName()).error("The digest MD5 process failed.", e);
        }
        
        return cookieDataHash;
    }
    
    /**
     * Generate a random token (random string)
     * @return token
     */
    private static String generateToken() {
        // A UUID string has 36 characters with hyphens and no dots, so it cannot break the
        // token.dataHash split.
        return (UUID.randomUUID().toString());
    }
    
    /**
     * Get the serie for a username, generating a new one if none exists
     * @param username
     *          the username to get the serie for
     * @return serie
     * 
     */
    private static synchronized String generateSerie(String username) {
        // There is one serie ID per username, shared by all that user's cookies until
        // removeUsernameSerieID drops it.
        String serieID = serieIDTable.get(username);
        // do we have a serieID for this username? if not we need to generate it
        if (Utils.isVoid(serieID)) {
            serieID = generateToken();
            serieIDTable.put(username, serieID);
        }
            
        return serieID;
    }
    
    /**
     * Delete the cookie from client
     * @param response
     *              the <code>HttpServletResponse</code>
     */
    public static void deleteCookie(HttpServletResponse response) {
         // overwrite the cookie on the client with an empty, already expired value
        Cookie cookie = new Cookie(CookieManager.COOKIE_LOGIN_NAME, "");
        // Max-Age 0 tells the browser to delete the cookie at once.
        cookie.setMaxAge(0);
        cookie.setPath("/" + Utils.getRootContext());
        cookie.setHttpOnly(true);
        response.addCookie(cookie);      
    }
    
    /**
     * Renew a cookie
     * 
     * @param cookieToken
     * @param user
     * @param useragent
     * @param response
     *          the <code>HttpServletResponse</code>
     */
    public static synchronized void renewCookie(String cookieToken, User user, String useragent, HttpServletResponse response) {
        // renew the cookie
        cookieTable.remove(cookieToken);
        // The old token leaves the table before the new cookie is made. If the old cookie is sent
        // again, its hash matches the new entry (same serie and agent), so CookieAuthority treats
        // it as stolen.
        deleteCookie(response);

        // create a cookie and refresh the cookie table
        createCookie(user, useragent, response);   
    }

    /**
     * Get a cookie table value entry for a token
     * 
     * @param cookieToken
     *          the token to obtain the entry 
     * @return the <code>CookieTableValue</code>
     */
    public static synchronized CookieTableValue getCookieTableValue(String cookieToken) {

        return (cookieTable.get(cookieToken));
    }
    
    /**
     * @return the values of the cookie table
     */
    public static synchronized Collection<CookieTableValue> getCookieTableValues() {
        
        // This is the table's live view, not a copy. Removing through it changes the table.
        return (cookieTable.values());
    }
    
    /**
     * Remove the series for a fixed user
     * 
     * @param username
     *          the user to remove the series for
     */
    public static synchronized void removeUsernameSerieID(String username) {
        
        serieIDTable.remove(username);
    }
    
    /**
     * This method returns the number of seconds before the login cookie expires
     * 
     * @return the value of the EF_LOGIN_COOKIE property, or 0 if it is not a number
     */
    public static int getCookieConfig() {

        int i = 0;
        try {
            // A missing property reads as "0", which gives a session-only cookie.
            i = Integer.parseInt(Utils.getProperty("EF_LOGIN_COOKIE", "0"));
        } catch (NumberFormatException e) {
            // NumberFormatException set i = 0 - i.e. remove the EFLogin cookie when browser is closed or close session
        }

        return i;
    }
}

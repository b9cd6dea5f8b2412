package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.authorization.cookie.CookieAuthorizationService.NoAuthReason;
import com.raldanor.server.authorization.cookie.CookieManager.CookieTableValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>CookieAuthority</code>
 * 
 */
public class CookieAuthority implements Authority {

    /**
     * The <code>CookieAuthority</code> name
     */
    private String authorityName = "";

    /**
     * The <code>CookieAuthority</code> constructor.
     * 
     * @param name
     */
    public CookieAuthority(String name) {
        // a null or empty name is not accepted
        if (Utils.isVoid(name)) {
            throw new IllegalArgumentException("Empty authority name");
        }
        
        authorityName = name;
    } 

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.Authority#authorize(java.lang.String,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public AuthorizationService authorize(String uri,
            HttpServletRequest request, HttpServletResponse response) 
    {
        // if the user been authenticated via cookie and everything goes have not attack, then in the 
        // response we expect to have the EFLogin cookie (renewed or created)    
        User user = null;
        // The reason stays none only when the user is authenticated. Every failing branch sets a
        // reason and deletes the client cookie.
        NoAuthReason noAuthReason = NoAuthReason.none;
        String cookieTableDataHash = null;
        // The User-Agent is part of the hashed data, so the same cookie sent with a different
        // browser string fails the hash check. A missing header is concatenated as the text
        // "null".
        String useragent = request.getHeader("User-Agent");
        
        String cookieValue = getValueFromCookie(request);
        
        if (!Utils.isVoid(cookieValue)) {          
            // Split the cookie string into a token and dataHash; where
            // token = a random string represent the key to identify a login session from client
            // dataHash = username, serieID and useragent digest MD5
            StringTokenizer st = new StringTokenizer(cookieValue, ".");
            String cookieToken = null;
            String cookieDataHash = null;      
            
            try {
                // The value has the form token.dataHash, for example a UUID, a dot and 32 hex
                // digits. Any third dot-separated part is ignored.
                cookieToken = st.nextToken();
            } catch (NoSuchElementException e) {
                // This exception should not occur, but if it occur
                // cookieToken is empty string
                cookieToken = "";
            }
        
            try {
                cookieDataHash = st.nextToken();
            } catch (NoSuchElementException e) {
                // This exception should not occur, but if it occur
                // cookieDataHash is empty string
                cookieDataHash = "";
            }
            
            if (getLog().isDebugEnabled()) {
                getLog().debug("cookie value split into token and dataHash");
            }
            
            // now we can check the consistence of the cookie
            if (Utils.isVoid(cookieToken) || Utils.isVoid(cookieDataHash)) {
                // the cookie is empty!!! There is an attack ...
                if (getLog().isDebugEnabled()) {
                    getLog().debug("no match for cookie in EF cookie table. This is an attack");
                }
                
                // Deleting sends back an empty, already expired cookie, so the browser drops its
                // copy.
                CookieManager.deleteCookie(response);
                noAuthReason = NoAuthReason.attack;
            } 
            else {
                // check if cookie token match a entry in the EF cookie table
                CookieTableValue cookieTableValue = CookieManager.getCookieTableValue(cookieToken);
                if (cookieTableValue == null) {
                    // no entry match token in cookie table or the cookie token doesn't exits anymore
                    
                    // Check if the cookieDataHash is present on the cookie table, if yes then 
                    // the cookie is been stollen
                    Collection<CookieTableValue> cookieTableValuesCollection = CookieManager.getCookieTableValues();
                    // This iterates the live values of the cookie table, so itr.remove() deletes
                    // the entry from the table itself.
                    Iterator<CookieTableValue> itr = cookieTableValuesCollection.iterator();
                    String usernameStolen = null;
                    
                    while (itr.hasNext()) {
                        CookieTableValue cookieTableValueItr = itr.next();                 
                        // Each entry's hash is rebuilt with the current user agent. A match means
                        // the data part is genuine but its token is no longer in the table, and
                        // that case is treated as a stolen cookie.
                        cookieTableDataHash = CookieManager.digestMD5(cookieTableValueItr.getUsername() + "." +
                                cookieTableValueItr.getSerieID() + "." + useragent);
                        // The loop does not break, so every matching entry is removed, not just
                        // the first.
                        if (cookieTableDataHash.equals(cookieDataHash)) {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("cookie token is not present but dataHash have a match in the EF cookie table. The cookie was stolen");
                            }
                            
                            // delete the cookie from the cookie table
                            itr.remove();
                            usernameStolen = cookieTableValueItr.getUsername();
                            
                            // delete the cookie from client and return a null User to authority
                            CookieManager.deleteCookie(response);
                            noAuthReason = NoAuthReason.stolen;
                        }
                    }
                    
                    if (!Utils.isVoid(usernameStolen)) {
                        // if no other cookie exist for this username, then we need to delete 
                        // the series ID for this user
                        int usernameCount = 0;
                        // The loop stops at the first remaining entry for that user, so
                        // usernameCount is only ever 0 or 1.
                        for (CookieTableValue cookieTableValueItr : cookieTableValuesCollection) {
                            if (usernameStolen.equals(cookieTableValueItr.getUsername())) {
                                usernameCount++;
                                break;
                            }
                        }
                        // With no entries left, the user's serie ID is dropped. The next login
                        // gets a new serie, so the old data hashes no longer match any entry.
                        if (usernameCount == 0) {
                            CookieManager.removeUsernameSerieID(usernameStolen);
                        }
                    }
                    
                    // An unknown token with no hash match in the table is treated as an attack.
                    if (noAuthReason == NoAuthReason.none) {
                        // we do not found cookie in the cookie table, this is an attack
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("no match for cookie in EF cookie table. This is an attack");
                        } 
                        
                        CookieManager.deleteCookie(response);  
                        noAuthReason = NoAuthReason.attack;
                    } 
                } else {
                    // token found in cookie table, check hash
                    cookieTableDataHash = CookieManager.digestMD5(cookieTableValue.getUsername() + "." +
                            cookieTableValue.getSerieID() + "." + useragent);
                    
                    // the token exists both on the cookie and the EF cookie table, check cookie dataHash
                    if (cookieTableDataHash.equals(cookieDataHash)) {
                        // Expiry is checked only after the hash matches, so a forged cookie is
                        // reported as an attack rather than as expired.
                        if (!cookieTableValue.isExpired()) {
                            
                            String cookieTableUsername = cookieTableValue.getUsername();
                            // the user will be authenticated and the cookie will be renewed
                            // we need to create the user
                            user = new User(cookieTableUsername);
                            // The login name comes from the table entry, never from the cookie
                            // content.
                            user.setLoginName(cookieTableUsername);
                            
                            // renew the cookie
                            CookieManager.renewCookie(cookieToken, user, useragent, response);
                            if (getLog().isInfoEnabled()) {
                                getLog().debug("user (" + cookieTableUsername + ") authenticated via cookie");
                            }
                         } 
                        else {
                            // this cookie is expired or is no more supported
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("cookie is expired");
                            }
                            
                            CookieManager.deleteCookie(response);
                            noAuthReason = NoAuthReason.expired;
                        }
                    } else {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("cookie is present but dataHash doesn't match. This is an attack");
                        }
                        
                        CookieManager.deleteCookie(response);
                        noAuthReason = NoAuthReason.attack;
                    }
                }
            }
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("no match for cookie in EF cookie table. This is an attack");
            }
            
            // A missing or empty cookie is also reported as an attack.
            CookieManager.deleteCookie(response);
            noAuthReason = NoAuthReason.attack;
            
            if (getLog().isDebugEnabled()) {
                getLog().debug("cookie value is empty or null");
            }
        }
       
        // A null user makes the service deny with the reason's message. A non-null user makes it
        // grant.
        return (new CookieAuthorizationService(user, noAuthReason, authorityName));
    }
    
    /**
     * This method parse the HttpServletRequest in order to get the cookie value for the 
     * login cookie
     * 
     * @param request
     *          the <code>HttpServletRequest</code>
     * @return
     *          the value for the EFLogin cookie
     */
    private String getValueFromCookie(HttpServletRequest request) {
        // Check for client cookies
        String cookieValue = null;
        
        // getCookies returns null when the request carries no cookies.
        Cookie cookies[] = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the first cookie named EFLoginCookie is used.
                if (CookieManager.COOKIE_LOGIN_NAME.equals(cookie.getName())) {
                    cookieValue = cookie.getValue();
                    break;
                }
            }
        }
        return cookieValue;
    }
    
    /**
     * Returns the currently <code>Log</code> instance
     *
     * @return the currently Log instance or a new one
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.authorization.Authority#getUsername(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public String getUsername(HttpServletRequest request) {
        // This repeats the checks of authorize without side effects: it neither deletes nor renews
        // cookies and never edits the table. It returns "" on any failure.
        String cookieValue = getValueFromCookie(request);
        String useragent = request.getHeader("User-Agent");
        String username = "";
        
        if (!Utils.isVoid(cookieValue)) {        
            // Split the cookie string into a token and dataHash; where
            // token = a random string represent the key to identify a login session from client
            // dataHash = username, serieID and useragent digest MD5
            StringTokenizer st = new StringTokenizer(cookieValue, ".");
            String cookieToken = null;
            String cookieDataHash = null;      
            
            try {
                cookieToken = st.nextToken();
            } catch (NoSuchElementException e) {
                // This exception should not occur, but if it occur
                // cookieToken is empty string
                cookieToken = "";
            }
        
            try {
                cookieDataHash = st.nextToken();
            } catch (NoSuchElementException e) {
                // This exception should not occur, but if it occur
                // cookieDataHash is empty string
                cookieDataHash = "";
            }
            
            // now we can check the consistence of the cookie
            if (!Utils.isVoid(cookieToken) && !Utils.isVoid(cookieDataHash)) {
                // check if cookie token match a entry in the EF cookie table
                CookieTableValue cookieTableValue = CookieManager.getCookieTableValue(cookieToken);
                if (cookieTableValue != null) {
                    // token found in cookie table, check hash
                    String cookieTableDataHash = CookieManager.digestMD5(cookieTableValue.getUsername() + "." +
                            cookieTableValue.getSerieID() + "." + useragent);
                    
                    // the token exists both on the cookie and the EF cookie table, check cookie dataHash
                    if (cookieTableDataHash.equals(cookieDataHash) && !cookieTableValue.isExpired()) {                  
                        // A username is returned only when the hash matches and the entry is
                        // unexpired.
                        username = cookieTableValue.getUsername();
                    }
                }
            }
        }
        return username;
    }
}

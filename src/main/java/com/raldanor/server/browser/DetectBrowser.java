package com.raldanor.server.browser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

/**
 * Turns User-Agent strings into BrowserInfo objects and caches one per string, up to CACHE_SIZE.
 */
public final class DetectBrowser {

    private static final String USER_AGENT = "User-Agent";
    private static final int CACHE_SIZE = 10000;
    /**
     * The cache is keyed by the raw header text. Entries are added, up to CACHE_SIZE of them, but
     * never removed.
     */
    private static final Map<String, BrowserInfo> BROWSER_INFO_MAP = new ConcurrentHashMap<String, BrowserInfo>();

    private DetectBrowser() {
        // must not be instantiated
    }

    public static BrowserInfo parse(final HttpServletRequest request) {
        String userAgent = request.getHeader(USER_AGENT);

        if (userAgent == null) {
            // A missing header becomes "" because ConcurrentHashMap rejects null keys.
            userAgent = "";
        }

        return parse(userAgent);
    }

    public static BrowserInfo parse(final String userAgent) {

        BrowserInfo browserInfo = BROWSER_INFO_MAP.get(userAgent);

        // The lookup and store are not atomic. Two threads may parse the same string, and the
        // later put replaces an equal value.
        if (browserInfo == null) {
            final UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
            ReadableUserAgent uAgent = parser.parse(userAgent);
            browserInfo = new BrowserInfo(uAgent);
            if (BROWSER_INFO_MAP.size() < CACHE_SIZE) {
                BROWSER_INFO_MAP.put(userAgent, browserInfo);
            }
        }
        return browserInfo;
    }
}

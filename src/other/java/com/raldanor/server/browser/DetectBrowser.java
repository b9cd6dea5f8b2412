/*
 * Turns a request's User-Agent header into a BrowserInfo using one shared UserAgentAnalyzer that
 * extracts only the agent name, version, major version and class. Results are kept in a static
 * concurrent map, so a header string seen before is returned from the map instead of being
 * analyzed again. The request overload only reads the header and hands it to the string overload.
 */
package com.raldanor.server.browser;

import com.raldanor.timing.Traced;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.UserAgentAnalyzer;

public class DetectBrowser
{
	private static final String USER_AGENT = "User-Agent";
	
	private static final int CACHE_SIZE = 10000;
	
	/**
	 * Entries are never removed. Once the map holds CACHE_SIZE entries, new agents are still
	 * analyzed on every call but are no longer stored.
	 */
	private static final ConcurrentHashMap<String, BrowserInfo> BROWSER_INFO_MAP = new ConcurrentHashMap<>();
	
	// We create the static instance for serving all requests
	private static final UserAgentAnalyzer USER_AGENT_ANALYZER = UserAgentAnalyzer
									.newBuilder()
									.withFields("AgentName", "AgentVersion", "AgentVersionMajor", "AgentClass")
									.useJava8CompatibleCaching()
									.withCache(CACHE_SIZE)
									.hideMatcherLoadStats()
									.build();

	
	private DetectBrowser()
	{
		//Nothing to do here
	}

	public static BrowserInfo parse(final HttpServletRequest request)
	{
		final String userAgent = request.getHeader(USER_AGENT);
		// A missing header becomes the empty string, because ConcurrentHashMap rejects null keys
		// in get and putIfAbsent.
		return parse(userAgent != null ? userAgent : "");
	}
	
	@Traced(tag = "DetectBrowser.parse")
	public static BrowserInfo parse(final String userAgent)
	{
		final BrowserInfo cached = BROWSER_INFO_MAP.get(userAgent);
		if (cached != null)
		{
			return cached;
		}
		final BrowserInfo info = new BrowserInfo(USER_AGENT_ANALYZER.parse(userAgent));
		if (BROWSER_INFO_MAP.size() < CACHE_SIZE)
		{
			// Two threads can analyze the same agent at once. putIfAbsent keeps whichever result
			// was stored first, and the other thread returns that stored instance, so callers
			// share one BrowserInfo per stored agent.
			final BrowserInfo previous = BROWSER_INFO_MAP.putIfAbsent(userAgent, info);
			if (previous != null)
			{
				return previous;
			}
		}
		return info;
	}
}

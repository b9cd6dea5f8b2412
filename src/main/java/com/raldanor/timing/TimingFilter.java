package com.raldanor.timing;

import com.raldanor.common.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Filter to set up and save statistics
 */
public class TimingFilter implements Filter
{
    /**
     * Fallback when no session user is known. For example, user.name "svc" gives "[svc]".
     */
    private static final String DEFAULT_USERNAME = '[' + System.getProperty("user.name") + ']';



    @Override
    public void init(FilterConfig config) throws ServletException {
    }



    @Override
    public void destroy() {
    }



    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException
    {
        // The filter assumes HTTP requests; any other request fails this cast.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        startProfiling(httpRequest);
        try
        {
            chain.doFilter(request, response);
        }
        finally
        {
            // In finally so the log line is written and the context entry removed even when the
            // chain throws.
            stopProfiling(httpRequest);
        }
    }



    /**
     * Start measuring if the profiling is ON
     *
     * @param httpRequest
     */
    private void startProfiling(HttpServletRequest httpRequest)
    {
        if (TimingUtils.isProfiling())
        {
            TimingStatistics statistics = new TimingStatistics(getUriFrom(httpRequest));
            TimingUtils.setTimingStatistics(statistics);
            statistics.start();
        }
    }



    /**
     * Retrieves the URI from the parameters.
     * <ul>
     *  <li>with _uri if present</li>
     *  <li>with _service if present</li>
     *  <li>with the URI otherwise</li>
     * </ul>
     *
     * @param httpRequest
     *              the HTTP request
     *
     * @return      the usable URI to be put into the XML
     */
    private String getUriFrom(HttpServletRequest httpRequest)
    {
        // Precedence is _uri, then _service, then the request URI.
        String uri = httpRequest.getParameter("_uri");
        if (uri != null)
        {
            return uri;
        }
        String service = httpRequest.getParameter("_service");
        if (service != null)
        {
            return service;
        }
        return httpRequest.getRequestURI();
    }



    /**
     * Stop measuring if the profiling is ON
     *
     * @param httpRequest
     */
    private void stopProfiling(HttpServletRequest httpRequest)
    {
        if (TimingUtils.isProfiling())
        {
            TimingStatistics timingStatistics = TimingUtils.getTimingStatistics();
            if (timingStatistics != null)
            {
                TimingUtils.writeProfilingLog(timingStatistics.stop(getUserFrom(httpRequest)));
            }
            // Removed so a reused thread does not carry this request's statistics into the next
            // one.
            TimingUtils.removeStatistics();
        }
    }



    /**
     * Get the username of the session user, or the default user name if it is not known
     *
     * @param httpRequest
     *            the HttpRequest
     * @return the username or the default user name
     */
    private String getUserFrom(HttpServletRequest httpRequest)
    {
        String username = getUsername(httpRequest);
        if (username == null || username.isEmpty())
        {
            username = DEFAULT_USERNAME;
        }
        return username;
    }



    /**
     * Return the user logged in the HttpSession, if any
     * 
     * @param httpRequest
     *            the HTTP request
     * @return the user logged in the HttpSession, if any
     */
    private String getUsername(HttpServletRequest httpRequest)
    {
        // false avoids creating a session merely to log a user name.
        HttpSession session = httpRequest.getSession(false);
        if (session == null)
        {
            return null;
        }
        User user = (User) session.getAttribute("user");
        return user == null ? null : user.getUsername();
    }
}

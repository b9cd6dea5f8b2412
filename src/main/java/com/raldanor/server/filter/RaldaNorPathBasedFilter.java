/*
 * Base for filters that skip requests by path. init builds the exclusion list from the subclass
 * hook or, when that is empty, from the url-pattern entries of servlet-mapping elements in
 * /WEB-INF/web.xml. It always adds "/client", and destroy empties the list. Subclasses call
 * findPath on a request and pass the result to isFilterable, which rejects void paths and any path
 * containing an excluded entry. Loading problems surface as ServletException from init.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class RaldaNorPathBasedFilter extends AbstractRaldaNorFilter {

    /**
     * The paths we need to exclude from filtering.
     */
    private List<String> excludePaths;

    @Override
    public void init(final FilterConfig filterConfig)
        throws ServletException
    {
        super.init(filterConfig);
        this.excludePaths = createExcludePaths(filterConfig.getServletContext(),
                Utils.locate(DocParser.class));
        // The list from either source must be mutable for this add. When a subclass list already
        // holds "/client", the entry appears twice, which isFilterable handles like one.
        excludePaths.add("/client");
        getLog().debug("filter path exclusions (" + excludePaths + ")");
    }

    @Override
    public void destroy() {
        this.excludePaths.clear();
        super.destroy();
    }

    /**
     * Creates the list of paths we need to exclude from filtering. This list is
     * build extracting the servlet mappings from the RaldaNor web descriptor (web.xml).
     */
    private List<String> createExcludePaths(final ServletContext servletContext,
            final DocParser parser)
        throws ServletException
    {
        final String webXML = servletContext.getRealPath("/WEB-INF/web.xml");
        // The real path is checked before the hook is consulted, so init fails without a
        // file-system path for web.xml even when a subclass supplies its own list.
        if (webXML == null || webXML.trim().length() == 0) {
            throw new ServletException("Unable to load RaldaNor web descriptor");
        }
        List<String> paths = createExcludePaths();
        if (paths.isEmpty()) {
            paths = extractExcludePaths(parser, webXML);
        }
        return paths;
    }

    /**
     * Leave the hook for sub classed to specify the exclude list.
     * Note: returning an empty list will cause the extraction from the web.xml to take place
     */
    protected List<String> createExcludePaths() {
        // The empty result is never modified; it only selects the web.xml branch, which returns a
        // new ArrayList.
        return Collections.emptyList();
    }

    private List<String> extractExcludePaths(final DocParser parser, final String webXML)
            throws ServletException {
        final List<String> paths = new ArrayList<String>();
        final File file = new File(webXML);
        try {
            final Document document = parser.parse(new InputSource(new FileInputStream(file)));
            final NodeList mappings = document.getElementsByTagName("servlet-mapping");
            // Only direct children of each servlet-mapping are examined, and each url-pattern adds
            // at most one entry.
            for (int i = 0, n = mappings.getLength(); i < n; i++) {
                final Node node = mappings.item(i);
                final NodeList children = node.getChildNodes();
                for (int k = 0, m = children.getLength(); k < m; k++) {
                    final Node child = children.item(k);
                    if (child.getNodeName().equals("url-pattern")) {
                        final String path = extractPath(child.getFirstChild());
                        if (canAdd(path, paths)) {
                            paths.add(path);
                        }
                    }
                }
            }
        } catch (final FileNotFoundException fnfe) {
            // Each failure is logged and rethrown as ServletException, so init fails and with it
            // the filter.
            getLog().fatalError("while parsing web descriptor", fnfe);
            throw new ServletException("RaldaNor web descriptor(" + file
                    + ") could not be found", fnfe);
        } catch (final SAXException sax) {
            getLog().fatalError("while parsing web descriptor", sax);
            throw new ServletException("RaldaNor web descriptor(" + file
                    + ") is not well-formed", sax);
        } catch (final IOException ioe) {
            getLog().fatalError("while parsing web descriptor", ioe);
            throw new ServletException("I/O error loading RaldaNor web descriptor(" + file
                    + ")", ioe);
        }
        return paths;
    }

    private boolean canAdd(final String path, final List<String> excludePaths) {
        if (path == null || path.equals("/") || excludePaths.contains(path)) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the base path from the servlet mapping. The servlet mapping is assumed to be
     * something like /foo/bar/*. The last part of which is extracted by removing everything
     * between and inclusive of the last "/" character. Only paths starting with a "/" character
     * are treated.
     */
    private String extractPath(final Node node) {
        String path = null;
        if (node != null) {
            path = node.getNodeValue();
            if (path != null) {
                if (path.charAt(0) == '/') {
                    final int index = path.lastIndexOf("/");
                    if (index > 0) {
                        path = path.substring(0, index);
                    }
                } else {
                    path = null;
                }
            }
        }
        return path;
    }

    protected boolean isFilterable(final String thePath) {
        boolean isFilterable = true;
        if (Utils.isVoid(thePath)) {
            isFilterable = false;
        } else {
            for (final Iterator<String> iterator = excludePaths.iterator();
                    iterator.hasNext() && isFilterable;) {
                final String path = iterator.next();
                // A substring test anywhere in the path, not a prefix test: with "/client"
                // excluded, both "/clientarea" and "/x/client/y" are rejected. The loop stops at
                // the first match.
                isFilterable = thePath.indexOf(path) < 0;
                if (! isFilterable) {
                    getLog().debug("path (" + thePath +
                            ") failed on exclusion filter (" + path + ")");
                }
            }
            if (! isFilterable && getLog().isDebugEnabled()) {
                getLog().debug("excluded path (" + thePath + ")");
            }
        }
        return isFilterable;
    }

    /**
     * Returns null when both parts are null, and isFilterable then returns false.
     */
    protected String findPath(final HttpServletRequest request) {
        String path = request.getServletPath();
        if (Utils.isVoid(path)) {
            path = request.getPathInfo();
        }
        return path;
    }

}

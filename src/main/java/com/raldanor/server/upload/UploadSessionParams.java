/*
 * Holds the settings of one upload session: window id, session id, client type, spooler URI, and
 * the caching mode read from configuration at construction. When an mfu configuration node is
 * given, the constructor takes optional parse, copy-to-cache and copy-from-cache service
 * definitions from its first mfu:services element. Each service stays null when its tag or the
 * node is absent. All fields are set only during construction, so UploadController can share
 * instances from its maps.
 */
package com.raldanor.server.upload;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UploadSessionParams {

    /**
     * UploadUtils.getCachingIndex returns only none or hash.
     */
    enum Caching {
        none, hash, timestamp;
    }

    private final String wid;
    private final String sid;
    private final ClientType client;
    private final String spoolerUri;

    /**
     * Not final, but assigned only through findServices from the constructor.
     */
    private Service parseService;
    private Service copyToCacheService;
    private Service copyFromCacheService;
    private final Caching caching;

    UploadSessionParams(String wid, String sid, ClientType client, String spoolerUri, Node mfuNode) {
        this.wid = wid;
        this.sid = sid;
        this.client = client;
        this.spoolerUri = spoolerUri;
        // Fixed when the session is created; a later change of the cache property does not affect
        // existing sessions.
        this.caching = UploadUtils.getCachingIndex();
        if (mfuNode != null) {
            // The cast requires the node to be an Element; any other node type throws
            // ClassCastException.
            findServices((Element) mfuNode);
        }
    }

    private void findServices(final Element element) {
        // getElementsByTagName matches the literal qualified name, so the element must use the mfu
        // prefix; it searches all descendants and only the first match is used.
        final NodeList services = element.getElementsByTagName("mfu:services");
        if (services.getLength() > 0) {
            final Element servicesElement = (Element) services.item(0);
            parseService = createService(servicesElement, "mfu:parse");
            copyToCacheService = createService(servicesElement, "mfu:copy-to-cache");
            copyFromCacheService = createService(servicesElement, "mfu:copy-from-cache");
        }
    }

    /**
     * Builds the service from the first descendant with the tag, or returns null when there is
     * none.
     */
    private static Service createService(final Element element, final String tag) {
        final NodeList list = element.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            return Service.newService((Element) list.item(0));
        } else {
            return null;
        }
    }

    public String getWid() {
        return wid;
    }

    public String getSid() {
        return sid;
    }

    public ClientType getClientType() {
        return client;
    }

    public String getSpoolerUri() {
        return spoolerUri;
    }

    public Service getParseService() {
        return parseService;
    }

    public Service getCopyFromCacheService() {
        return copyFromCacheService;
    }

    public Service getCopyToCacheService() {
        return copyToCacheService;
    }

    public Caching getCaching() {
        return caching;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The multi-line text lists every field except the client type.
        sb.append(getClass().getSimpleName() + " (\n");
        sb.append("\twid (" + getWid() + ")\n");
        sb.append("\tsid (" + getSid() + ")\n");
        sb.append("\tspoolerUri (" + getSpoolerUri() + ")\n");
        sb.append("\tcaching (" + getCaching() + ")\n");
        sb.append("\tparseService (" + getParseService() + ")\n");
        sb.append("\tcopyFromCacheService (" + getCopyFromCacheService() + ")\n");
        sb.append("\tcopyToCacheService (" + getCopyToCacheService() + ")\n");
        sb.append(")");
        return sb.toString();
    }
}

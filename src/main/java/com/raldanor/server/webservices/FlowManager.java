/*
 * Wraps calls into the server's system service definition to list spoolers, show their status,
 * destroy them, browse their files and list their upload places, and turns the returned XML into
 * web-service objects such as Flow, FlowEntity, FlowFile and FlowPlace. Every package-level method
 * that takes a flow ID first checks it against the spooler repository. Only after that check does
 * it run a service URI through RaldaNorServer, passing parallel name and value arrays. The method
 * then scans the owner document of the returned node by tag name. getFlowMetadata is the one
 * operation that reads the repository directly instead of calling the server. The three fields are
 * set once in the constructor and shared by all calls.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.holders.StringHolder;
import javax.xml.transform.dom.DOMResult;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manage a flow entity. This class encapsulate the knowing about the manipulation
 * of a entity and the low level call to the server and the widgets
 * 
 */
class FlowManager {

    /**
     * Prefix of the system service IDs; for example SHOW_SPOOLER_URI resolves to
     * "//com.raldanor.system/show.spooler".
     */
    private static final String SYSTEM_URI                = "//com.raldanor.system/";

    private static final String LIST_SPOOLERS_DATA_URI    = SYSTEM_URI + "list.spoolers.data";
    private static final String SHOW_SPOOLER_URI          = SYSTEM_URI + "show.spooler";
    private static final String DESTROY_SPOOLER_URI       = SYSTEM_URI + "destroy.spooler";

    /**
     * Parameter name under which the flow ID is sent to show.spooler and destroy.spooler; the same
     * name is reused as the first pair of the classic browse call.
     */
    private static final String URI                       = "uri";
    /**
     * One-element name array passed by showSpooler and destroyFlow; each of them pairs it with a
     * one-element value array holding the flow ID, so both arrays have the same length.
     */
    private static final String URI_PARAMETER[]           = new String[] { URI };

    private final RaldaNorServer server;
    private final SpoolerRepository repository;
    private final DocParser parser;

    FlowManager ( final RaldaNorServer   server
                , final SpoolerRepository  repository
                , final DocParser          parser     ) {
        this.server     = server;
        this.repository = repository;
        this.parser     = parser;
    }

    /**
     * retrieve an array of flows in the system that the user has access to.
     * 
     * @param sessionID
     * @return
     * @throws RaldaNorInternalException
     * @throws InvalidSDF
     * @throws InvalidSession
     * @throws InvalidServiceID
     */
    Flow[] getFlows(final String sessionID, final String filter) throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        // The DOMResult is seeded with a fresh document from the parser, so the transformed output
        // of runAndTransform lands in it and getNode below returns that same document.
        final DOMResult result  = new DOMResult( parser.newDocument() );
        // Asks the listing service for spooler data with maxResults "-1" and the caller's filter
        // as the only two options.
        final OptionValue options[] = {
            new OptionValue("maxResults", new String[] { "-1" }, false)
            ,new OptionValue("filter"    , new String[] { filter }, false)
            };
        // Runs list.spoolers.data with output format "xml", writing into result instead of
        // returning a node.
        server.runAndTransform( "/lib/xml/com.raldanor.system.xml", sessionID, LIST_SPOOLERS_DATA_URI, options, "xml", result );

        Document document = (Document) result.getNode();

        // The guard means the whole document is only serialized to a string when debug logging is
        // on.
        if ( getLog().isDebugEnabled() )
            getLog().debug( "result Document \n" + XMLUtils.DocumentToString( document ) );

        // Each ef:spooler element anywhere in the document becomes one Flow, in document order; a
        // listing with none yields an empty array, not null.
        NodeList spoolerList      = document.getElementsByTagName("ef:spooler");
        List<Flow> flows = new ArrayList<Flow>();
        for ( int i = 0, length = spoolerList.getLength(); i < length; ++ i ) {
            flows.add( WSUtils.toFlowFromSpoolerTag( (Element) spoolerList.item( i ) ) );
        }

        return flows.toArray( new Flow[ flows.size() ] );

    }

    /**
     * Retrieve the status of a given flow.
     * 
     * @param sessionID
     * @param flowID
     * @param rawStatus
     * @return
     * @throws InvalidFlowID
     * @throws RaldaNorInternalException
     * @throws InvalidSDF
     * @throws InvalidSession
     * @throws InvalidServiceID
     */
    int getFlowStatus(final String sessionID, final String flowID, final StringHolder rawStatus ) throws InvalidFlowID, RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        // The repository check runs before any server call, so an unknown ID fails with
        // InvalidFlowID without contacting the service.
        checkFlow( flowID );
        Node node = showSpooler(sessionID, flowID);
        // The caller's holder receives the whole serialized show.spooler document, as an out
        // parameter next to the numeric status.
        rawStatus.value = XMLUtils.DocumentToString( node.getOwnerDocument() );
        // All grid:status elements in the document are gathered; if there are none, an empty array
        // is passed on to Flow.asFlowStatus.
        final NodeList gridStatusList     = node.getOwnerDocument().getElementsByTagName("grid:status");
        final int length = gridStatusList.getLength();
        final String statuses[] = new String[ length ];

        // the function accepts an array of status, for single use it a bit
        // awkward but preferable to repeat the code in the low level layer
        for ( int i = 0; i < length; ++ i ) {
            statuses[ i ] = gridStatusList.item( i ).getTextContent();
        }
        return Flow.asFlowStatus( statuses );
    }

    /**
     * Runs show.spooler with uri set to the flow ID and does no repository check itself, so
     * callers must call checkFlow first.
     */
    private Node showSpooler(final String sessionID, final String flowID) throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        return server.run( "/lib/xml/com.raldanor.system.xml", sessionID, SHOW_SPOOLER_URI, URI_PARAMETER, new String[] { flowID } );
    }

    /**
     * Checks the ID, then runs destroy.spooler; the node returned by the server is discarded.
     */
    void destroyFlow (final String sessionID, final String flowID) throws InvalidFlowID, RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        checkFlow(flowID);
        server.run( "/lib/xml/com.raldanor.system.xml", sessionID, DESTROY_SPOOLER_URI, URI_PARAMETER, new String[] { flowID } );
    }

    /**
     * retrieve an array of entities associated to a flow.
     * 
     * @param sessionID
     * @param flowID
     * @param vroot
     * @return
     * @throws InvalidFlowID
     * @throws RaldaNorInternalException
     * @throws InvalidSDF
     * @throws InvalidSession
     * @throws InvalidServiceID
     */
    FlowEntity[] getFlowEntities (final String sessionID, final String flowID, final String relativePath, final String vroot) throws InvalidFlowID, RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        checkFlow(flowID);

        // A void vroot selects the classic show.spooler browse; any other vroot selects the file
        // manager browse. For example, getFlowFiles passes "" and so always takes the classic
        // path.
        if( Utils.isVoid( vroot ) ) {
            return oldFlowEntities(sessionID, flowID, relativePath);
        } else {
			return newFlowEntities(sessionID, flowID, relativePath, vroot);
        }
    }

    private FlowEntity [] newFlowEntities (final String sessionID, final String flowID, final String relativePath, final String vroot) throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        // Parameter names and values are matched by position: spooler gets the raw flow ID, while
        // path and vroot are first passed through WSUtils.decode.
        final String[] names  = new String [] {"spooler","path","vroot"};
        final String[] params = new String[] {flowID, WSUtils.decode(relativePath), WSUtils.decode(vroot)};
        // This call targets the file manager definition and browse.data rather than the system
        // definition.
        final Node node        = server.run( "/fm/lib/xml/com.raldanor.fm.xml", sessionID, "//com.raldanor.fm/browse.data", names, params);

        if ( getLog().isDebugEnabled() ) {
            getLog().debug( "node Document \n" + XMLUtils.DocumentToString( node.getOwnerDocument() ) );
        }
        // The download URL is still built from the system definition, not the file manager one;
        // the entities are then read from fm:items and fm:item elements.
        final List<FlowEntity> ffiles =  parseFileElements(node, flowID, server.getDownloadURL("/lib/xml/com.raldanor.system.xml", sessionID) );
		return ffiles.toArray( new FlowEntity[ ffiles.size() ] );
	}

    private FlowEntity[] oldFlowEntities(final String sessionID, final String flowID, final String relativePath) throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        // At the spooler root the call sends uri and _ui=classic. Below the root, a third pair
        // _sub with the decoded path is added.
        final String[] names  = isSpoolerRoot(relativePath) ? new String [2] : new String [3];
        names[0] = URI;
        names[1] = "_ui";

        // Example: with relativePath "/docs" the names are {uri, _ui, _sub} and the params are
        // {flowID, "classic", decode("/docs")}; with "/" both arrays stop after the second pair.
        final String[] params = isSpoolerRoot(relativePath) ? new String [2] : new String [3];
        params[0] = flowID;
        params[1] = "classic";
        if ( !isSpoolerRoot(relativePath) ) {
            names[2]  = "_sub";
            params[2] = WSUtils.decode(relativePath);
        }

        // The classic browse reuses show.spooler, so its answer is parsed from ef:show-spooler and
        // ef:file elements.
        final Node node        = server.run( "/lib/xml/com.raldanor.system.xml", sessionID, SHOW_SPOOLER_URI, names, params);

        if ( getLog().isDebugEnabled() ) {
            getLog().debug( "node Document \n" + XMLUtils.DocumentToString( node.getOwnerDocument() ) );
        }
        final List<FlowEntity> ffiles =  parseShowSpoolerElements(node, server.getDownloadURL("/lib/xml/com.raldanor.system.xml", sessionID) );
		return ffiles.toArray( new FlowEntity[ ffiles.size() ] );
	}

    /**
     * Treats both a void path and "/" as the spooler root, so "" and "/" send the same two-pair
     * request.
     */
    private boolean isSpoolerRoot(final String relativePath) {
        return Utils.isVoid(relativePath) || "/".equals(relativePath);
    }

    /**
     * For each ef:show-spooler element, every ef:file descendant becomes one entity.
     * WSUtils.spooler2Entity receives the file element, its direct parent and the enclosing
     * show-spooler element. The list keeps document order.
     */
    private List<FlowEntity> parseShowSpoolerElements(final Node node, final String downloadServletURL) {
		final List<FlowEntity> ffiles = new ArrayList<FlowEntity>();
		final NodeList nl = node.getOwnerDocument().getElementsByTagName("ef:show-spooler");
		for (int idx=0, spLength=nl.getLength(); idx<spLength; idx++) {
			final Element efshowspooler = (Element)nl.item(idx);
			final NodeList effileNL     = efshowspooler.getElementsByTagName("ef:file");
			final int length = effileNL.getLength();
			for (int i = 0; i < length; i++) {
				final Element fileEl = (Element) effileNL.item(i);
				final FlowEntity entity = WSUtils.spooler2Entity(fileEl, (Element) fileEl.getParentNode(), efshowspooler, downloadServletURL); 
				ffiles.add(entity);
				
				if ( getLog().isDebugEnabled() )
					getLog().debug( "Tag <ef:file> + " + entity + " - file number (" + (ffiles.size() - 1) + ")");
				
			}
		}
		return ffiles;
	}

	/**
	 * For each fm:items element, every fm:item descendant becomes one entity, built with that
	 * items element and the flow ID as context; an empty result gives an empty list.
	 */
	private List<FlowEntity> parseFileElements ( final Node node, final String flowID, final String downloadServletURL ) {
        final List<FlowEntity> ffiles = new ArrayList<FlowEntity>();
        final NodeList itemsList = node.getOwnerDocument().getElementsByTagName("fm:items");

        for ( int j = 0, length = itemsList.getLength(); j < length; ++ j  ) {
            final Element items = (Element)itemsList.item(j);
            final NodeList itemList = items.getElementsByTagName("fm:item");
            for ( int i = 0, len = itemList.getLength(); i < len; ++ i ) {
                final FlowEntity entity = WSUtils.item2Entity( (Element) itemList.item(i), items, flowID, downloadServletURL );
                ffiles.add(entity);
                if ( getLog().isDebugEnabled() ) {
                	getLog().debug("Tag <fm:item> + " + entity + " - file number (" + (ffiles.size() - 1) + ")" );
                }
            }
        }
        return ffiles;
    }

    /**
     * retrieve an array of FlowFile associated to a flow.
     * 
     * @param sessionID
     * @param flowID
     * @return
     * @throws InvalidFlowID
     * @throws RaldaNorInternalException
     * @throws InvalidSDF
     * @throws InvalidSession
     * @throws InvalidServiceID
     */
    FlowFile[] getFlowFiles (final String sessionID, final String flowID) throws InvalidFlowID, RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        // Always browses the spooler root through the classic path with an empty vroot, so the ID
        // check happens inside getFlowEntities.
        return toFlowFile( getFlowEntities(sessionID, flowID, "/", "") );
    }

    /**
     * Wraps each entity in a FlowFile one for one, keeping the input order.
     */
    private FlowFile[] toFlowFile( final FlowEntity[] entities ) {
        final List<FlowFile> files = new ArrayList<FlowFile>();
        for( final FlowEntity entity : entities ) {
            files.add( new FlowFile( entity )  );
        }
        return files.toArray( new FlowFile[ files.size() ] );
    }

    /**
     * A null from the repository means the ID names no spooler.
     */
    private void checkFlow (final String flowID) throws InvalidFlowID {
        if ( repository.getSpooler( flowID ) == null )
            throw new InvalidFlowID(flowID);
    }

    /**
     * Reads metadata from the repository's Spooler object without any server call.
     */
    FlowMetadata[] getFlowMetadata(final String sessionID, final String flowID) throws InvalidFlowID {
        checkFlow(flowID);

        final Spooler spooler = repository.getSpooler( flowID );
        final List<FlowMetadata> list = new ArrayList<FlowMetadata>();
        // Holds the spooler's monitor while iterating its metadata, so code that locks the same
        // object cannot change it during the copy into key and value pairs.
        synchronized ( spooler ) {
            for ( final Spooler.Metadata metadata : spooler.getAllMetadata() ) {
                list.add( new FlowMetadata( metadata.getKey(), metadata.getValue() ) );
            }
        }
        return list.toArray( new FlowMetadata[ list.size() ] );
    }

    /**
     * Looks the logger up on each call, keyed on the runtime class.
     */
    private Log getLog() {
        return LogFactory.getLog( this.getClass() );
    }

    /**
     * Retrieve the available vroot (places) to select for a flow upload.
     * 
     * @param sessionID
     * @param flowID
     * @return
     * @throws InvalidFlowID
     * @throws RaldaNorInternalException
     * @throws InvalidSDF
     * @throws InvalidSession
     * @throws InvalidServiceID
     */
    FlowPlace[] getFlowPlaces ( final String sessionID, final String flowID ) throws InvalidFlowID, RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        checkFlow(flowID);
        Node node = showSpooler(sessionID, flowID);
        final List<FlowPlace> places = new ArrayList<FlowPlace>();
        // Each hy:add-vroot element becomes a FlowPlace whose ID is the element's id attribute and
        // whose name is the content of its hy:label tag, read with WSUtils.getTagContents.
        final NodeList list         = node.getOwnerDocument().getElementsByTagName("hy:add-vroot");
        for ( int i = 0, length = list.getLength(); i < length; ++ i ) {
            Element vrootElem = (Element) list.item( i );
            places.add( new FlowPlace( vrootElem.getAttribute("id"), WSUtils.getTagContents(vrootElem, "hy:label") ) );
        }
        return places.toArray( new FlowPlace[ places.size() ] );
    }

}

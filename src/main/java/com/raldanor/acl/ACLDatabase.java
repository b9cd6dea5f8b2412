/*
 * Keeps one parsed ACLDocument per authorization.xconf path, loaded on first lookup and cached
 * under its absolute path; a file that fails to load is recorded as a faulty configuration
 * instead. Actor and ACL lookups walk the file list in order and return the first hit, while
 * select merges the ACL IDs chosen by every loadable file into one evaluator. The file list is
 * rebuilt from the plugins directories at most once per discovery interval. Both maps are read and
 * written only while holding the lock on aclDocuments, and asXML reports their content under one
 * status element.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Responsible of keeping the ACL database in memory.
 * 
 */
class ACLDatabase implements ActorProvider, ACLProvider
{
    /**
     * Replaced as a whole by getXconfFiles and never changed in place, so a caller iterating an
     * older list is unaffected by a rebuild.
     */
    private List<File> xconfFiles = buildXConfFileList();
    /**
     * Starts at zero, so the first getXconfFiles call always finds the interval elapsed and builds
     * the list once more.
     */
    private final AtomicLong lastLoadTime = new AtomicLong(0);
    private static final String CONF = "conf"; //$NON-NLS-1$
    private static final String XCONF = "authorization.xconf"; //$NON-NLS-1$
    private final Map<String, ACLDocument> aclDocuments = new HashMap<String, ACLDocument>();
    private final Map<String, FaultyConfiguration> faultyConfigurations = new HashMap<String, FaultyConfiguration>();

    private long getPluginsDiscoveryIntervalMillisec()
    {
        // The property is in seconds, for example the default "10" gives 10000 ms; a non-numeric
        // value makes parseLong throw on every getXconfFiles call.
        return Long.parseLong(Utils.getProperty("ef.authorization.xconf.plugins.discovery.interval.sec", "10")) * 1000;
    }

    private ACLDocument getACLDocument(File xconf)
    {
        synchronized (aclDocuments)
        {
            // A file that disappeared after being cached is evicted, and the lookup reports it as
            // absent.
            if (!FileTimestampCache.getInstance().exists(xconf) && aclDocuments.containsKey(xconf.getAbsolutePath()))
            {
                aclDocuments.remove(xconf.getAbsolutePath());
                return null;
            }
            ACLDocument aclDocument = aclDocuments.get(xconf.getAbsolutePath());
            // Both a never-seen file and a previously faulty one reach this branch, so a faulty
            // file is parsed again on every lookup until it loads.
            if (null == aclDocument)
            {
                if (FileTimestampCache.getInstance().exists(xconf))
                {
                    try
                    {
                        aclDocument = new ACLDocument(xconf);
                    }
                    catch (final Exception e)
                    {
                        // Keyed by path, so a repeated failure replaces the earlier message
                        // instead of adding a second entry.
                        faultyConfigurations.put(xconf.getAbsolutePath(), new FaultyConfiguration(xconf.getAbsolutePath(), e.getMessage()));
                        if (getLog().isErrorEnabled())
                        {
                            getLog().error("skipping plug-in ACL database (" + xconf.getAbsolutePath() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
                        }

                    }
                }
                if (null != aclDocument)
                {
                    aclDocuments.put(xconf.getAbsolutePath(), aclDocument);
                    // A successful load clears any failure recorded earlier for the same path.
                    faultyConfigurations.remove(xconf.getAbsolutePath());
                }

            }
            // Null means the file is missing or failed to load; callers then skip to the next
            // file.
            return aclDocument;
        }
    }

    private ACLActor getActorFromXconf(String id, File aclXconf)
    {
        // A null document and an unknown ID both give null, which makes getActor continue with the
        // next file.
        ACLDocument database = getACLDocument(aclXconf);
        if (null != database)
        {
            getLog().debug("Searching actor (" + id + ") in (" + aclXconf + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            ACLActor actor = database.getActor(id);
            if (null != actor)
            {

                getLog().debug("Found actor (" + id + ") in (" + aclXconf + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                return actor;
            }
        }
        return null;
    }

    private ACL getAclFromXconf(String id, File aclXconf)
    {
        ACLDocument database = getACLDocument(aclXconf);
        if (null != database)
        {
            getLog().debug("Searching ACL (" + id + ") in (" + aclXconf + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            ACL acl = database.getACL(id);
            if (null != acl)
            {
                getLog().debug("Found ACL (" + id + ") in (" + aclXconf + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return acl;
            }
        }
        return null;
    }

    /**
     * Returns the first actor with the given ID found in the configuration files.
     * 
     * @param id
     *            the actor ID
     * @return the actor, or null if none is found
     */
    @Override
    public ACLActor getActor(String id)
    {
        // The first match in list order wins, so an ID defined in several files resolves to the
        // earliest one.
        for (File xconf : getXconfFiles())
        {
            ACLActor actor = getActorFromXconf(id, xconf);
            if (null != actor)
            {
                return actor;
            }
        }
        return null;
    }

    /**
     * Collects the ACLs selected by the given ApplyACLInfo across all configuration files.
     * 
     * @param applyacl
     *            the selection to apply
     * @return the evaluator, or null if no ACL is selected
     */
    ApplyACLEvaluator select(ApplyACLInfo applyacl)
    {
        // A null selection, or one that matches nothing in any file, yields null instead of an
        // evaluator.
        ApplyACLEvaluator acl = null;
        if (null != applyacl)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("using ApplyACLInfo (" + applyacl + ")"); //$NON-NLS-1$//$NON-NLS-2$
            }
            // A set, so an ID selected by several files, for example "admin" in two plug-ins, is
            // kept once.
            Set<String> selectedAcls = new HashSet<String>();
            for (File xconf : getXconfFiles())
            {
                ACLDocument aclDocument = getACLDocument(xconf);
                if (null != aclDocument)
                {
                    selectedAcls.addAll(aclDocument.select(applyacl));
                }
            }
            if (!selectedAcls.isEmpty())
            {
                // This database serves as both the actor provider and the ACL provider of the
                // evaluator.
                acl = new ApplyACLEvaluator(this, this, applyacl, selectedAcls);
            }
        }
        return acl;
    }

    /**
     * Returns the first ACL with the given ID found in the configuration files.
     * 
     * @param id
     *            the ACL ID
     * @return the ACL, or null if none is found
     */
    @Override
    public ACL getACL(String id)
    {
        for (File xconf : getXconfFiles())
        {
            ACL acl = getAclFromXconf(id, xconf);
            if (null != acl)
            {
                return acl;
            }
        }
        return null;
    }

    /**
     *  If necessary refresh the list of plug-in
     *  
     * @return the configuration files list
     */
    List<File> getXconfFiles()
    {
        long now = System.currentTimeMillis();
        long lastLoadTimeMillisec = lastLoadTime.get();
        // With the default interval, a call 12000 ms after the last rebuild rebuilds the list,
        // while a call at 9000 ms returns the cached one.
        if (now - lastLoadTimeMillisec > getPluginsDiscoveryIntervalMillisec())
        {
            // Only the caller whose compareAndSet succeeds rebuilds; concurrent callers that lose
            // the race return the current list.
            if (lastLoadTime.compareAndSet(lastLoadTimeMillisec, now))
            {
                xconfFiles = buildXConfFileList();
            }
        }
        return xconfFiles;
    }

    private List<File> buildXConfFileList()
    {
        final Path pluginsRoot = Paths.get(Utils.getEfRoot() + File.separator + "plugins");
        final Path pluginsConfRoot = Paths.get(Utils.getEfConfRoot() + File.separator + "plugins");
        final List<File> xconfFiles = new ArrayList<File>();
        // Order sets precedence for getActor and getACL: the conf-root RaldaNor file, then the
        // RaldaNor root conf file, then plug-in files under the conf root, then plug-in files
        // under the RaldaNor root.
        xconfFiles.add(new File(Utils.getEfConfRoot() + File.separator + "raldanor" + File.separator + XCONF));
        xconfFiles.add(new File(Utils.getEfRoot() + File.separator + CONF + File.separator + XCONF));

        // Plug-in names come only from the plugins directory under the RaldaNor root; a
        // directory present only under the conf root is not listed.
        List<Path> pluginNames = getPlugins(pluginsRoot);

        // For a plug-in named p this yields the conf root's plugins/p/authorization.xconf, and the
        // next line the RaldaNor root's plugins/p/conf/authorization.xconf; paths are listed
        // whether or not the file exists, and getACLDocument returns null for missing ones.
        xconfFiles.addAll(getXconf(pluginsConfRoot, pluginNames, XCONF));
        xconfFiles.addAll(getXconf(pluginsRoot, pluginNames, CONF + File.separator + XCONF));
        return xconfFiles;
    }

    private List<Path> getPlugins(Path prefix)
    {
        final List<Path> plugins = new ArrayList<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(prefix))
        {
            for (Path path : ds)
            {
                // Every directory entry, file or directory, is taken as a plug-in name.
                plugins.add(path.getFileName());
            }
        }
        catch (IOException e)
        {
            // an unreadable plug-in directory yields no plug-ins
        }
        // Sorting by name makes plug-in precedence alphabetical, independent of the order the
        // directory listing returns.
        Collections.sort(plugins, new Comparator<Path>()
        {
            @Override
            public int compare(Path o1, Path o2)
            {
                return o1.getFileName().compareTo(o2.getFileName());
            }

        });
        return plugins;
    }

    private List<File> getXconf(Path prefix, List<Path> plugins, String suffix)
    {
        List<File> xconfFiles = new ArrayList<File>();
        for (Path plugin : plugins)
        {
            // The plug-in name is resolved against the given root, then the suffix, which may
            // itself contain a separator.
            Path xconf = prefix.resolve(plugin).resolve(suffix);
            xconfFiles.add(xconf.toFile());
        }
        return xconfFiles;
    }

    Element asXML()
    {
        // Builds a new document on each call; only files loaded by an earlier lookup appear, since
        // loading happens on demand.
        final Document document = Utils.locate(DocParser.class).newDocument();
        final Element aclStatus = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-status");
        document.appendChild(aclStatus);

        // Held so that no lookup adds or removes entries while both maps are serialized.
        synchronized (aclDocuments)
        {
            // HashMap iteration order, so the order of the document elements is unspecified.
            for (ACLDocument aclDocument : aclDocuments.values())
            {
                aclDocument.appendXmlTo(aclStatus);
            }
            for (FaultyConfiguration faultyConfiguration : faultyConfigurations.values())
            {
                faultyConfiguration.appendXmlTo(aclStatus);
            }
            if (getLog().isDebugEnabled())
            {
                getLog().debug("ACL Documents (" + aclDocuments + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!faultyConfigurations.isEmpty())
            {
                // Logged on every call for as long as any failure stays recorded.
                getLog().error("Faulty ACL Documents (" + faultyConfigurations + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return aclStatus;
    }

    /**
     * Holds the path and exception message of a file that failed to load, for the status report.
     */
    private static final class FaultyConfiguration
    {
        private final String location;
        private final String message;

        private FaultyConfiguration(String location, String message)
        {
            this.location = location;
            this.message = message;
        }

        void appendXmlTo(Element aclStatus)
        {
            final Document document = aclStatus.getOwnerDocument();
            final Element aclError = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
            aclError.setAttribute("type", "acl");
            aclError.setAttribute("location", location);
            aclStatus.appendChild(aclError);
            Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(document.createTextNode("ACL Database Configuration Error"));
            aclError.appendChild(child);
            child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(message));
            aclError.appendChild(child);

        }

        @Override
        public String toString()
        {
            // Returning the path makes the faulty-documents log line list the failing locations.
            return location;
        }
    }

    final Log getLog()
    {
        // Looks up the log for the runtime class on each call instead of caching it.
        return LogFactory.getLog(getClass());
    }
}

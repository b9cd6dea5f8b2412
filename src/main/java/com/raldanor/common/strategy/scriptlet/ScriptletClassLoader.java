/*
 * Class loader for plug-in scripts that refuses RaldaNor classes outside its whitelists and
 * searches the system loader, then its own URLs, then the parent. loadClass first passes the name
 * through isRaldaNorClass, which combines an exact-name whitelist with a package-prefix whitelist;
 * a name is looked up only if it passes that check. Resource lookups use the same three sources
 * but do no name filtering. Both static sets are built once, when the class is initialised, and
 * are only read after that.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.NodeListWrapper;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.spoolers.SpoolerLookupTable;
import com.raldanor.server.webservices.axis.EfWebServiceLogFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Classloader provide restricted access to RaldaNor classes
 * 
 * <p>
 * This class check that loaded classes is not an RaldaNor class: an exception is throws
 * otherwise. See {@link #EF_ALLOWED_CLASSES} for a white list of allowed RaldaNor classes
 * </p>
 * 
 * <p>
 * This class override the default {@link URLClassLoader#loadClass(String, boolean)} method
 * providing the correct order that class are loaded:
 * </p>
 * 
 * <ol type="1">
 * <li>Check that the class is not a restricted RaldaNor class
 * <li>Check if class is already loaded
 * <li>Check system loader
 * <li>Check local loader (with home, plugin and each gridlet)
 * <li>Check parent loader (this is need to find the allowed RaldaNor classes)
 * </ol>
 */
class ScriptletClassLoader
        extends URLClassLoader {

    /**
     * Exact fully qualified names. Nested classes are listed on their own because their names
     * differ from the outer class. Every RaldaNor type a plug-in script uses, including types in
     * ScriptletEnvironment signatures, must be here.
     */
    private static final Set<String> EF_ALLOWED_CLASSES;
    static {
        // Built from Class.getName so that renames and moves keep the entries correct; nested
        // types give binary names such as Outer$Inner, which is the form loadClass receives.
        final String[] allowed = { ScriptletEnvironment.class.getName(),
                                   ScriptletEnvironment.AclAction.class.getName(),
                                   ScriptletEnvironment.AclPriority.class.getName(),
                                   ScriptletEnvironment.LoadMode.class.getName(),
                                   Log.class.getName(),
                                   EfWebServiceLogFactory.class.getName(),
                                   TriggerBuilder.class.getName(),
                                   TriggerBuilder.OnDuplicateBehavior.class.getName(),
                                   TriggerBuilder.TimeUnit.class.getName(),
                                   TriggerDetails.class.getName(),
                                   Trigger.class.getName(),
                                   InvalidTriggerExcepion.class.getName(),
                                   UnauthorizedOperationException.class.getName(),
                                   SpoolerDetails.class.getName(),
                                   ServiceDetails.class.getName(),
                                   InvalidQueryException.class.getName(),
                                   ResponseProperties.class.getName(),
                                   EFErrorException.class.getName(),
                                   SpoolerImpl.class.getName(),
                                   AgentInfoImpl.class.getName(),
                                   SpoolerGuest.class.getName(),
                                   Spooler.Metadata.class.getName(),
                                   SpoolerLookupTable.SpoolerMapping.class.getName(),
                                   User.class.getName(),
                                   User.Mapping.class.getName(),
                                   SessionValue.class.getName(),
                                   NodeListWrapper.class.getName(),
                                   NodeListWrapper.ArrayListNodeList.class.getName(),
                                   SpoolerImpl.AgentInfoWrapper.class.getName(),
                                   SessionDetails.class.getName(),
                                   SessionDetailsList.class.getName(),
                                   DefaultRaldaNorSessionManager.InvalidateSessionTask.class.getName(),
                                   Performance.class.getName(),
                                   ServerInfo.class.getName(),
                                   ServerInfo.Status.class.getName(),
                                   Configuration.class.getName(),
                                   Configuration.Setting.class.getName(),
                                   MissingConfigurationException.class.getName(),
                                   TTL.class.getName()
        };
        // Wrapped in a HashSet so the contains check made on every loadClass call takes constant
        // time.
        EF_ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(allowed));
    }

    /**
     * Name prefixes matched with String.startsWith, so each entry lets a whole package tree
     * through.
     */
    private static final Set<String> EF_ALLOWED_PACKAGES;

    static {
        // A prefix ending in a dot matches only names inside that package, such as
        // com.raldanor.plugin.x.Y; a prefix without a trailing dot matches any name that begins
        // with those characters.
        final String[] allowedPackages = { "com.raldanor.demo", "com.raldanor.plugin." };
        EF_ALLOWED_PACKAGES = new HashSet<String>(Arrays.asList(allowedPackages));
    }

    ScriptletClassLoader(final ClassLoader parent,
                         final String rootPath,
                         final String gridletPath) {
        // The local search path is whatever ScriptletUtils.mergeURLs builds from the root and
        // gridlet paths; findClass and findResource search only those URLs.
        super(ScriptletUtils.mergeURLs(rootPath, gridletPath),
              parent);
    }

    /**
     * A name is refused only when it is not whitelisted, not under an allowed package and starts
     * with "com.raldanor."; JDK and third-party names always pass.
     */
    private static boolean isRaldaNorClass(final String name) {
        // Worked cases: java.util.List is not whitelisted and not under an allowed prefix, but it
        // lacks the com.raldanor. prefix, so it passes. com.raldanor.plugin.a.B passes through the
        // package prefix. com.raldanor.server.X is refused.
        boolean isRaldaNorCLass = !EF_ALLOWED_CLASSES.contains(name);
        if (isRaldaNorCLass) {
            isRaldaNorCLass = isRestrictedPackage(name);
            if (isRaldaNorCLass) {
                isRaldaNorCLass = name.startsWith("com.raldanor.");
            }
        }
        return isRaldaNorCLass;
    }

    /**
     * Returns false as soon as the name starts with any allowed prefix and true otherwise, so the
     * iteration order of the set does not change the result.
     */
    private static boolean isRestrictedPackage(final String name) {

        for (String packageName : EF_ALLOWED_PACKAGES) {
            if (name.startsWith(packageName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Synchronized on this loader, so lookups are serialized and the cache check and the
     * definition act as one step. The name check comes before the cache lookup, so a refused name
     * is refused on every call.
     */
    @Override
    protected synchronized Class<?> loadClass(final String name,
                                              final boolean resolve)
            throws ClassNotFoundException {
        // Throwing ClassNotFoundException makes a refused class look to the caller like a class
        // that does not exist.
        if (isRaldaNorClass(name)) {
            throw new ClassNotFoundException("RaldaNor system class ("
                    + name
                    + ") can not be loaded from plug-in code");
        }
        // findLoadedClass returns a class this loader has already loaded, so a repeated request
        // skips the search chain.
        Class<?> loadClass = findLoadedClass(name);
        if (loadClass == null) {
            try {
                // Because the system loader is searched before the plug-in URLs, a class it can
                // find wins over a copy in a plug-in jar.
                loadClass = loadClassFromSystem(name);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Class (" + name + ") found in system classloader");
                }
            } catch (final ClassNotFoundException cnfe) {
                try {
                    // findClass looks only at this loader's URLs and, unlike loadClass, does no
                    // delegation.
                    loadClass = loadClassFromLocal(name);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Class (" + name + ") found in local classloader");
                    }
                } catch (final ClassNotFoundException localCnfe) {

                    // Last resort, and the path through which whitelisted RaldaNor classes
                    // resolve. Only here is resolve honoured; if the parent fails too, its
                    // ClassNotFoundException propagates.
                    loadClass = loadClassFromParent(name, resolve);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Class (" + name + ") found in parent classloader", localCnfe);
                    }
                }
            }

            // Reached only with a non-null class, because every failing branch above throws.
            if (getLog().isDebugEnabled()) {
                getLog().debug("Class (" + loadClass.getName()
                        + ") from ClassLoader (" + loadClass.getClassLoader()
                        + ")");
            }
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Class (" + name + ") found in cache");
            }
        }
        return loadClass;
    }

    /**
     * The inherited URLClassLoader loadClass asks the parent first, then searches this loader's
     * own URLs again through findClass.
     */
    private Class<?> loadClassFromParent(final String name,
                                         final boolean resolve)
            throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }

    private Class<?> loadClassFromLocal(final String name)
            throws ClassNotFoundException {
        return findClass(name);
    }

    /**
     * A missing system loader is turned into ClassNotFoundException so that loadClass falls
     * through to the local search.
     */
    private Class<?> loadClassFromSystem(final String name)
            throws ClassNotFoundException {
        final ClassLoader cl = getSystemClassLoader();
        if (cl == null) {
            getLog().error("System ClassLoader is null");
            throw new ClassNotFoundException();
        }
        return cl.loadClass(name);
    }

    /**
     * Uses the same order as class loading: system, then local URLs, then parent. The first
     * non-null URL is returned, or null if no source has the resource.
     */
    @Override
    public URL getResource(final String name) {
        URL resURL = getResourceFromSystem(name);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Resource (" + name + ") found in system classloader ("
                    + (resURL != null) + ")");
        }
        if (resURL == null) {
            resURL = getResourceFromLocal(name);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Resource (" + name + ") found in local classloader ("
                        + (resURL != null) + ")");
            }
            if (resURL == null) {
                resURL = getResourceFromParent(name);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Resource (" + name + ") found in parent classloader ("
                            + (resURL != null) + ")");
                }
            }
        }
        return resURL;
    }

    /**
     * Returns at most three URLs, the first match from each source, rather than every match on the
     * path; the same URL can appear twice if two sources find it.
     */
    @Override
    public Enumeration<URL> getResources(final String name)
            throws IOException {
        final List<URL> urlList = new ArrayList<URL>();
        for (final URL url : new URL[] { getResourceFromSystem(name),
                                   getResourceFromLocal(name),
                                   getResourceFromParent(name) }) {
            if (url != null) {
                urlList.add(url);
            }
        }
        if (getLog().isDebugEnabled()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Resource (" + name + ") searched URL list (" + urlList + ")");
            }
        }
        return Collections.enumeration(urlList);
    }

    /**
     * getParent is the loader passed to the constructor, and its own delegation rules apply.
     */
    private URL getResourceFromParent(final String name) {
        return getParent().getResource(name);
    }

    private URL getResourceFromLocal(final String name) {
        return findResource(name);
    }

    /**
     * Returns null instead of failing when there is no system loader, so the callers simply move
     * on to the next source.
     */
    private URL getResourceFromSystem(final String name) {
        final ClassLoader cl = getSystemClassLoader();
        if (cl == null) {
            getLog().warn("System ClassLoader is null");
            return null;
        }
        return cl.getResource(name);
    }

    /**
     * Looked up on each call rather than kept in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}

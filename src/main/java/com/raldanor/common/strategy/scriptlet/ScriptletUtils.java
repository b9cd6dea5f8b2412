/*
 * Helps scriptlet runners in two ways: it decides whether a value returned by a script engine
 * counts as null for a given language, and it builds class-path URL arrays from script root
 * directories. getURLs looks under a root for the jars and classes subdirectories, adding readable
 * .jar files directly inside the jars folder first and the classes folder after them. mergeURLs
 * concatenates two such arrays. getLanguage supplies javascript when no language is given, and
 * javascript is one of the two names isNull treats specially.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Miscellaneous utilities for 'Scriptlet' implementations.
 */
final class ScriptletUtils
{
    /** Internal 'jython' scriptlet language name. */
    static final String JYTHON = "jython";

    /**
     * Special string
     */
    static final String JYTHON_NONE = "none";

    /**
     * Compared against the result's class name as a string, so this class holds no compile-time
     * reference to the Rhino library.
     */
    private static final String ORG_MOZILLA_JAVASCRIPT_UNDEFINED =
            "org.mozilla.javascript.Undefined";

    /** Internal 'javascript' scriptlet language name. */
    static final String JAVASCRIPT = "javascript";

    /** Classes sub directory. */
    static final String LIB_CLASSES = "lib" + File.separator + "classes";

    /** Jar sub directory. */
    static final String LIB_JARS = "lib" + File.separator + "jars";

    private ScriptletUtils() {
        // forbid
    }

    /**
     * Checks whether the result must be considered
     * null. Each 'scriptlet' implementation has
     * different behavior wrt <code>null</code>.
     *
     * @param result the result Object.
     * @param scriptletType the scriptlet language.
     * @return whether the result must be considered
     * <code>null</code> or not.
     */
    static boolean isNull(Object result,
                          String scriptletType)
    {
        // Language names match case-sensitively, so "JavaScript" or "JYTHON" fall through to the
        // last branch, where only a real null counts.
        if (JAVASCRIPT.equals(scriptletType))
        {
            // A result whose type is Rhino's Undefined counts as null, just like a Java null.
            if (((result == null)
                    || (result.getClass().getName()
                               .equals(ORG_MOZILLA_JAVASCRIPT_UNDEFINED))))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (JYTHON.equals(scriptletType))
        {
            // Any result whose toString equals "none" in any case counts as null, so "None"
            // matches, but so would a plain string "NONE" returned by the script.
            if ((result == null)
                    || JYTHON_NONE.equalsIgnoreCase(result.toString()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            if (result == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Gets the jar URL array.
     *
     * If null or empty,return an empty array.
     *
     * @return the jar URL array.
     */
    static URL[] getURLs(String rootPath)
    {
        // Stays empty, giving a zero-length array and never null, when rootPath is void or is not
        // an existing directory.
        final List<URL> urlList = new ArrayList<URL>();

        if (!Utils.isVoid(rootPath))
        {
            final File scriptDirectory = new File(rootPath);

            if (scriptDirectory.isDirectory())
            {
                // Jars are added before the classes directory, so a loader that searches URLs in
                // array order finds a class in a jar first. For example, a root /s holding
                // lib/jars/a.jar and lib/classes gives [.../s/lib/jars/a.jar, .../s/lib/classes/].
                addJarURLs(urlList,
                           scriptDirectory);

                addClassesURL(urlList,
                              scriptDirectory);
            }
        }

        return urlList.toArray(new URL[urlList.size()]);
    }

    private static void addClassesURL(final List<URL> urlList,
                                      final File scriptDirectory)
    {
        final File classesDirectory = new File(scriptDirectory,
                                               LIB_CLASSES);

        // Only existence is checked. File.toURI appends a trailing slash when the path is a
        // directory, and that slash is what marks the URL as a directory entry for class loading.
        if (classesDirectory.exists())
        {
            try
            {
                urlList.add(classesDirectory.toURI().toURL());
            }
            catch (MalformedURLException mfue)
            {
                // A failed URL conversion only logs a warning and leaves this entry out of the
                // list.
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("couldn't add classes dir " +
                            "(" + classesDirectory + ")",
                                  mfue);
                }
            }
        }
    }

    private static void addJarURLs(final List<URL> urlList,
                                   final File scriptDirectory)
    {
        final File libDirectory = new File(scriptDirectory,
                                           LIB_JARS);

        if (libDirectory.exists())
        {

            // Each jar is converted on its own, so one malformed URL skips only that jar and the
            // rest are still added.
            for (final File f : getJarFiles(libDirectory))
            {
                try
                {
                    urlList.add(f.toURI().toURL());
                }
                catch (MalformedURLException mfue)
                {
                    if (getLog().isWarnEnabled())
                    {
                        getLog().warn("couldn't add JAR " +
                                "(" + f + ")",
                                      mfue);
                    }
                }
            }
        }
    }

    private static File[] getJarFiles(final File libDirectory)
    {
        return createJarScanner(libDirectory).scan(libDirectory);
    }

    private static DirectoryScanner createJarScanner(final File parent)
    {
        return new DirectoryScanner(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                // Requiring the parent to equal the jars directory keeps only its direct children,
                // even if the scanner walks subdirectories. The .jar suffix check is
                // case-sensitive, so A.JAR is skipped, as are unreadable files and directories
                // whose names end in .jar.
                if (parent.equals(file.getParentFile())
                        && file.isFile()
                        && file.canRead()
                        && file.getName().endsWith(".jar"))
                {
                    return true;
                }

                return false;
            }
        });
    }

    static URL[] mergeURLs(String firstPath,
                           String secondPath)
    {
        final URL[] firstArray = getURLs(firstPath);
        final URL[] secondArray = getURLs(secondPath);

        // Each path is resolved on its own and nothing is de-duplicated. With 2 URLs from
        // firstPath and 1 from secondPath, the result has length 3 and the second array starts at
        // index 2. Passing the same path twice duplicates every entry.
        final URL[] finalArray = new URL[firstArray.length + secondArray.length];

        System.arraycopy(firstArray,
                         0,
                         finalArray,
                         0,
                         firstArray.length);

        System.arraycopy(secondArray,
                         0,
                         finalArray,
                         firstArray.length,
                         secondArray.length);

        return finalArray;
    }

    /**
     * Looked up on every call instead of being held in a static field.
     */
    private static Log getLog() {
        return
        LogFactory.getLog(ScriptletUtils.class);
    }

    /**
     * If <code>null</code> or empty returns the default
     * scriptlet language.
     *
     * @param lang the scriptlet language (may be null or empty).
     *
     * @return either the given <code>lang</code> value if not null or empty, or
     * the default scriptlet language.
     */
    static String getLanguage(String lang)
    {
        // Whatever Utils.isVoid reports as void falls back to javascript; any other value,
        // including an unknown name, is returned unchanged.
        if (Utils.isVoid(lang))
        {
            return JAVASCRIPT;
        }
        else
        {
            return lang;
        }
    }
}

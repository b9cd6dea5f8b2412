/*
 * Class loader whose search path holds the licence JARs of installed plugins, so their
 * LicensedComponent classes can be loaded. At construction pluginURLs walks each subdirectory of
 * the plugins directory under Utils.getEfRoot. For each one, addPluginURLs looks in its license
 * subdirectory, and a DirectoryScanner filter keeps only the JARs there. Classes not found in
 * those JARs are delegated to the parent loader chosen by findCurrentClassLoader.
 */
package com.raldanor.common.license;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * {@link URLClassLoader} for {@link LicensedComponent}s implemented by plugins
 * 
 * @see LicensedComponent
 */

public class PluginLicensedComponentClassLoader extends URLClassLoader {

    public PluginLicensedComponentClassLoader() {
        super(pluginURLs(), findCurrentClassLoader());
    }

    private static ClassLoader findCurrentClassLoader() {
        ClassLoader loader = Thread.currentThread()
                                   .getContextClassLoader();
        // Without a thread context class loader, the loader that defined this class becomes the
        // parent.
        if (loader == null) {
            loader = PluginLicensedComponentClassLoader.class.getClassLoader();
        }
        return loader;
    }

    /*
     * Utility methods
     */

    private static URL[] pluginURLs() {
        final FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        final List<URL> urlList = new ArrayList<>();
        for (File pluginDir : new File(Utils.getEfRoot(), "plugins").listFiles(directoryFilter)) { //$NON-NLS-1$
            addPluginURLs(urlList, pluginDir);
        }
        return urlList.toArray(new URL[urlList.size()]);
    }

    private static void addPluginURLs(List<URL> urlList, File pluginDir) {
        final File licenseDirectory = new File(pluginDir, "license"); //$NON-NLS-1$
        // Plugins without a license directory contribute no URLs.
        if (!licenseDirectory.exists() || !licenseDirectory.isDirectory()) {
            return;
        }
        for (File f : getJarFiles(licenseDirectory)) {
            try {
                urlList.add(f.toURI()
                             .toURL());
            } catch (MalformedURLException mfue) {
                // A JAR whose path cannot be turned into a URL is logged and skipped, leaving the
                // others in the path.
                if (getLog().isWarnEnabled()) {
                    getLog().warn("couldn't add JAR (" + f + ")", mfue); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    private static File[] getJarFiles(File libDirectory) {
        return createJarScanner(libDirectory).scan(libDirectory);
    }

    private static DirectoryScanner createJarScanner(final File parent) {
        return new DirectoryScanner(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only readable regular files ending in .jar whose parent is the license directory
                // itself are accepted, so JARs in nested folders are left out; e.g.
                // plugins/x/license/a.jar matches but plugins/x/license/sub/b.jar does not.
                if (parent.equals(file.getParentFile()) && file.isFile() && file.canRead()
                        && file.getName()
                               .endsWith(".jar")) {
                    return true;
                }
                return false;
            }
        });
    }

    private static Log getLog() {
        return LogFactory.getLog(PluginLicensedComponentClassLoader.class);
    }

}

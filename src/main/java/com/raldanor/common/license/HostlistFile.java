package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Optional checks can be enabled via all/some of the host in the
 * <code>$EF_ROOT/license/license.hostlist</code> file in which the admin will
 * add one hostname per row, as follows:
 * <p>
 * <code><pre>
 * node1.example
 * node2.example
 * </pre></code>
 * 
 */
class HostlistFile {
    private static final Log itsLog = LogFactory.getLog(HostlistFile.class.getName());
    private final File hlFile;
    private Source hlFileSource = null;
    private final SourceFactory sourceFactory = LicenseUtil.getSourceFactory();

    /**
     * Parsed with Properties.load, so a line holding only "node1.example" becomes that key with an
     * empty value. Lines starting with '#' or '!' are ignored.
     */
    private Properties hostlist = new Properties();
    private boolean justCancelled;

    /**
     * Create a HostlistFile.
     */
    HostlistFile() {
        this(LicenseUtil.getLicensePath() + File.separator + "license.hostlist");
    }

    /**
     * Create a HostlistFile.
     * 
     * @param filePath
     *            the file path
     */
    protected HostlistFile(String filePath) {
        this(new File(filePath));
    }

    /**
     * Create a HostlistFile.
     * 
     * @param file
     *            the file
     */
    protected HostlistFile(File file) {
        hlFile = file;

        // If the file is missing now, hlFileSource stays null, and wasModified loads the file once
        // it appears.
        if (hlFile.exists()) {
            refreshDataSource();
        }
    }

    /**
     * Clear whole data.
     */
    private synchronized void clearAll() {
        hostlist.clear();
        hlFileSource = null;
    }

    /**
     * Return the Properties with the hostlist file.
     * 
     * @return Properties with the registered host.
     */
    protected Properties hosts() {
        if (wasModified()) {
            refreshDataSource();
        }
        return hostlist;
    }

    /**
     * Check if the host name is present into the hostlist.
     * 
     * @param hostname
     *            the host name.
     * @return hostname is present into the hostlist.
     */
    protected boolean containsHost(String hostname) {
        // Reads the current contents without checking the file; hosts() or wasModified must be
        // called to pick up changes on disk.
        if (Utils.isVoid(hostname)) {
            return false;
        }
        return hostlist.containsKey(hostname);
    }

    /**
     * Verify if the hostlist file has been modified (update, dropped or added) since the
     * last loading.
     * 
     * @return <code>true</code> if the hostlist file has been modified.
     */
    protected synchronized boolean wasModified() {
        // A null source means nothing is loaded. A file that has appeared is loaded and reported
        // as a change. Otherwise a change is reported once if exists() just saw the file deleted.
        if (hlFileSource == null) {
            // hl file was not existing
            if (hlFile.exists()) {
                // but now it exists: load it.
                itsLog.warn("Licensed host list file (" + hlFile + ") has been introduced.");
                refreshDataSource();
                return true;
            } else {
                return justCancelled();
            }
        }

        // The file was loaded before and is now gone. clearAll nulls the source, so later calls
        // take the branch above and report no further change.
        if (!hlFile.exists()) {
            itsLog.warn("Licensed host list file (" + hlFile + ") has been removed.");
            clearAll();
            return true;
        }

        // ok file exists, and has existed before.
        // check the date
        return hlFileSource.wasModified();

    }

    /**
     * Refresh the data source.
     */
    private synchronized void refreshDataSource() {
        hostlist.clear();
        if (hlFile.exists()) {

            try {
                // The Source is created once and reused by later refreshes; clearAll resets it.
                if (hlFileSource == null) {
                    hlFileSource = sourceFactory.create(hlFile.getAbsolutePath());
                }
                InputStream inputStream = hlFileSource.getInputStream();
                hostlist.load(inputStream);
                inputStream.close();
            } catch (IOException exc) {
                itsLog.error("Error reading file (" + hlFile + ")", exc);
            } catch (SourceCreateException ex) {
                itsLog.error("Error creatiung FileSource for file (" + hlFile + ")", ex);
            }
        }
    }

    /**
     * Verify if the file exists.
     * 
     * @return <code>true</code> if the file exists.
     */
    protected boolean exists() {
        boolean exists = hlFile.exists();

        // check if the file has been deleted
        if (!exists && (hlFileSource != null)) {
            itsLog.warn("Licensed host list file (" + hlFile + ") has been removed.");
            setJustCancelled(true);
            clearAll();
        }
        return exists;
    }

    /**
     * Mark if this file has just been cancelled
     * 
     * @param cancelled
     *            the flag
     */
    private void setJustCancelled(boolean cancelled) {
        this.justCancelled = cancelled;

    }

    /**
     * check if this file has been just cancelled by looking at the flag. Reset it anyway.
     * 
     * @return <code>true</code> if the file has just been cancelled.
     */
    private boolean justCancelled() {
        // One-shot flag: it is reset on read, so only the first call after a deletion returns
        // true.
        if (justCancelled) {
            setJustCancelled(false);
            return true;
        }
        return false;
    }

}

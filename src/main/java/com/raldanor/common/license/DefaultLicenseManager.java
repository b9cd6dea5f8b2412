/*
 * Keeps an in-memory license table in step with license files on disk and hands token and
 * validation work to a LicenseChecker. The constructor scans the default license directory for .ef
 * files. Each request-driven call scans it again, plus a plugin license directory named by a
 * request attribute. Files are registered by path, so later scans reload only files whose
 * LicenseFile reports a change. Loading puts every license into the LicenseTable and rolls back on
 * a conflict, while reloading first removes the file's old licenses. When a request scan loads or
 * reloads anything, the checker's checks are re-initialised before the request proceeds.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * License management facade and central point entry to the license package
 * 
 */
public final class DefaultLicenseManager implements LicenseManager {

    /**
     * Registered license files. checkLicenseFile looks entries up by the file's absolute path,
     * while loadLicenses stores and flushLicenses removes them by LicenseFile.getPath(). The two
     * must agree for a file to be recognised as already loaded.
     */
    private final Map<String, LicenseFile> licenseFiles = new HashMap<String, LicenseFile>();

    private final LicenseChecker licenseChecker;
    private final LicenseTable licenses;
    private final String defaultLicenseFilePath;
    private final String defaultLicenseDirectoryPath;
    private final LicensedComponentTable licensedComponentTable;

    public DefaultLicenseManager(LicenseTable licenses, LicenseChecker licenseChecker,
            LicensedComponentTable licensedComponentTable) throws LicenseConflictException {

        getLog().debug("Building DefaultLicenseManager");

        // assign tables
        this.licenses = licenses;
        this.licenseChecker = licenseChecker;
        this.licensedComponentTable = licensedComponentTable;
        // Set paths
        this.defaultLicenseDirectoryPath = LicenseUtil.getLicensePath();
        // Only the no-argument checkLicense() uses this path; the directory scans pick up every
        // .ef file, not just this one.
        this.defaultLicenseFilePath = defaultLicenseDirectoryPath + File.separator + "license.ef";

        // check the licenses - trigger the load
        checkLicenseFiles(defaultLicenseDirectoryPath);

        // The checker is initialised unconditionally here, after the default directory is loaded
        // and the hostlist file is set. On the request path, initChecks runs only when a scan
        // reports a change.
        checkHostlistFile();

        // initialize checks
        this.licenseChecker.initChecks();

    }

    /**
     * Rescans first so the token check sees licenses added, changed or removed on disk since the
     * last call, then delegates to the checker.
     */
    public boolean checkToken(HttpServletRequest request) throws LicenseConflictException,
            InvalidLicenseVersionException, InvalidLicenseIpException, ExpiredLicenseException,
            DocumentValidationException, LicenseValidationException, NoTokenAvailableException,
            NoSuchLicenseException, InvalidLicenseException, SystemValidationException {
        checkLicenseFiles(request);
        return licenseChecker.checkToken(request);
    }

    /**
     * Validates every license in the table after the rescan; the first failing license ends the
     * loop with its exception.
     */
    public void checkLicense(HttpServletRequest request) throws LicenseConflictException,
            LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException,
            InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
        checkLicenseFiles(request);
        for (License license : licenses.toArray()) {
            licenseChecker.check(license);
        }
    }

    /**
     * ORs the change flags of three passes: registered files (edits and deletions), the default
     * directory (new files) and a plugin directory. The plugin directory is the license
     * subdirectory of a non-void EF_PLUGIN_PATH request attribute that differs from
     * Utils.getEfRoot(). Using |= rather than || keeps every pass running after one reports a
     * change.
     */
    private void checkLicenseFiles(HttpServletRequest request) throws LicenseConflictException {
        boolean modified = false;
        // first check the current license files.
        modified |= checkCurrentLicenseFiles();
        // second check the default RaldaNor license directory.
        modified |= checkLicenseFiles(defaultLicenseDirectoryPath);
        // third check the plugin path
        String pluginPath = (String) request.getAttribute("EF_PLUGIN_PATH");
        // Example: EF_PLUGIN_PATH set to /opt/plugin scans /opt/plugin/license, while a value
        // equal to the root is not scanned.
        if (!Utils.isVoid(pluginPath) && !pluginPath.equals(Utils.getEfRoot())) {
            pluginPath += File.separator + "license";
            modified |= checkLicenseFiles(pluginPath);
        }
        // initChecks runs once per scan however many files changed, and not at all when nothing
        // changed.
        if (modified) {
            licenseChecker.initChecks();
        }
    }

    /**
     * Same rescan-then-delegate sequence as checkToken, delegating to licenseChecker.getToken
     * instead.
     */
    public boolean getToken(HttpServletRequest request) throws LicenseConflictException,
            InvalidLicenseVersionException, InvalidLicenseIpException, ExpiredLicenseException,
            DocumentValidationException, LicenseValidationException, NoTokenAvailableException,
            NoSuchLicenseException, InvalidLicenseException, SystemValidationException {
        checkLicenseFiles(request);
        return licenseChecker.getToken(request);
    }

    /**
     * Releases by HTTP session through the checker. The public overload below releases by session
     * id and license id directly on the located TokenAllocationTable, bypassing the checker.
     */
    void releaseToken(HttpServletRequest request) {
        licenseChecker.releaseToken(request.getSession());
    }

    @Override
    public void releaseToken(String sessionId, String licenseId) {
        Utils.locate(TokenAllocationTable.class).releaseToken(sessionId, licenseId);
    }

    int tokens(String licenseId) {
        return licenseChecker.tokens(licenseId);
    }

    /**
     * Any exception from the table lookup becomes null, so callers get null instead of an
     * exception.
     */
    License getLicense(String licenseId) {
        try {
            return licenses.get(licenseId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true when at least one .ef file here was newly loaded or reloaded. A void path falls
     * back to the default directory. A missing, non-directory or unreadable directory returns
     * false without throwing. Per-file license and I/O errors are logged and skipped, so one bad
     * file does not stop the rest.
     */
    private boolean checkLicenseFiles(String dirPath) throws LicenseConflictException {
        File dirFile;
        if (Utils.isVoid(dirPath)) {
            dirFile = new File(defaultLicenseDirectoryPath);
            getLog().debug("Directory path is void");
        } else {
            dirFile = new File(dirPath);
        }
        // use the canonical file, falling back to the absolute one
        try {
            // Canonicalising resolves symlinks and . or .. segments, so one file reached by
            // different paths maps to a single licenseFiles key.
            dirFile = dirFile.getCanonicalFile();
        } catch (IOException e) {
            dirFile = dirFile.getAbsoluteFile();
        }

        // Check directory
        if (!dirFile.exists()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Directory (" + dirFile.getAbsoluteFile() + ") doesn't exist");
            }
            return false;
        }

        // check the directory
        if (!dirFile.isDirectory()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Invalid license files directory: (" + dirFile.getAbsolutePath() + ")");
            }
            return false;
        }

        // Check read permissions
        if (!dirFile.canRead()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Directory (" + dirFile.getAbsoluteFile() + ") cannot be read.");
            }
            return false;
        }

        // check all the license files in the directory
        if (getLog().isDebugEnabled()) {
            getLog().debug("Checking directory (" + dirFile.getAbsolutePath() + ") for license files");
        }

        boolean addedModified = false;
        for (File f : listLicenseFiles(dirFile)) {
            try {
                addedModified |= checkLicenseFile(f);
            } catch (StandardLicenseException ex) {
                getLog().warn("License Exception", ex);
            } catch (IOException ex) {
                getLog().warn("IOException occurred reading licenses", ex);
            }
        }

        return addedModified;
    }

    /**
     * Installs a HostlistFile even when license.hostlist does not exist yet; HostlistFile itself
     * notices the file being created or removed later.
     */
    private void checkHostlistFile() {
        String defaultLicenseHostlistFilePath = defaultLicenseDirectoryPath + File.separator + "license.hostlist";
        licenseChecker.setHostlistFile(new HostlistFile(defaultLicenseHostlistFilePath));
    }

    /**
     * Checks the license.ef file under the root's license directory and discards the overload's
     * boolean result.
     */
    protected void checkLicenseFile() throws InvalidLicenseException, LicenseConflictException,
            LicenseFileNotFoundException, IOException, InvalidLicenseAttributeException {
        // check the EF license
        checkLicenseFile(new File(Utils.getEfRoot() + File.separator + "license" + File.separator + "license.ef"));
    }

    /**
     * Returns true when the file was loaded for the first time or reloaded after a change, and
     * false when it is registered and unchanged. A null, missing or unreadable file throws
     * LicenseFileNotFoundException, with the path in the message when licFile is non-null.
     */
    protected boolean checkLicenseFile(File licFile) throws IOException, LicenseFileNotFoundException,
            LicenseConflictException, InvalidLicenseException, InvalidLicenseAttributeException {
        if (licFile == null || !licFile.exists() || !licFile.canRead()) {
            if (licFile != null) {
                throw new LicenseFileNotFoundException("License file (" + licFile.getAbsolutePath() + ") not found !");
            } else {
                throw new LicenseFileNotFoundException();
            }
        }

        // use the canonical file, falling back to the absolute one
        try {
            licFile = licFile.getCanonicalFile();
        } catch (IOException e) {
            licFile = licFile.getAbsoluteFile();
        }

        // check if we have the license file registered
        LicenseFile licenseFile = this.licenseFiles.get(licFile.getAbsolutePath());
        if (licenseFile == null) {
            // license file needs to be loaded
            licenseFile = LicenseFile.load(licFile);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Loading license file (" + licFile.getAbsolutePath() + ")");
            }
            // If loadLicenses hits a conflict it rolls back and rethrows without registering the
            // file, so the next scan tries to load it again.
            loadLicenses(licenseFile);
            return true;
        } else if (licenseFile.wasModified()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                    "License file (" + licFile.getAbsolutePath() + ") was modified. It's going to be reloaded.");
            }
            reloadLicenseFile(licenseFile);
            return true;
        }
        return false;
    }

    /**
     * Never returns null: a null directory or a null from listFiles (not a directory, or an I/O
     * error) yields an empty array.
     */
    protected static File[] listLicenseFiles(File dirFile) {
        if (dirFile == null) {
            return new File[] {};
        }
        File[] files = dirFile.listFiles(licenseFilesFilter);
        if (files == null) {
            return new File[] {};
        }
        return files;
    }

    // function for filtering license files
    private static final FilenameFilter licenseFilesFilter = new FilenameFilter() {
        // Accepts only regular files whose name ends in .ef, case-sensitively, so a directory
        // named x.ef or a file named LICENSE.EF is skipped.
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            if ((name != null)
                    && name.endsWith(".ef")
                    && (file.isFile())) {
                return true;
            }
            return false;
        }
    };

    /**
     * Iterates over a copy because reloadLicenseFile can remove entries (flushLicenses on a
     * deleted file) and re-put them (loadLicenses), which would disturb iteration over the live
     * map.
     */
    protected boolean checkCurrentLicenseFiles() throws LicenseConflictException {
        boolean modified = false;
        // check the registered license files
        LicenseFile[] licFiles = licenseFiles.values().toArray(new LicenseFile[licenseFiles.values().size()]);
        for (LicenseFile lf : licFiles) {
            if (lf.wasModified()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("License " + lf.getFile().getAbsolutePath() + " has changed, reloading.");
                }
                // Set before the reload, so a reload that fails with a logged exception still
                // triggers initChecks; the checker then sees that flushLicenses already removed
                // the file's licenses.
                modified = true;
                try {
                    reloadLicenseFile(lf);
                } catch (StandardLicenseException ex) {
                    getLog().warn("License Exception", ex);
                } catch (IOException ex) {
                    getLog().warn("IOException occurred reading licenses", ex);
                }
            } else {

                if (getLog().isDebugEnabled()) {
                    getLog().debug("License " + lf.getFile().getAbsolutePath() + " not changed.");
                }
            }
        }
        return modified;
    }

    /**
     * Removes the file's previously loaded licenses, then loads a fresh LicenseFile only if the
     * file still exists. A deleted file thus leaves its licenses removed and its registration
     * dropped by flushLicenses.
     */
    protected void reloadLicenseFile(LicenseFile licenseFile) throws IOException, InvalidLicenseException,
            LicenseFileNotFoundException, LicenseConflictException, InvalidLicenseAttributeException {
        // check if we have a valid license file
        if (licenseFile == null) {
            return;
        }
        // flush the licenses
        flushLicenses(licenseFile);

        // check if the license file persist
        if (licenseFile.exists()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Reload licenses from file (" + licenseFile.getPath() + ")");
            }
            // loadLicenses puts this new object into licenseFiles, replacing the old entry when
            // getPath() is unchanged.
            licenseFile = LicenseFile.load(licenseFile.getFile());
            loadLicenses(licenseFile);
        }
    }

    /**
     * All-or-nothing insert: i is the index of the last license successfully put, so a
     * LicenseConflictException removes only those, newest first, before rethrowing. Example: with
     * three licenses where the third conflicts, i is 1 and tmpLicenses[1] then tmpLicenses[0] are
     * removed. The file is registered only after every put succeeded.
     */
    private synchronized void loadLicenses(LicenseFile licenseFile) throws LicenseConflictException {
        int nrLicenses = licenseFile.getLicenses().size();
        License[] tmpLicenses = new License[nrLicenses];
        int i = -1;
        try {
            for (License license : licenseFile.getLicenses()) {
                // put the license into the table
                licenses.put(license);
                tmpLicenses[++i] = license;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Added license (" + licenseFile.getPath() + ") - " + license);
                }
            }
            this.licenseFiles.put(licenseFile.getPath(), licenseFile);
        } catch (LicenseConflictException lce) {
            // undo the modifications
            for (; i >= 0; i--) {
                this.licenses.remove(tmpLicenses[i].id());
                getLog().debug("License conflicts - Removed license - " + tmpLicenses[i]);
            }
            throw lce;
        }
    }

    /**
     * Removes by id every license the file held at its last load. The registration is dropped only
     * when the file no longer exists; otherwise reloadLicenseFile reloads it next.
     */
    private synchronized void flushLicenses(LicenseFile licenseFile) {
        // check if we have a valid license file
        if (licenseFile == null) {
            return;
        }
        for (License license : licenseFile.getLicenses()) {
            // A null result means the id was already absent from the table, which is not an error.
            License lic = licenses.remove(license.id());
            // check if we have removed the license
            if (getLog().isDebugEnabled() && lic != null) {
                getLog().debug("Removed license - " + lic);
            }
        }
        // drop the license file if it no longer exists
        if (!licenseFile.exists()) {
            this.licenseFiles.remove(licenseFile.getPath());
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                    "License file (" + licenseFile.getPath()
                            + ") cannot be found. It is removed from the RaldaNor structures");
            }
        } else {
            // nothing to do
            return;
        }
    }

    /**
     * Validates the default license.ef file with no component filter.
     */
    public void checkLicense() throws LicenseFileNotFoundException, InvalidLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
        checkLicense(defaultLicenseFilePath);
    }

    public void checkLicense(String pathLicenseFile) throws LicenseFileNotFoundException, InvalidLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {

        // doCheckLicenseFile itself raises NoSuchLicenseException only for a non-void component.
        // Any that still reaches this wrapper becomes an InvalidLicenseException, keeping it out
        // of this method's throws clause.
        try {
            checkLicense(pathLicenseFile, null);
        } catch (NoSuchLicenseException nsle) {
            throw new InvalidLicenseException("Something evil just occurred", nsle);
        }
    }

    /**
     * The instance method and the static checkLicenseFile are both thin entry points to
     * doCheckLicenseFile.
     */
    public void checkLicense(String pathLicenseFile, String component) throws LicenseFileNotFoundException,
            InvalidLicenseException, NoSuchLicenseException, ExpiredLicenseException, InvalidLicenseIpException,
            LicenseValidationException, InvalidLicenseVersionException, InvalidLicenseAttributeException,
            SystemValidationException {
        DefaultLicenseManager.doCheckLicenseFile(pathLicenseFile, component);
    }

    public static void checkLicenseFile(String pathLicenseFile, String component) throws LicenseFileNotFoundException,
            InvalidLicenseException, NoSuchLicenseException, ExpiredLicenseException, InvalidLicenseIpException,
            LicenseValidationException, InvalidLicenseVersionException, InvalidLicenseAttributeException,
            SystemValidationException {

        DefaultLicenseManager.doCheckLicenseFile(pathLicenseFile, component);
    }

    /**
     * Validates one file straight from disk, independently of licenseFiles and the license table,
     * with a fresh LicenseValidator. A void component checks every license; otherwise only
     * getLicensesBy(component) is checked. Example: component X with no matching licenses leaves
     * checkLicenses at 0 and throws NoSuchLicenseException, whereas with no component an empty
     * file passes.
     */
    private static void doCheckLicenseFile(String pathLicenseFile, String component)
            throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException,
            ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
            InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
        if (Utils.isVoid(pathLicenseFile)) {
            throw new LicenseFileNotFoundException("License path is empty or null.");
        }
        File licFile = new File(pathLicenseFile);
        if (!licFile.exists()) {
            throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not found.");
        }
        if (!licFile.canRead()) {
            throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not readable.");
        }

        // use the canonical file, falling back to the absolute one
        try {
            licFile = licFile.getCanonicalFile();
        } catch (IOException e) {
            licFile = licFile.getAbsoluteFile();
        }

        // load the license file
        LicenseFile licenseFile = LicenseFile.load(licFile);
        Collection<License> licenseCollection;
        if (Utils.isVoid(component)) {
            // if no component has been passed, check all the license file.
            licenseCollection = licenseFile.getLicenses();
        } else {
            licenseCollection = licenseFile.getLicensesBy(component);
        }
        int checkLicenses = 0;
        LicenseValidator licenseValidator = new LicenseValidator();
        for (License license : licenseCollection) {
            // check the file and throw an exception if it is invalid
            LicenseChecker.check(license, licenseValidator);
            checkLicenses++;
        }

        if ((checkLicenses == 0) && (!Utils.isVoid(component))) {
            throw new NoSuchLicenseException("The license path (" + pathLicenseFile
                    + ") does not contain a valid component: " + component);
        }

    }

    LicenseTable getLicenseTable() {
        return this.licenses;
    }

    public void register(LicensedComponent component) {

        licensedComponentTable.register(component);

    }

    public Document getStatus() {
        return licenseChecker.getStatus();
    }

    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        return licenseChecker.checkResult(request, resultNode);
    }

    /**
     * Resolves the logger on each call rather than caching it in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}

/*
 * Hazelcast MapStore that persists spoolers as serialized files under the repository directory. On
 * construction it scans the directory, deserializes each file through the located SpoolerFactory,
 * and keeps the results in memory keyed by spooler URI. loadAllKeys and loadAll answer from that
 * in-memory map, while load returns null. store and storeAll write a spooler's file when its ttl
 * is positive, and delete removes the file derived from the URI. The repository directory is
 * resolved once, when the class is initialised.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.hazelcast.core.MapStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpoolerFileMapStore implements MapStore<String, Spooler> {
    /**
     * Size in bytes (131,072) at or above which a loaded or saved file triggers a warning; no file
     * is rejected for its size.
     */
    private static final int REPOSITORY_FILE_SIZE_THRESHOLD = 128 * 1024; // 128k
    
    /**
     * Resolved during class initialisation. If the directory cannot be created, the Error fails
     * that initialisation and the class cannot be used.
     */
    private static final File repositoryDir = findRepositoryDir();
    
    /**
     * Filled only by the constructor from disk; store and delete in this class change files but
     * not this map.
     */
    private final Map<String, Spooler> spoolers = new ConcurrentHashMap<String, Spooler>();
    
    public SpoolerFileMapStore() {
        // initialize spoolers with the ones found in the repository
        List<Spooler> loadedSpooler = findAndLoadSpoolers(repositoryDir);
        
        for (Spooler spooler : loadedSpooler) {
            // Keyed by URI, so if two files yield the same URI, the later one in scan order
            // replaces the earlier.
            spoolers.put(spooler.getURI(), spooler);
        }
        
        getLog().info(new StringBuilder("Loaded (").append(spoolers.size())
                .append(") spoolers.").toString());
    }

    
    /**
     * Creates the directory and any parents if absent. A mkdirs failure is logged as fatal and
     * thrown as an Error rather than an exception.
     */
    private static File findRepositoryDir() {
        final File repositoryDir = Utils.getRepositoryDir();

        if (!repositoryDir.exists()) {
            // Repository directory does not exist, create it
            if (!repositoryDir.mkdirs()) {
                final String message = new StringBuilder(
                        "RaldaNor couldn't create repository in (")
                        .append(repositoryDir.getAbsolutePath()).append(")")
                        .toString();

                getLog().fatalError(message);

                throw new Error(message);
            }
        }
        
        return repositoryDir;
    }
    
    
    private static File getRepositoryDir() {
        return repositoryDir;
    }
    
    
    /**
     * Scans with the repository's directory scanner, then deserializes every file found. The debug
     * count reports files attempted, not spoolers loaded.
     */
    protected static List<Spooler> findAndLoadSpoolers(final File repositoryDir) {
        // create the scanner
        final DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();

        // scan the repository directory
        final File[] files = scanner.scan(repositoryDir);
        
        if ( getLog().isInfoEnabled() ) {
            getLog().info(new StringBuilder("Found (").append(files.length)
                    .append(") spooler repository files, from directory (")
                    .append(repositoryDir).append(")").toString());
        }

        final long t = System.currentTimeMillis();
        final List<Spooler> spoolers = loadSpoolers(files);
        
        if ( getLog().isDebugEnabled() ) {
            getLog().debug(new StringBuilder("Loaded (").append(files.length)
                    .append(") repository files in (")
                    .append(System.currentTimeMillis() - t).append(") ms").toString());
        }
        
        return spoolers;
    }
    
    
    protected static List<Spooler> loadSpoolers(final File[] files) {
        final List<Spooler> spoolers = new ArrayList<Spooler>();
        
        for (int i = 0; i < files.length; i++) {
            final File file = files[i];
            
            // Progress is logged only for indexes 0, 100, 200 and so on.
            if ( i%100 == 0 ) {
                getLog().debug(
                        new StringBuilder("Loading spooler ").append(i)
                                .append(" of ").append(files.length)
                                .append(" - spooler file (").append(file)
                                .append(")").toString());
            }

            // A failure never stops the loop: the bad file is logged and skipped, so the result
            // may hold fewer spoolers than there are files.
            try {
                spoolers.add(createSpooler(file));
            } catch (final IOException io) {
                // print the warning
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            new StringBuilder("Failed to load repository file (")
                                    .append(file).append(")").toString(), io);
                }

                // Try to rename the file
                if ( !file.renameTo(new File(file.getAbsolutePath() + ".FAILED")) ) {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn(new StringBuilder("Failed to rename file (")
                                .append(file).append(")").toString());
                    }
                }
            } catch (final ClassNotFoundException cnfe) {
                // print the warning
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            new StringBuilder("failed to load file (")
                                    .append(file).append(")").toString(), cnfe);
                }
            } catch (final Exception e) {
                // print the warning and skip the file
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            new StringBuilder("failed to load file (")
                                    .append(file).append(")").toString(), e);
                }
            }
        }
        
        return spoolers;
    }
    
    
    /**
     * Creates a new Spooler object from the file passed as parameter.
     * 
     * @param file the file containing the data of the spooler
     * @return the loaded spooler
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected static Spooler createSpooler(final File file) throws IOException, ClassNotFoundException {
        // Reads through SpoolerObjectInputStream; try-with-resources closes the stream on both
        // success and failure.
        try (ObjectInputStream ois = new SpoolerObjectInputStream(new FileInputStream 
                (file))) {
            final Spooler spooler = getSpoolerFactory().create(ois);
            
            if ( getLog().isDebugEnabled() ) {
                getLog().debug(new StringBuilder("Loaded spooler (").append(spooler).append(")").toString());
            }

            /*
             * Checks if the file is bigger than the limit
             */
            if ( file.length() >= REPOSITORY_FILE_SIZE_THRESHOLD ) {
                // The size check runs after a successful read and only warns, so an oversized
                // spooler is still returned.
                getLog().warn(new StringBuilder("Repository file (")
                        .append(file.getAbsolutePath()).append(") of size (")
                        .append(file.length()).append(") ")
                        .append("for spooler (").append(spooler).append("), ")
                        .append("exceeded size threshold (")
                        .append(REPOSITORY_FILE_SIZE_THRESHOLD)
                        .append(")").toString());
            }
            
            return spooler;
        }
    }
    
    
    private static SpoolerFactory getSpoolerFactory() {
        return Utils.locate(SpoolerFactory.class);
    }
    
    
    protected static void writeRepositoryEntry(final Spooler spooler) {
        if ( spooler == null ) {
            return ;
        }
        
        // Null spoolers, and spoolers whose ttl is zero or negative, are not written, and no
        // existing file is removed for them.
        if ( spooler.ttl() > 0L ) {
            saveSpoolerData(spooler);
        }
    }
    
    
    /**
     * Writes the output of the spooler's own save method to the path derived from its directories,
     * replacing any earlier file at that path.
     */
    protected static void saveSpoolerData(Spooler spooler) {
        final File file = getSpoolerFile(spooler);
        
        // A failure to create the directory is only logged. Opening the stream then fails with an
        // IOException, which the catch below handles.
        checkAndCreatePath(file);
        
        try (ObjectOutputStream out = new ObjectOutputStream(new
                FileOutputStream(file))) {
            spooler.save(out); 

            if ( getLog().isDebugEnabled() ) {
                getLog().debug(new StringBuilder("Saved spooler (").append(spooler).append(") to file (").append(file).append(")").toString());
            }

            /*
             * Checks if the file is bigger than the limit
             */
            if ( file.length() >= REPOSITORY_FILE_SIZE_THRESHOLD
                    && getLog().isWarnEnabled()) {
                getLog().warn(
                        new StringBuilder("Repository file (")
                                .append(file.getAbsolutePath())
                                .append(") of size (").append(file.length())
                                .append(") ").append("for spooler (")
                                .append(spooler).append("), ")
                                .append("exceeded size threshold (")
                                .append(REPOSITORY_FILE_SIZE_THRESHOLD)
                                .append(")").toString());
            }            
        } catch (final IOException ioe) {
            // A partially written file is deleted so that it is not read back later; a failed
            // delete is only logged.
            getLog().warn( new StringBuilder("Error saving data for spooler (").append(spooler.getURI()).append(")").toString(), ioe);

            /*  
             * Removes the corrupted file
             */
            if ( !file.delete() && getLog().isWarnEnabled() ) {
                getLog().warn(String.format("Couldn't delete spooler file (%s)", file));
            }
        }
    }
    
    
    /**
     * For a given spooler object, retrieves the flat file used to save the spooler object. 
     * The location of the flat file is found inside the repository directory, rebuilding the
     * folder structure originally present in the spool folder.
     * 
     * @param spooler the java bean representing the spooler instance.
     * 
     * @return the flat file containing the serializable spooler object.
     */
    private static File getSpoolerFile(final Spooler spooler) {
        final File file;
        String spool = spooler.getBaseDir();

        String subPath = spooler.getWorkingDirectory().getAbsolutePath();
        // Strips the base directory and the separator after it from the working directory path.
        // For example, base /spool and working directory /spool/a/b give a/b, stored as a/b under
        // the repository. The working directory must lie under the base directory for the
        // substring to be valid.
        subPath = subPath.substring(spool.length() + 1);

        // Create the file
        file = new File(getRepositoryDir(), subPath);
        
        return file;
    }
    
    /**
     * For a given spooler URI, retrieves the flat file used to save the spooler
     * object. The location of the flat file is found inside the repository
     * directory, rebuilding the folder structure originally present in the
     * spool folder.
     * 
     * @param spoolerUri the spooler URI
     * 
     * @return the spooler file
     */
    private static File getSpoolerFile(final String spoolerUri) {
        // we create the spooler file as it was in the filesystem. The spooler
        // URI is in the form "spooler://<folder>/<sessionId>" and we return the
        // file <repository>/<folder>/<sessionId>.
        
        File spoolerDirFile = new File(spoolerUri.substring("spooler://".length()));
        String spoolerSubPath = spoolerDirFile.getParentFile().getName() + File.separator + spoolerDirFile.getName();

        return new File(getRepositoryDir(), spoolerSubPath);

    }
    
    /**
     * Verifies if the directory structure where the spooler will be saved
     * already exists. If not, creates it.
     */
    private static void checkAndCreatePath(final File file) {
        // Checks and creates only the parent directory; the file itself is created by the caller.
        if ( !file.getParentFile().exists() && !file.getParentFile().mkdirs() ) {
            getLog().error(
                    new StringBuilder("Unable to create dir (").append(
                            file.getParentFile()).append(")").toString());
        }
    }
    
    /**
     * Returns true when the file was deleted or did not exist, and false only when delete failed.
     * The delete method ignores this result.
     */
    private boolean deleteRepositoryFile(final String spoolerUri) {
        boolean erased = false;
        final File file = getSpoolerFile(spoolerUri);

        if (file.exists()) {
            if (file.delete()) {
                if (getLog().isInfoEnabled()) {
                    getLog().info(
                            new StringBuilder("Repository file deleted (")
                                    .append(file.getAbsolutePath())
                                    .append(")").toString());
                }
                
                erased = true;
            } else if (getLog().isWarnEnabled()) {
                getLog().warn(
                        new StringBuilder("Couldn't delete file (").append(
                                file.getAbsolutePath()).append(")").toString());
            }
        } else {
            getLog().debug(
                    new StringBuilder("Spooler repository file (").append(
                            file.getAbsolutePath()).append(") doesn't exist")
                            .toString());
            erased = true;
        }

        return erased;
    }
    
    
    @Override
    public Spooler load(String key) {
        // Reads neither disk nor the in-memory map; it only logs the key and returns null.
        getLog().debug(new StringBuilder("Called with key (").append(key).append(")").toString());
        
        return null;
    }

    
    /**
     * Answers from the in-memory map, so a key that is not present maps to null in the returned
     * HashMap.
     */
    public Map<String, Spooler> loadAll(Collection<String> keys) {
        final Map<String, Spooler> spoolers = new HashMap<>();
        
        for (String key : keys) {
            spoolers.put(key, this.spoolers.get(key));
        }
        
        return spoolers;
    }

    
    @Override
    public Set<String> loadAllKeys() {
        // Returns the live key view of the concurrent map, not a copy.
        return spoolers.keySet();
    }
    

    @Override
    public void store(String key, Spooler value) {
        // The key is not used; the file location comes from the spooler itself.
        SpoolerFileMapStore.writeRepositoryEntry(value);
    }
    
    
    public void storeAll(Map<String, Spooler> map) {
        for (Spooler spooler : map.values()) {
            SpoolerFileMapStore.writeRepositoryEntry(spooler);
        }
    }
    
    
    @Override
    public void delete(String key) {
        // Uses the URI-based path, whereas store derives the path from the spooler's directories.
        deleteRepositoryFile(key);
    }

    
    public void deleteAll(Collection<String> keys) {
        for (String key : keys) {
            delete(key);
        }
    }
    
    
    /**
     * Static so that the static loading and saving helpers can log.
     */
    protected static Log getLog() {
        return LogFactory.getLog(SpoolerFileMapStore.class);
    }

}

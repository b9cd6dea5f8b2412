/*
 * Keeps per-editor locks as small files. Each method reads the owner from the id's file and
 * compares it with the user. It then writes or deletes the file and leaves the owner it saw in
 * lockOwner for getLockOwner. That state belongs to the instance, so getLockOwner speaks of the
 * most recent isLocked, lock or unlock on it.
 */
package com.ef.lock;

import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locks an editor for one user. Each lock is a file {@code <id>.lock} in the lock folder holding
 * the name of its owner; it stays until its owner unlocks it or another user forces the lock.
 */
public class LockManager {

    private static final String LOCK_FILE_SUFFIX = ".lock";

    private final Path folder;
    private final Log log;
    /**
     * Shared by all ids, so it reflects only the id of the latest call.
     */
    private String lockOwner;

    /**
     * @param folder the folder holding the lock files
     * @param log    the log of the caller
     */
    public LockManager(String folder, Log log) {
        this.folder = Paths.get(folder);
        this.log = log;
    }

    /**
     * @return {efDataRoot}/plugins/{plugin}/locks
     */
    public static String getDefaultLockFolder(String efDataRoot, String plugin) {
        return efDataRoot + File.separator + "plugins" + File.separator + plugin + File.separator + "locks";
    }

    /**
     * Tells whether the editor is locked by a user other than the given one. The owner found, or
     * null when there is no lock, is then given by {@link #getLockOwner()}.
     */
    public boolean isLocked(String user, String id) {
        try {
            lockOwner = readOwner(id);
        } catch (IOException e) {
            log.error("Unable to read the lock of " + id + ": " + e.getMessage());
            // A read failure is logged and counted as no lock, so isLocked returns false.
            lockOwner = null;
        }
        return lockOwner != null && !lockOwner.equals(user);
    }

    /**
     * Locks the editor for the user. A lock held by another user is taken over only when forced.
     *
     * @return true when the user holds the lock afterwards
     */
    public boolean lock(String user, String id, boolean force) throws IOException {
        String owner = readOwner(id);
        // A refusal records the current owner so it can be reported through getLockOwner.
        if (owner != null && !owner.equals(user) && !force) {
            lockOwner = owner;
            return false;
        }
        // A forced takeover is logged; relocking by the same owner is not.
        if (owner != null && !owner.equals(user)) {
            log.warn("Lock of " + id + " taken from " + owner + " by " + user);
        }
        // The folder is created on the first lock, so it need not exist beforehand.
        Files.createDirectories(folder);
        Files.write(getLockFile(id), user.getBytes(StandardCharsets.UTF_8));
        lockOwner = user;
        return true;
    }

    /**
     * Frees the editor when the user holds its lock or nobody does.
     *
     * @return false when another user holds the lock
     */
    public boolean unlock(String user, String id) throws IOException {
        String owner = readOwner(id);
        // Another user's lock is kept and its owner recorded; unlock has no force option.
        if (owner != null && !owner.equals(user)) {
            lockOwner = owner;
            return false;
        }
        // deleteIfExists lets unlocking an editor with no lock file return true.
        Files.deleteIfExists(getLockFile(id));
        lockOwner = null;
        return true;
    }

    /**
     * @return the owner of the lock seen by the last call, or null when there was none
     */
    public String getLockOwner() {
        return lockOwner;
    }

    private Path getLockFile(String id) {
        return folder.resolve(id + LOCK_FILE_SUFFIX);
    }

    private String readOwner(String id) throws IOException {
        Path file = getLockFile(id);
        if (!Files.exists(file)) {
            return null;
        }
        // Trimmed so that a trailing newline in the file does not break the comparison with the
        // user name.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }
}

/*
 * Builds a JSON array of storage use per mount point for the repository, spoolers, session
 * spoolers and shared folders. Each folder becomes a FileSystem resource whose latest sample is
 * loaded through an EfRRDb. Folders are then grouped by mount point in first-seen order. Each
 * group lists every folder's used bytes, followed by an "Other" entry for the rest of the disk's
 * used space and a "Free" entry for the space still available.
 */
package com.ef.statistics.scriptlet;

import com.ef.EfUtils;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.Utils;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.rrd.EfRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StorageData extends AbstractStatsScriptlet {

    private final EfRRDb efRRDb;

    public StorageData(ScriptletEnvironment raldanor) {
        super(raldanor);
        this.efRRDb = new EfRRDb(raldanor(), Utils.getEfDbName());
    }

    /**
     * Lets tests supply their own EfRRDb instead of the one built from the default database name.
     */
    @VisibleForTesting
    StorageData(ScriptletEnvironment raldanor, EfRRDb efRRDb) {
        super(raldanor);
        this.efRRDb = efRRDb;
    }

    public String toJson() throws StatisticsException, IOException {
        List<FileSystem> systems = new ArrayList<>();
        systems.add(createFileSystem(Utils.getRepositoryPath(raldanor()), "repository"));

        String spoolersPath = Utils.getSpoolersPath(raldanor());
        systems.add(createFileSystem(spoolersPath, "spoolers"));

        String sessionSpoolersPath = Utils.getSessionSpoolersPath(raldanor());
        // Session spoolers are listed only when their path differs from the spoolers path, so one
        // folder is not counted twice.
        if (!spoolersPath.equals(sessionSpoolersPath)) {
            systems.add(createFileSystem(sessionSpoolersPath, "sessionSpoolers"));
        }

        String path = Utils.getSessionSharedFoldersPath(raldanor());
        if (StringUtils.isNotEmpty(path)) {
            systems.add(createFileSystem(path, "sessionSharedFolders"));
        }

        // LinkedHashMap keeps mount points in the order their first folder was added, so the
        // repository's mount always comes first in the array.
        Map<String, List<FileSystem>> mountMap = new LinkedHashMap<>();
        for (FileSystem fs : systems) {
            mountMap.computeIfAbsent(fs.getMountPoint(), k -> new ArrayList<>()).add(fs);
        }

        JSONArray root = new JSONArray();
        for (Map.Entry<String, List<FileSystem>> entry : mountMap.entrySet()) {
            root.put(createJsonObject(entry.getKey(), entry.getValue()));
        }

        return root.toString();
    }

    /**
     * A failure to load a sample propagates, so toJson fails as a whole rather than returning
     * partial data.
     */
    private FileSystem createFileSystem(String path, String name) throws StatisticsException, IOException {
        getLog().debug(String.format("Creating FileSystem resource %s for path %s", name, path));

        FileSystem fileSystem = new FileSystem(raldanor(), path, name);
        efRRDb.loadLastSample(fileSystem);
        return fileSystem;
    }

    private JSONObject createJsonObject(String mount, List<FileSystem> fsList) {
        JSONObject mountObject = new JSONObject();
        mountObject.put("mount", mount);

        JSONArray storagesjsonArray = new JSONArray();

        // -1 marks "not yet set", so the mount-wide figures come from the first folder in the
        // group whose value is not -1.
        long totalUsedSize = 0, mountAvailable = -1, mountTotal = -1;
        for (FileSystem fs : fsList) {
            JSONObject storageObject = new JSONObject();
            storageObject.put("storage", camelToTitle(fs.getName()));
            storageObject.put("size", fs.getUsedSize());
            storageObject.put("unit", "bytes");
            storagesjsonArray.put(storageObject);

            getLog().debug(String.format("%s mounted on %s is using %d bytes", fs.getName(), mount, fs.getUsedSize()));

            totalUsedSize += fs.getUsedSize();

            if (mountAvailable == -1) mountAvailable = fs.getFSAvailSize();
            if (mountTotal == -1) mountTotal = fs.getFSUsedSize();
        }

        // Example: a mount with 100 bytes used, holding folders of 30 and 50 bytes, gives Other =
        // 20; if the folders sum to 120, Other is clamped to 0.
        long otherUsedSize = Math.max(mountTotal - totalUsedSize, 0);
        JSONObject otherObject = new JSONObject();
        otherObject.put("storage", "Other");
        otherObject.put("size", otherUsedSize);
        otherObject.put("unit", "bytes");
        storagesjsonArray.put(otherObject);

        getLog().debug(String.format("Other spaces mounted on %s is using %d bytes", mount, otherUsedSize));

        JSONObject freeObject = new JSONObject();
        freeObject.put("storage", "Free");
        // Free is the available size read from the first folder of the group; it stays -1 if no
        // folder reported one.
        freeObject.put("size", mountAvailable);
        freeObject.put("unit", "bytes");
        storagesjsonArray.put(freeObject);

        getLog().debug(String.format("Free space on %s is %d bytes", mount, mountAvailable));

        mountObject.put("storages", storagesjsonArray);

        return mountObject;
    }

    /**
     * Example: "sessionSpoolers" becomes "session Spoolers" after the first pattern and then
     * "Session Spoolers"; the second pattern splits a capital run before a word, so "XMLFile"
     * becomes "XML File".
     */
    private static String camelToTitle(String input) {
        if (EfUtils.isVoid(input)) {
            return input;
        }

        String result = input.replaceAll("([a-z])([A-Z])", "$1 $2");
        result = result.replaceAll("([A-Z])([A-Z][a-z])", "$1 $2");
        return Character.toUpperCase(result.charAt(0)) + result.substring(1);
    }
}

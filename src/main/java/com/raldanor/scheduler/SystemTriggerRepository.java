/*
 * Reconciles the scheduler's system jobs with the trigger definitions held in XML files of one
 * directory, then keeps them in step while the files change. setupSystemTriggers parses every file
 * into a CallServiceInfo, decides which file owns each trigger key, and then schedules,
 * reschedules or unschedules jobs to match. startWatching then polls the directory every ten
 * seconds, and create, modify and delete events schedule or unschedule the triggers of the
 * affected file. Three maps are shared by both paths: the parsed content of each file, its
 * modification time when loaded, and the file that owns each job key. The watcher handlers read
 * these maps, so they depend on setupSystemTriggers having filled them.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.CallServiceInfoException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class SystemTriggerRepository {

    /**
     * Receives every schedule and unschedule call, and supplies the existing system job keys and
     * job details.
     */
    private final ServiceScheduler scheduler;
    private final File triggersDir;

    /**
     * Stays null when the directory was missing at startWatching, so stopWatching then does
     * nothing.
     */
    private TriggerDirWatcher triggerDirWatcher;

    /**
     * A TreeMap, so files are visited in sorted path order; in loadTriggerFileMap that order
     * decides which of two files defining the same new trigger key wins.
     */
    private Map<File, CallServiceInfo> fileCsiMap = new TreeMap<>();
    /**
     * Holds each file's lastModified value at the time it was parsed; onModify compares against it
     * to ignore events that carry no newer write.
     */
    private Map<File, Long> fileTsMap = new HashMap<>();
    /**
     * Records the single file that owns each trigger key; trySchedule and tryUnschedule check it
     * so that one file cannot schedule or remove a trigger owned by another.
     */
    private Map<JobKey, File> triggerFileMap = new HashMap<>();

    SystemTriggerRepository(ServiceScheduler scheduler, File triggersDir) {
        this.scheduler = scheduler;
        this.triggersDir = triggersDir;
    }

    /**
     * Does nothing when the directory is absent or is not a directory, so no watcher is built in
     * that case.
     */
    void startWatching() throws IOException {
        if (triggersDir.exists() && triggersDir.isDirectory()) {
            triggerDirWatcher = new TriggerDirWatcher(triggersDir);
            triggerDirWatcher.start();
        }
    }

    void stopWatching() {
        if (triggerDirWatcher != null) {
            triggerDirWatcher.stop();
        }
    }

    /**
     * Runs in three passes: load all files, register each trigger key to exactly one file, then
     * act on each registered trigger, and finally unschedule any existing system job that no
     * registered trigger matched.
     */
    void setupSystemTriggers() throws SchedulerException, MissingConfigurationException {
        // loading files from triggersDir
        fileCsiMap = loadTriggers();
        // The timestamps are read here, after parsing, so a file written between the two reads is
        // seen as unchanged until a later modification.
        fileTsMap = loadTsMap(fileCsiMap);

        // retrieving actual system jobs
        final Set<JobKey> jobKeys = scheduler.getSystemJobKeys();
        // Filled by loadTriggerFileMap with the current job detail of each key present both in a
        // file and in the scheduler.
        final Map<JobKey, JobDetail> updatingJobMap = new HashMap<>();
        // Filled only with triggers whose key was registered to a file, so duplicates refused
        // during registration are never scheduled here.
        final Map<JobKey, Trigger> activeTriggerMap = new HashMap<>();
        triggerFileMap = loadTriggerFileMap(jobKeys, updatingJobMap, activeTriggerMap);

        for (Map.Entry<JobKey, Trigger> keyTrigger : activeTriggerMap.entrySet()) {
            final JobKey targetJobKey = keyTrigger.getKey();
            final Trigger targetTrigger = keyTrigger.getValue();
            final File sourceFile = triggerFileMap.get(targetJobKey);
            final CallServiceInfo callServiceInfo = fileCsiMap.get(sourceFile);
            // A key unknown to the scheduler is new and is simply scheduled; a known key is
            // rescheduled only when its file or timestamp differs.
            if (!jobKeys.contains(targetJobKey)) {
                try {
                    getLog().info(String.format("Scheduling new system trigger (%s) from file (%s)",
                            targetJobKey,
                            sourceFile.getName()));
                    scheduler.scheduleSystemTrigger(callServiceInfo, targetTrigger, sourceFile);
                } catch (Exception exc) {
                    final String message = String.format(
                            "Error scheduling new trigger (%s) for service (%s) as user (%s), from file (%s)",
                            targetJobKey,
                            callServiceInfo.getServiceUri(),
                            callServiceInfo.getUser().getUsername(),
                            sourceFile.getName());
                    getLog().error(message, exc);
                }
            } else {
                try {
                    final JobDetail jobDetail = updatingJobMap.get(targetJobKey);
                    // The job detail stores the source file and its timestamp from when the job
                    // was scheduled, e.g. stored 1000 against a file now at 2000 means the file
                    // was edited and the job is replaced.
                    final File origFile = ServiceScheduler.getFile(jobDetail);
                    final long oldTs = ServiceScheduler.getFileTimestamp(jobDetail);
                    if (!sourceFile.equals(origFile)
                        || sourceFile.lastModified() != oldTs) {
                        getLog().debug(String.format(
                                "Trigger (%s), source file (%s) timestamp (%d), original file (%s) timestamp (%d)",
                                targetJobKey,
                                sourceFile,
                                sourceFile.lastModified(),
                                origFile,
                                oldTs));

                        getLog().info(new StringBuilder().append("System trigger (").append(targetJobKey)
                                .append(") has been updated, it's going to be rescheduled").toString());
                        // The old job is removed before the new one is scheduled under the same
                        // key.
                        scheduler.unscheduleSystemTrigger(targetJobKey);
                        scheduler.scheduleSystemTrigger(callServiceInfo, targetTrigger, sourceFile);
                    } else {
                        getLog().info(new StringBuilder().append("System trigger (").append(targetJobKey)
                                .append(") didn't changed so it doesn't need to be rescheduled").toString());
                    }

                } catch (Exception exc) {
                    final String message = String.format("Error updating trigger (%s) for service (%s) as user (%s)",
                            targetJobKey,
                            callServiceInfo.getServiceUri(),
                            callServiceInfo.getUser().getUsername());
                    getLog().error(message, exc);
                }
                // remove this trigger/job from the set of jobs
                jobKeys.remove(targetJobKey);
            }
        }
        // removing system jobs no more present on the file system
        for (JobKey jobKey : jobKeys) {
            // The keys left in the set had no registered trigger in any file, which includes
            // triggers whose file failed to parse or was deleted, so their jobs are removed.
            try {
                getLog().info(new StringBuilder().append("Trigger (").append(jobKey)
                        .append(") is going to be removed from the ServiceScheduler").toString());
                scheduler.unscheduleSystemTrigger(jobKey);
            } catch (SchedulerException e) {
                getLog().error(new StringBuilder().append("Error removing trigger (").append(jobKey).append(")")
                        .toString());
            }
        }
    }

    /**
     * A file that fails to load is logged and left out of the map; a SAX parse error is logged
     * with its message only, any other error with its stack trace.
     */
    private Map<File, CallServiceInfo> loadTriggers() {
        final Map<File, CallServiceInfo> fileCallServiceInfoMap = new TreeMap<>();
        for (final File fileCsi : scanDir(getTriggersDir())) {
            try {
                final CallServiceInfo csi = loadCallServiceInfo(fileCsi);
                fileCallServiceInfoMap.put(fileCsi, csi);
                getLog().info(
                        new StringBuilder().append("Loaded trigger file (").append(fileCsi.getAbsolutePath())
                                .append(")").toString());
            } catch (SAXException se) {
                getLog().error(
                        new StringBuilder().append("Error loading or parsing trigger file (")
                                .append(fileCsi.getAbsolutePath()).append("): ").append(se.getMessage()).toString());
            } catch (Exception exc) {
                getLog().error(
                        new StringBuilder().append("Error loading or parsing trigger file (")
                                .append(fileCsi.getAbsolutePath()).append("): ").append(exc.getMessage()).toString(),
                        exc);
            }
        }
        return fileCallServiceInfoMap;
    }

    File getTriggersDir() {
        return triggersDir;
    }

    /**
     * Covers only files that parsed, since it walks the keys of the parsed map.
     */
    private static Map<File, Long> loadTsMap(Map<File, CallServiceInfo> fileCsiMap) {
        final Map<File, Long> fileTsMap = new HashMap<>();
        for (File fileCsi : fileCsiMap.keySet()) {
            fileTsMap.put(fileCsi, fileCsi.lastModified());
        }
        return fileTsMap;
    }

    /**
     * Walks the files in sorted order and registers each trigger key to one file; as side effects
     * it stores the job detail of keys already known to the scheduler and collects the triggers
     * that were registered.
     */
    private Map<JobKey, File> loadTriggerFileMap(Set<JobKey> jobKeys,
            Map<JobKey, JobDetail> updatingJobMap,
            Map<JobKey, Trigger> triggerMap)
            throws SchedulerException, MissingConfigurationException {

        final Map<JobKey, File> tidFileMap = new HashMap<>();
        for (Map.Entry<File, CallServiceInfo> fileCsi : fileCsiMap.entrySet()) {
            final File currFile = fileCsi.getKey();
            for (Trigger trigger : fileCsi.getValue().getTriggers()) {
                final JobKey jkey = ServiceScheduler.trigger2JobKey(trigger);
                JobDetail origJob = null;
                // If reading the existing job detail fails, origJob stays null and the key is then
                // registered as if it were new.
                if (jobKeys.contains(jkey)) {
                    try {
                        origJob = scheduler.getJobDetail(jkey);
                        updatingJobMap.put(jkey, origJob);
                    } catch (SchedulerException e) {
                        getLog().error(
                                new StringBuilder().append("Error retrieving trigger (").append(jkey).append(")")
                                        .toString());
                    }
                }
                // Only a trigger that wins registration enters the trigger map, so each key
                // appears there once.
                if (registerTriggerFileMap(tidFileMap, jkey, currFile, origJob)) {
                    triggerMap.put(jkey, trigger);
                }
            }
        }
        return tidFileMap;
    }

    /**
     * Returns true when the key is given to currFile. A key already taken is refused. A key the
     * scheduler already knows keeps its original file if that file still defines it: with files
     * a.xml and b.xml both defining a key first scheduled from b.xml, a.xml is refused at this
     * branch and b.xml wins later, whatever the visiting order. If the original file no longer
     * defines the key, the job moves to currFile.
     */
    private boolean registerTriggerFileMap(final Map<JobKey, File> tidFileMap,
            final JobKey jkey,
            final File currFile,
            final JobDetail origJob) {
        boolean registered = false;
        if (!tidFileMap.containsKey(jkey)) {
            if (origJob != null) {
                final File origFile = ServiceScheduler.getFile(origJob);
                if (currFile.equals(origFile)) {
                    getLog().info(
                            String.format("Registering pre-existent system trigger (%s) to its original file (%s)",
                                    jkey,
                                    currFile.getName()));
                    tidFileMap.put(jkey, currFile);
                    registered = true;
                } else {
                    // The original file may have been deleted or failed to parse, in which case it
                    // has no entry and the key moves to the current file.
                    if (fileCsiMap.get(origFile) != null
                        && ServiceScheduler.triggersContainKey(fileCsiMap.get(origFile).getTriggers(), jkey)) {
                        getLog().error(String.format(
                                "Pre-existent system trigger (%s) will be loaded from its original file (%s) but it's duplicated on file (%s)",
                                jkey,
                                origFile.getName(),
                                currFile.getName()));
                    } else {
                        getLog().info(
                                String.format(
                                        "Registering pre-existent system trigger (%s) to file (%s), it was previosly registered to file (%s)",
                                        jkey,
                                        currFile.getName(),
                                        origFile.getName()));
                        tidFileMap.put(jkey, currFile);
                        registered = true;
                    }
                }
            } else {
                getLog().info(
                        String.format("Registering new system trigger (%s) to file (%s)", jkey, currFile.getName()));
                tidFileMap.put(jkey, currFile);
                registered = true;
            }
        } else {
            getLog().error(String.format(
                    "System trigger (%s) is already loaded from file (%s) and it's duplicated on file (%s)",
                    jkey,
                    tidFileMap.get(jkey).getName(),
                    currFile.getName()));
        }
        return registered;
    }

    /**
     * Parses with the DocParser located through Utils and builds the CallServiceInfo from the
     * document's root element; every error reaches the caller unhandled.
     */
    private static CallServiceInfo loadCallServiceInfo(File fileCsi)
            throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
        final DocParser parser = Utils.locate(DocParser.class);
        // The absolute path is passed as the system identifier, so the parser reads the file from
        // that location.
        final InputSource in = new InputSource(fileCsi.getAbsolutePath());
        final Document csiDoc = parser.parse(in);
        return new CallServiceInfo(csiDoc.getDocumentElement());
    }

    /**
     * Used by the watcher handlers: a SAX error is logged and rethrown, while other errors pass
     * through without a log entry here.
     */
    private CallServiceInfo loadCallServiceInfoWithLog(File fileCsi)
            throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
        try {
            return loadCallServiceInfo(fileCsi);
        } catch (SAXException se) {
            getLog().error(
                    new StringBuilder().append("Error loading or parsing trigger file (")
                            .append(fileCsi.getAbsolutePath()).append("): ").append(se.getMessage()).toString());
            throw se;
        }
    }

    /**
     * Returns an empty array and logs a warning when the directory is missing, so loadTriggers
     * then loads nothing.
     */
    private File[] scanDir(File triggersDir) {
        File[] files = new File[] {};
        if (triggersDir.exists() && triggersDir.isDirectory()) {
            // Only names ending in .xml are kept, the same set the watcher selects with its *.xml
            // pattern.
            files = triggersDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".xml");
                }
            });
        } else {
            getLog().warn(
                    new StringBuilder().append("Trigger directory (").append(triggersDir)
                            .append(") is not on the filesystem").toString());
        }
        return files;
    }

    /**
     * Schedules each trigger of a file unless its key is owned by a different file. A key already
     * owned by this same file is scheduled again, which is what onModify relies on when a file
     * reappears.
     */
    private void trySchedule(CallServiceInfo callServiceInfo, File sourceFile) {
        for (Trigger trigger : callServiceInfo.getTriggers()) {
            try {
                final JobKey targetJobKey = ServiceScheduler.trigger2JobKey(trigger);
                final File origFile = triggerFileMap.get(targetJobKey);
                // containsKey is tested first because get returns null for unowned keys; origFile
                // is only compared when it is known to exist.
                if (triggerFileMap.containsKey(targetJobKey) && !origFile.equals(sourceFile)) {
                    getLog().error(
                            String.format("Trigger (%s) is defined in (%s) and duplicated in file (%s)", targetJobKey,
                                    origFile, sourceFile));
                } else {
                    getLog().info(
                            String.format("Registering and scheduling system trigger (%s) from file (%s)",
                                    targetJobKey,
                                    sourceFile.getName()));
                    scheduler.scheduleSystemTrigger(callServiceInfo, trigger, sourceFile);
                    // Ownership is recorded only after scheduling succeeds, so a failed schedule
                    // leaves the key free for another file.
                    triggerFileMap.put(targetJobKey, sourceFile);
                }
            } catch (Exception exc) {
                final String message = String.format("Error scheduling new trigger (%s) for service (%s) as user (%s)",
                        new StringBuilder().append(trigger.getGroup()).append(".").append(trigger.getId()).toString(),
                        callServiceInfo.getServiceUri(),
                        callServiceInfo.getUser().getUsername());
                getLog().error(message, exc);
            }
        }
    }

    /**
     * Unschedules only keys owned by this file, so a trigger that was refused as a duplicate here
     * keeps running from its owning file.
     */
    private void tryUnschedule(CallServiceInfo callServiceInfo, File sourceFile) {
        for (Trigger trigger : callServiceInfo.getTriggers()) {
            try {
                final JobKey targetJobKey = ServiceScheduler.trigger2JobKey(trigger);
                if (triggerFileMap.containsKey(targetJobKey) && triggerFileMap.get(targetJobKey).equals(sourceFile)) {
                    getLog().info(
                            String.format("Unscheduling trigger (%s) defined in file (%s)", targetJobKey, sourceFile));
                    scheduler.unscheduleSystemTrigger(targetJobKey);
                    triggerFileMap.remove(targetJobKey);
                }
            } catch (Exception exc) {
                final String message = String.format("Error unscheduling trigger (%s) for service (%s) as user (%s)",
                        new StringBuilder().append(trigger.getGroup()).append(".").append(trigger.getId()).toString(),
                        callServiceInfo.getServiceUri(),
                        callServiceInfo.getUser().getUsername());
                getLog().error(message, exc);
            }
        }
    }

    /**
     * Unscheduling the old content first releases this file's keys, so triggers dropped from the
     * file stay removed and triggers kept or added are scheduled from the new content.
     */
    private void update(CallServiceInfo csiOld, CallServiceInfo csiNew, File sourceFile) {
        tryUnschedule(csiOld, sourceFile);
        trySchedule(csiNew, sourceFile);
    }

    /**
     * Runs the PollingDirWatcher on one daemon thread every ten seconds and turns its events into
     * schedule and unschedule calls that update the shared maps.
     */
    private class TriggerDirWatcher implements PollingDirWatcherListener {

        private boolean started = false;
        private final File targetPath;
        private final PollingDirWatcher watcher;
        private final ScheduledExecutorService scheduledExecutor;

        TriggerDirWatcher(File triggersDir) throws IOException {
            super();
            this.targetPath = triggersDir;
            // The watcher is told about files matching *.xml only.
            this.watcher = new PollingDirWatcher(targetPath.toPath(), "*.xml");
            this.watcher.addListener(this);
            // Daemon threads do not keep the JVM alive once other threads end.
            this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        /**
         * The started flag makes repeated calls harmless; since stop does not clear it, start
         * after stop does not resume polling.
         */
        synchronized void start() {
            if (!started) {
                getLog().info(new StringBuilder().append("Start watching triggers directory (")
                        .append(targetPath).append(")").toString());
                // The first poll runs at once, then one every ten seconds from its start time.
                scheduledExecutor.scheduleAtFixedRate(watcher, 0, 10, TimeUnit.SECONDS);
                started = true;
            }
        }

        /**
         * shutdownNow interrupts a poll in progress and the wait is capped at ten seconds; an
         * interrupt during the wait is ignored.
         */
        synchronized void stop() {
            if (!scheduledExecutor.isShutdown()) {
                scheduledExecutor.shutdownNow();
                try {
                    scheduledExecutor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    /* swallow */
                }
            }
        }

        @Override
        public void handleEvent(PollingDirWatcher.Event event, Path targetPath) throws Exception {
            final File targetFile = targetPath.toFile();
            getLog().debug(
                    new StringBuilder().append("Got event (").append(event).append(") on file (").append(targetFile)
                            .append(")").toString());
            switch (event) {
                case FileCreate:
                    onCreate(targetFile);
                    break;
                case FileDelete:
                    onDelete(targetFile);
                    break;
                case FileModify:
                    onModify(targetFile);
                    break;
                // Any other event kind is ignored.
                default:
                    // Nothing to do
            }
        }

        /**
         * Reparses the file, then schedules it when it is not yet known or updates it when it is
         * newer than its stored timestamp. A parse failure throws before the maps change, so the
         * previous triggers stay scheduled.
         */
        private void onModify(File targetFile)
                throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
            getLog().info(new StringBuilder().append("Trigger file (").append(targetFile.getAbsolutePath())
                    .append(") has been modified").toString());
            boolean updated = false;
            // The file is parsed even when the timestamp check below will end up doing nothing.
            final CallServiceInfo csiNew = loadCallServiceInfoWithLog(targetFile);
            final CallServiceInfo csiOld = fileCsiMap.get(targetFile);
            // Covers files that were deleted or failed to parse before, since neither has an entry
            // in fileCsiMap.
            if (csiOld == null) {
                // check file reappearing on notification system
                getLog().info(new StringBuilder().append("Trigger file (").append(targetFile.getAbsolutePath())
                        .append(") updated, now scheduling the task").toString());
                trySchedule(csiNew, targetFile);
                updated = true;
            } else if (fileTsMap.get(targetFile) < targetFile.lastModified()) {
                // update/scheduling CallServiceInfo
                getLog().info(new StringBuilder().append("Trigger file (").append(targetFile.getAbsolutePath())
                        .append(") is being updated").toString());
                update(csiOld, csiNew, targetFile);
                updated = true;
            }
            // The maps change only when scheduling was attempted; e.g. stored 1000 and current
            // 1000 means a repeated event for the same write and nothing is touched.
            if (updated) {
                fileCsiMap.put(targetFile, csiNew);
                fileTsMap.put(targetFile, targetFile.lastModified());
            }
        }

        /**
         * Files never loaded are ignored; for a known file the entries are dropped and only the
         * triggers it owns are unscheduled.
         */
        private void onDelete(File targetFile) {
            getLog().info(new StringBuilder().append("Trigger file (").append(targetFile.getAbsolutePath())
                    .append(") has been removed").toString());
            if (fileCsiMap.containsKey(targetFile)) {
                final CallServiceInfo csi = fileCsiMap.get(targetFile);
                fileCsiMap.remove(targetFile);
                fileTsMap.remove(targetFile);
                // Runs after the map entries are removed, but it reads triggerFileMap, which is
                // still intact, to decide what to unschedule.
                tryUnschedule(csi, targetFile);
            }
        }

        /**
         * A parse failure throws before the maps change, so the file stays unknown and a later
         * modify event schedules it through the null path in onModify.
         */
        private void onCreate(File targetFile)
                throws SAXException, IOException, InvalidTriggerExcepion, CallServiceInfoException {
            getLog().info(new StringBuilder().append("New trigger file (").append(targetFile.getAbsolutePath())
                    .append(") has been detected").toString());
            // The file is parsed before anything is scheduled, so an unreadable file schedules
            // nothing.
            final CallServiceInfo csi = loadCallServiceInfoWithLog(targetFile);
            trySchedule(csi, targetFile);
            fileCsiMap.put(targetFile, csi);
            fileTsMap.put(targetFile, targetFile.lastModified());
        }
    }

    /**
     * Looks the logger up on every call, keyed by the runtime class.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}

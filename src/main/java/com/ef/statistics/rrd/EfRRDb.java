/*
 * Builds XML reports on local storage use, spooler usage and job statistics, with each report read
 * from a round-robin database file. The constructor creates the jobs, repository, spoolers and
 * session spoolers resources and registers them with the base class through addRes, plus a
 * shared-folders resource when that path is set. The load report groups folders that share a mount
 * point into one element, so the space on one disk is shown once. The load and statistics reports
 * call loadLastSample before building elements, and turn an IOException into a warning element and
 * a StatisticsException into an info element, each with a retry hint.
 */
package com.ef.statistics.rrd;

import com.ef.EfUtils;
import com.ef.statistics.Configuration;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.Spoolers;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EfRRDb extends AbstractRRDb {

    private final Jobs jobs;
    private final FileSystem repository;
    private final Spoolers spoolers;
    private final FileSystem sessionSpoolers;

    public EfRRDb(ScriptletEnvironment raldanor, String rrdFile) {
        super(raldanor, rrdFile);

        jobs = new Jobs(getRaldanor());

        repository = new FileSystem(getRaldanor(), Utils.getRepositoryPath(raldanor), "repository");
        // Chart colours set here tell the repository and session-spooler series apart in the
        // rendered history charts.
        repository.getUsedSizeDs().setChartColor("9966ff");

        spoolers = new Spoolers(getRaldanor(), Utils.getSpoolersPath(raldanor));

        sessionSpoolers = new FileSystem(getRaldanor(), Utils.getSessionSpoolersPath(raldanor),
                                         "sessionSpoolers");
        sessionSpoolers.getUsedSizeDs().setChartColor("ff9800");

        addRes(jobs);
        addRes(repository);
        addRes(spoolers);
        addRes(sessionSpoolers);

        // The shared-folders resource is registered only when a path is configured, and it is not
        // kept in a field, so it never appears in the load or history elements built below.
        String path = Utils.getSessionSharedFoldersPath(raldanor);
        if (!EfUtils.isVoid(path)) {
            addRes(new FileSystem(getRaldanor(), path, "sessionSharedFolders"));
        }
    }

    public Element createServerLoadElement(Document document) {
        final Element groupElem = XmlUtils.createGroupElem(document, "load", getRrdFileName());
        try {
            // Samples are loaded for the three resources first, so the mount-point comparisons and
            // elements below read current data.
            loadLastSample(repository, spoolers, sessionSpoolers);

            // Folders on one mount point are merged into one element. Example: repository,
            // spoolers and session spoolers all on one mount with distinct spool paths give one
            // repository element with both others nested; if the session spool path equals the
            // spool path, the session spoolers are left out so the same folder is not counted
            // twice.
            if (repository.getMountPoint().equals(spoolers.getMountPoint())) {
                if (sessionSpoolers.getMountPoint().equals(spoolers.getMountPoint())) {
                    if (isSessionSpoolFolderDifferent()) {
                        groupElem.appendChild(repository.createElem(document, this.spoolers, this.sessionSpoolers));
                    }
                    else {
                        groupElem.appendChild(repository.createElem(document, this.spoolers));
                    }
                } else {
                    groupElem.appendChild(repository.createElem(document, this.spoolers));
                    groupElem.appendChild(sessionSpoolers.createElem(document));
                }
            } else if (sessionSpoolers.getMountPoint().equals(spoolers.getMountPoint())) {
                groupElem.appendChild(repository.createElem(document));
                if (isSessionSpoolFolderDifferent()) {
                    groupElem.appendChild(spoolers.createElem(document, this.sessionSpoolers));
                }
                else {
                    groupElem.appendChild(spoolers.createElem(document));
                }
            } else if (sessionSpoolers.getMountPoint().equals(repository.getMountPoint())) {
                groupElem.appendChild(repository.createElem(document, this.sessionSpoolers));
                groupElem.appendChild(spoolers.createElem(document));
            } else {
                groupElem.appendChild(repository.createElem(document));
                groupElem.appendChild(spoolers.createElem(document));
                groupElem.appendChild(sessionSpoolers.createElem(document));
            }
        } catch (IOException e) {
            groupElem.appendChild(XmlUtils.createWarningElem(document, e.getMessage() + retryMessage()));
            getLog().error(e.getMessage(), e);
        } catch (StatisticsException e) {
            groupElem.appendChild(XmlUtils.createInfoElem(document, e.getMessage() + retryMessage()));
            getLog().info(e.getMessage());
        }

        return groupElem;
    }

    public Element createServerLoadHistoryElement(Document document) {
        // No exception handling wraps this method, so any failure in these calls reaches the
        // caller.
        createSpoolerInfoFile();
        Element groupElem = XmlUtils.createGroupElem(document, "history", getRrdFileName());
        groupElem.appendChild(XmlUtils.createTimeWindowListElem(document, getRaldanor()));
        groupElem.appendChild(repository.toHistoricalElem(document));
        groupElem.appendChild(spoolers.toHistoricalElem(document));
        // History for session spoolers is added only when they use a folder of their own;
        // otherwise it would repeat the spoolers history.
        if (this.isSessionSpoolFolderDifferent()) {
            groupElem.appendChild(sessionSpoolers.toHistoricalElem(document));
        }
        return groupElem;
    }

    public final Element createUsageStatisticsElem(Document document) {
        createSpoolerInfoFile();

        Element groupElem = XmlUtils.createGroupElem(document, "statistics", getRrdFileName());
        groupElem.appendChild(XmlUtils.createTimeWindowListElem(document, getRaldanor()));

        try {
            // Only the spoolers and jobs samples are loaded, as these are the only resources this
            // report reads.
            loadLastSample(spoolers, jobs);
            groupElem.appendChild(spoolers.toHistoricalSessionSpoolNoElem(document));
            groupElem.appendChild(spoolers.toHistoricalSpoolNoElem(document));
            groupElem.appendChild(jobs.toHistoricalElem(document));
        } catch (IOException e) {
            groupElem.appendChild(XmlUtils.createWarningElem(document, e.getMessage() + retryMessage()));
            getLog().error(e.getMessage(), e);
        } catch (StatisticsException e) {
            groupElem.appendChild(XmlUtils.createInfoElem(document, e.getMessage() + retryMessage()));
            getLog().info(e.getMessage());
        }

        return groupElem;
    }

    /**
     * Compares the configured paths as strings, not mount points, so two different strings for one
     * folder count as different.
     */
    private boolean isSessionSpoolFolderDifferent() {
        return !Utils.getSpoolersPath(getRaldanor()).equals(Utils.getSessionSpoolersPath(getRaldanor()));
    }

    /**
     * The heartbeat is treated as seconds and cut down to whole minutes: a heartbeat of 300 gives
     * " Please retry in 5 minutes.", and 90 gives 1.
     */
    private String retryMessage() {
        return String.format(" Please retry in %s minutes.",
                             TimeUnit.SECONDS.toMinutes(Configuration.getHeartbeat(getRaldanor())));
    }
}

/*
 * Builds a lookup of batch job states for grid sessions once per update run. The constructor
 * groups job ids by job manager and cluster, then calls the job cache's list.jobs once per group
 * with those ids to refresh. It keeps the parsed jobs, and getJob answers from memory. A list that
 * could not be read gives Unknown, while a job missing from a list that was read gives Expired.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.JobStatus;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jobs of a set of grid sessions, read from the job cache: one
 * <code>//com.raldanor.jobcache/list.jobs</code> per job manager and cluster, which first refreshes
 * the jobs of the sessions from the scheduler (<code>updateIds</code>).
 */
class JobMap {

    private static final String JOBCACHE_SDF = "${EF_ROOT}/plugins/grid/WEBAPP/lib/xml/com.raldanor.jobcache.xml";
    private static final String LIST_JOBS_URI = "//com.raldanor.jobcache/list.jobs";

    private final ScriptletEnvironment raldanor;

    /** By job manager and cluster, the jobs by id; no entry when the list could not be read. */
    private final Map<List<String>, Map<String, JobWrapper>> jobs = new HashMap<>();

    JobMap(ScriptletEnvironment raldanor, List<GridSessionWrapper> sessions) {
        this.raldanor = raldanor;
        final Map<List<String>, List<String>> jobids = new HashMap<>();
        for (GridSessionWrapper session : sessions) {
            // Sessions lacking a job id or a job manager are left out; their lookups return
            // Unknown.
            if (!EfUtils.isVoid(session.getJobId()) && !EfUtils.isVoid(session.getJobManager())) {
                jobids.computeIfAbsent(key(session.getJobManager(), session.getCluster()), k -> new ArrayList<>())
                        .add(session.getJobId());
            }
        }
        for (Map.Entry<List<String>, List<String>> entry : jobids.entrySet()) {
            load(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return the job; Expired when the job cache does not list it, Unknown when the list could
     *         not be read
     */
    JobWrapper getJob(String jobid, String cluster, String jobmanager) {
        final Map<String, JobWrapper> list = jobs.get(key(jobmanager, cluster));
        if (list == null) {
            return new JobWrapper(JobStatus.Unknown, null);
        }
        final JobWrapper job = list.get(jobid);
        return job != null ? job : new JobWrapper(JobStatus.Expired, null);
    }

    private void load(List<String> key, List<String> jobids) {
        // The ids are joined by newlines into updateIds, so 12 and 13 become "12\n13"; the cluster
        // is an empty string when the session had none.
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
                .put("grid", key.get(0))
                .putUnlessEmpty("cluster", key.get(1))
                .put("updateIds", String.join("\n", jobids));
        final Element output = builder.execute(raldanor, JOBCACHE_SDF, LIST_JOBS_URI);
        // A null output or an error flagged by the builder is logged with its EFError, and the
        // group gets no entry.
        if (output == null || builder.hasError()) {
            raldanor.getLog(JobMap.class.getName()).warn(String.format("Cannot list the jobs of job manager (%s), cluster (%s): %s",
                    key.get(0), key.get(1), builder.getEFError()));
            return;
        }
        final Map<String, JobWrapper> list = new HashMap<>();
        // Jobs are searched in the whole owner document, not just under the returned element, so
        // any grid:job in the reply counts.
        final NodeList nodes = output.getOwnerDocument().getElementsByTagName("grid:job");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element job = (Element) nodes.item(i);
            final Element status = XMLUtils.getFirstElementByTagName(job, "grid:status");
            final Element host = XMLUtils.getFirstElementByTagName(job, "grid:execution-host");
            // Keyed by the id attribute. A job without grid:status gets forName(null), and one
            // without grid:execution-host gets a null host.
            list.put(job.getAttribute("id"), new JobWrapper(
                    JobStatus.forName(status == null ? null : status.getAttribute("ef")),
                    host == null ? null : host.getTextContent().trim()));
        }
        jobs.put(key, list);
    }

    /**
     * Same pair key as in DelegateSessionMap, so a null and an empty cluster form one group.
     */
    private static List<String> key(String jobmanager, String cluster) {
        return Arrays.asList(jobmanager, cluster == null ? "" : cluster);
    }
}

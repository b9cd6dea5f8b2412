/*
 * Stateless singleton that turns the GridML result of a grid service into entity beans. Every
 * reader collects matching elements anywhere under the result element, in document order, through
 * elements. Hosts, queues and jobs take their cluster (and, for hosts and queues, their type) from
 * the element's parent list. Several public methods delegate unchanged to listJobs or to
 * RestResponse.buildResponse.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the GridML the grid services answer with (grid:cluster-list, grid:host-list,
 * grid:queue-list, grid:job-list) into the entities of the grid REST operations.
 */
public final class GridData {

    /**
     * GridData has no instance fields, so the one instance carries no state between calls.
     */
    private static final GridData INSTANCE = new GridData();

    private GridData() {
    }

    public static GridData getInstance() {
        return INSTANCE;
    }

    /**
     * A result without grid:cluster gives an empty list, and missing attributes become "".
     */
    public List<Cluster> listClusters(final ServiceData data) {
        final List<Cluster> clusters = new ArrayList<>();
        for (Element element : elements(data, "grid:cluster")) {
            final Cluster cluster = new Cluster();
            cluster.setId(element.getAttribute("id"));
            cluster.setType(element.getAttribute("type"));
            cluster.setName(element.getAttribute("name"));
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * @return the host of that name of the host list
     * @throws RestException when the list has no host of that name
     */
    public Host getHost(final ServiceData data, final String host, final String grid, final String cluster)
            throws RestException {
        // Parses the whole host list, then compares names exactly and case-sensitively; among
        // duplicates the first host wins.
        for (Host each : listHosts(data)) {
            if (each.getName().equals(host)) {
                return each;
            }
        }
        // grid and cluster only go into the message and play no part in matching, so a host of
        // that name in any cluster of the list is returned.
        throw new RestException(String.format("Host (%s) not found on grid (%s), cluster (%s)", host, grid, cluster));
    }

    public List<Host> listHosts(final ServiceData data) {
        final List<Host> hosts = new ArrayList<>();
        for (Element element : elements(data, "grid:host")) {
            final Host host = new Host();
            // The parent is always an Element because elements only returns descendants of the
            // result element. A host directly under the result takes its type and cluster from the
            // result element itself.
            final Element list = (Element) element.getParentNode();
            host.setName(element.getAttribute("name"));
            host.setType(list.getAttribute("type"));
            host.setCluster(list.getAttribute("cluster"));
            host.setStatus(text(element, "grid:status"));
            // running-jobs is read from the first grid:usage child; when there is no such child,
            // null is what RestUtils.attributeAsInt receives.
            host.setRunningJobs(RestUtils.attributeAsInt(
                    XMLUtils.getFirstChildElementByTagName(element, "grid:usage"), "running-jobs"));
            hosts.add(host);
        }
        return hosts;
    }

    /**
     * Same reading as listHosts, applied to grid:queue elements.
     */
    public List<Queue> listQueues(final ServiceData data) {
        final List<Queue> queues = new ArrayList<>();
        for (Element element : elements(data, "grid:queue")) {
            final Queue queue = new Queue();
            final Element list = (Element) element.getParentNode();
            queue.setName(element.getAttribute("name"));
            queue.setType(list.getAttribute("type"));
            queue.setCluster(list.getAttribute("cluster"));
            queue.setStatus(text(element, "grid:status"));
            queue.setRunningJobs(RestUtils.attributeAsInt(
                    XMLUtils.getFirstChildElementByTagName(element, "grid:usage"), "running-jobs"));
            queues.add(queue);
        }
        return queues;
    }

    public List<Job> listJobs(final ServiceData data) {
        final List<Job> jobs = new ArrayList<>();
        for (Element element : elements(data, "grid:job")) {
            final Job job = new Job();
            final Element list = (Element) element.getParentNode();
            // grid:status is read twice: its ef attribute gives the portal status and its text
            // gives the scheduler status. For example, <grid:status ef="RUNNING">r</grid:status>
            // gives status "RUNNING" and schedulerStatus "r"; without the child both are null.
            final Element status = XMLUtils.getFirstChildElementByTagName(element, "grid:status");
            job.setId(element.getAttribute("id"));
            // Unlike hosts and queues, a job's type comes from its own attribute, not from its
            // list.
            job.setType(element.getAttribute("type"));
            job.setCluster(list.getAttribute("cluster"));
            job.setStatus(status == null ? null : status.getAttribute("ef"));
            job.setSchedulerStatus(text(element, "grid:status"));
            job.setOwner(text(element, "grid:owner"));
            job.setQueue(text(element, "grid:queue"));
            job.setExecutionHost(text(element, "grid:execution-host"));
            job.setExecutionDirectory(text(element, "grid:execution-directory"));
            jobs.add(job);
        }
        return jobs;
    }

    /**
     * Parses exactly as listJobs does and applies no filter of its own, like the two methods
     * below.
     */
    public List<Job> listAllJobs(final ServiceData data) {
        return listJobs(data);
    }

    public List<Job> listJobsBySpooler(final ServiceData data) {
        return listJobs(data);
    }

    public List<Job> listJobsByHost(final ServiceData data) {
        return listJobs(data);
    }

    /**
     * @return the job the job list holds
     * @throws RestException when the list holds no job
     */
    public Job getJobInfo(final ServiceData data) throws RestException {
        final List<Job> jobs = listJobs(data);
        // A list with no job becomes a RestException naming the service uri, which
        // GridDataParser.build turns into a 400.
        if (jobs.isEmpty()) {
            throw new RestException(String.format("No job found by %s", data.getUri()));
        }
        // Only the first job in document order is returned; any others are ignored.
        return jobs.get(0);
    }

    /**
     * Cancel, suspend and resume all answer through RestResponse.buildResponse, taking the service
     * from ef:output and the message from ef:success or ef:output.
     */
    public RestResponse cancelJob(final ServiceData data) {
        return RestResponse.buildResponse(data.getResult());
    }

    public RestResponse suspendJob(final ServiceData data) {
        return RestResponse.buildResponse(data.getResult());
    }

    public RestResponse resumeJob(final ServiceData data) {
        return RestResponse.buildResponse(data.getResult());
    }

    private static List<Element> elements(final ServiceData data, final String tag) {
        final List<Element> elements = new ArrayList<>();
        // The result has to be an Element for this cast. The tag is matched against the qualified
        // name as written, so the prefix must be exactly grid.
        final NodeList nodes = ((Element) data.getResult()).getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            // Copied into a List so callers can use for-each, which a NodeList does not support.
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(final Element element, final String tag) {
        final Element child = XMLUtils.getFirstChildElementByTagName(element, tag);
        // Null when the child is absent; otherwise its text with surrounding whitespace trimmed.
        return child == null ? null : child.getTextContent().trim();
    }
}

/*
 * Carries a service submission as a plain bean with Lombok-generated accessors; its options are a
 * list of ServiceParam entries, each holding a name and its values.
 */
package com.raldanor.rest.system;

import java.util.List;

import lombok.Data;

/**
 * A service submission: the SDF and uri of the service, its options, the action to run and the
 * spooler to reuse.
 */
@Data
public class ServiceRequest {

    private String sdf;
    private String uri;
    private List<ServiceParam> options;
    private String action;
    private String spoolerUri;
}

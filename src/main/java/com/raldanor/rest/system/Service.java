/*
 * Lombok @Data bean mirroring the web service's description of a service; ServiceItem.asService
 * fills every field. The Lombok setters store the options and actions arrays they are given
 * without copying them.
 */
package com.raldanor.rest.system;

import com.raldanor.server.webservices.Action;
import com.raldanor.server.webservices.OptionDescription;

import lombok.Data;

/**
 * A service of an SDF as the web service describes it: its uri, name, description, SDF, options
 * and actions.
 */
@Data
public class Service {

    private String uri;
    private String name;
    private String description;
    private String sdf;
    private OptionDescription[] options;
    private Action[] actions;
}

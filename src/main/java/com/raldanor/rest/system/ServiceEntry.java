/*
 * Lombok bean built by ServiceItem.asServiceEntryList, where uri takes the form //agent/service.
 */
package com.raldanor.rest.system;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A service of an SDF: its id, name and uri.
 */
@Data
@AllArgsConstructor
public class ServiceEntry {

    private String id;
    private String name;
    private String uri;
}

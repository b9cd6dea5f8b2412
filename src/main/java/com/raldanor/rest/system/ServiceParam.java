/*
 * Holds one named option of a service submission, whose values are kept as a plain string array.
 */
package com.raldanor.rest.system;

import lombok.Data;

/**
 * An option of a service submission: its name and values.
 */
@Data
public class ServiceParam {

    private String name;
    private String[] values;
}

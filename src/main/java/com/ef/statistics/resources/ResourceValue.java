/*
 * Snapshots a resource unit's name, unit and current value into final strings at construction, so
 * later changes to the shared unit constant do not alter a value already taken.
 */
package com.ef.statistics.resources;

/**
 * One resource value of a data point: {@code {"resource": "cpu.sys.load", "unit": "percentage",
 * "value": "45.67"}}.
 */
public class ResourceValue {

    private final String resource;
    private final String unit;
    private final String value;

    /**
     * Copies the unit's name and transformed value at once: the unit is a shared enum constant,
     * whose value the next withValue call replaces.
     */
    public ResourceValue(ResourceUnit resourceUnit) {
        this.resource = resourceUnit.resourceName();
        this.unit = resourceUnit.getUnit();
        this.value = resourceUnit.getValue();
    }

    public String getResource() {
        return resource;
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }
}

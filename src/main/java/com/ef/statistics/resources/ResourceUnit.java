package com.ef.statistics.resources;

/**
 * List of all units used to provide metrics for resources measurement.
 * <p>
 * Each unit is intended for a specific metric but they can be reused for different metrics depending on the {@link #resourceName()} and
 * {@link #getValue()} result.
 * <p>
 * {@link #UNKNOWN} is used when a metric does not have a corresponding unit (wrong or missing resource name).
 */
public enum ResourceUnit {

    /**
     * The resource name is "cpu.load" rather than the default "load.average".
     */
    LOAD_AVERAGE("dimensionless") {
        /**
         * Returns a two-decimal value.
         *
         * @return a two-decimal string
         */
        @Override
        public String transform(double value) {
            // String.format uses the default locale, so the decimal separator can be a comma.
            return String.format("%.2f", value);
        }

        /**
         * Overrides unit resource name, returning cpu.load.
         *
         * @return the resource name
         */
        @Override
        public String resourceName() {
            return "cpu.load";
        }
    },

    /**
     * The resource name is "cpu.sys.load". Example: 0.4567 becomes "45.67".
     */
    CPU_SYS_LOAD("percentage") {
        @Override
        public String transform(double value) {
            // translates a 0-1 range to a 0-100 range representing %
            return String.format("%.2f", value * 100);
        }
    },

    /**
     * Rounds half up with no decimals, e.g. 1536.5 becomes "1537".
     */
    MEMORY_USED("bytes") {
        @Override
        public String transform(double value) {
            // use %.0f to avoid exponential form with big double values
            return String.format("%.0f", value);
        }
    },

    UNKNOWN("unknown") {
        @Override
        public String transform(double value) {
            // Can produce exponent form, e.g. "1.0E7" for ten million.
            return Double.toString(value);
        }
    };

    /**
     * Unit name.
     */
    private final String unit;

    /**
     * Unit value as double.
     */
    private double value;

    /**
     * Constructor for unit name. Value needs to be set using {@link #withValue(double)}.
     *
     * @param name unit name as string
     */
    ResourceUnit(String name) {
        this.unit = name;
    }

    /**
     * Transform unit value depending on the metric usage.
     * <p>
     * Value transformation is unit specific so we force each metric to implement a transformation.
     *
     * @param value the value to transform
     * @return the unit value transformed for the specific metric
     */
    public abstract String transform(double value);

    /**
     * Sets value to be transformed and returns unit enum.
     *
     * @param value the value to be directly set
     * @return unit enum object
     */
    public ResourceUnit withValue(double value) {
        // Enum constants are singletons, so this value is shared by every caller. A withValue call
        // from elsewhere made before getValue replaces it.
        this.value = value;
        return this;
    }

    /**
     * Transforms value and returns it as string.
     *
     * @return the transformed unit value
     */
    public String getValue() {
        return this.transform(value);
    }

    /**
     * Default resource name.
     * <p>
     * It's the lower case enum name where '_' are replaced by '.' to match current resource names.
     * <p>
     * Some units don't follow this naming convention so they can implement this method returning their specific resource name.
     *
     * @return the resource name corresponding to the enum
     */
    public String resourceName() {
        return name().toLowerCase().replace('_', '.');
    }

    /**
     * Returns unit corresponding to the given resource name.
     * <p>
     * {@link #UNKNOWN} is returned if a missing or wrong resource name is provided.
     *
     * @param resourceName resource name as string
     * @return unit enum object corresponding to the resource name
     */
    public static ResourceUnit of(String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return UNKNOWN;
        }
        // compares resource names so we need to check metric by metric
        for (ResourceUnit r : ResourceUnit.values()) {
            // Matching is case-insensitive and returns the first match in declaration order.
            // UNKNOWN itself is matched by "unknown".
            if (r.resourceName().equalsIgnoreCase(resourceName)) {
                return r;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns the unit name.
     *
     * @return the unit name as string
     */
    public String getUnit() {
        return this.unit;
    }
}

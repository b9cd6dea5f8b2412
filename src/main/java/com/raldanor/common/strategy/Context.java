/*
 * Pairs a strategy name with the class name used to build it. Both values are required and
 * compared by value, so lists of contexts can drop exact duplicates.
 */
package com.raldanor.common.strategy;

public class Context {
    private String name;
    private String className;

    /**
     *
     * @param name of the strategy
     * @param className the strategy class name
     */
    public Context(String name, String className) {
        // Both fields are checked here, so hashCode and equals can dereference them without null
        // checks.
        if (name == null) {
            throw new IllegalArgumentException("Null name");
        } else if (className == null) {
            throw new IllegalArgumentException("Null class name");
        }

        this.name = name;
        this.className = className;
    }

    /**
     *
     * @return the name
     */
    public String name() {
        return name;
    }

    /**
     *
     * @return the strategy class name
     */
    public String className() {
        return className;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // XORs both hashes, which keeps it consistent with equals comparing both fields. When the
        // name and the class name are the same string, the result is 0.
        return name.hashCode() ^ className.hashCode(); 
    }

    /**
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof Context) {
            final Context c = (Context) obj;
            // Two contexts are equal only when both the name and the class match exactly. The same
            // name with a different class is a different context.
            equals = name.equals(c.name) && className.equals(c.className);
        }

        return equals;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "Context[name=" + name
                + ", class=" + className + "]";
    }
}

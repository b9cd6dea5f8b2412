package com.raldanor.common.utils.sources;

/**
 * Base for sources that detect change by comparing a stored timestamp against the one read now. A
 * value of UNAVAILABLE (-1) is never stored, so every check reports a change until a real
 * timestamp returns.
 */
public abstract class AbstractSource
    implements Source
{
    /**
     * Constant indicating that the source is unavailable. This is relevant for those Source
     * implementations that temporarily become unavailable, for whatever reason, but with the expectation that the
     * Source will become available again at some point in the future (e.g., non-local resources such as a remote
     * file). When a Source becomes unavailable "now", the getCurrentModified() method should return this constant
     * value and then return a real last modified value when the Source becomes re-available again. This ensures that
     * the Source will be considered "modified" when it becomes available again.
     */
    final static long UNAVAILABLE = -1;

    /**
     * The "last modified" value for this Source if the Source "has been modified".
     */
    private long lastModified;

    /**
     * Protected constructor.
     */
    protected AbstractSource()
    {
    }

    /**
     * Gets the "last modified" value associated with this Source.
     * 
     * @return The "last modified" value for the Source.
     * @see #setLastModified(long)
     */
    protected long lastModified()
    {
        return this.lastModified;
    }

    /**
     * Sets the "last modified" value associated with this Source. Implementations of this interface that maintain a
     * "last modified" value should call this method from their constructors to establish and initial "last modified"
     * value.
     * 
     * @param lastModified The "last modified" value for the Source.
     * @see #lastModified()
     */
    protected void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Determines if this Source has been modified since it was last read.
     * 
     * @return {@code true} if this Source has been modified since the last time it was read, and {@code false}
     * otherwise.
     */
    public boolean wasModified()
    {
        // Read on every check, so subclasses must keep getCurrentModified cheap.
        long currentModified = getCurrentModified();
        boolean isCurrent = true;

        // FileTimestampCache also reports -1 for a missing or unreadable file, so a FileSource
        // whose file is deleted reports modified on every call until the file returns.
        if (currentModified == UNAVAILABLE) {

            // If the current modified is set to UNAVAILABLE, then the Source is currently unavailable. We should
            // consider this to be a "Source change" such that we re-load the Source once it becomes available again
            // without actually setting the last modified value because at this point we don't have a real last modified
            // value.

            isCurrent = false;
        }
        else if (currentModified != lastModified()) {

            // The currently accessed last modified value is different than the stored last modified value so the
            // Source has changed. Set the stored last modified time to the latest value and return true to indicate
            // that the Source has been modified.

            isCurrent = false;
            // Storing the new value makes the next call return false unless the timestamp moves
            // again. For example, stored 100 and current 150 gives true, and a repeat call at 150
            // gives false.
            setLastModified(currentModified);
        }

        return !isCurrent;
    }

    /**
     * A get method used by the Source object to get the last modified time of the underlying resource. Remember
     * that the object can be called at a high frequency, so the return value has to be as quick as possible. Also it
     * has to be deterministic: the method must return the latest modofied time available at that invocation time
     * and cannot launch some activity (like a scan) and return the modified time just when the activity has
     * completed.
     * 
     * @return The last modified time of the underlying resource. If the resource does not exist (or any other error
     * prevents the method from accessing the resource modification time) the ($currentTime$) has to be returned (if
     * the logic of the subclass requires so. Do not return {@link AbstractSource#UNAVAILABLE} as this may cause
     * undesired changed event masking a legitimate wasModified() call result.
     */
    protected abstract long getCurrentModified();

    /**
     * A readable description of the source resource.
     * 
     * @return the source resource identifier
     */
    protected abstract String resourceName();
}

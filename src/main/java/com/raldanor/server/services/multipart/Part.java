/*
 * Base of both part kinds. Only the field name is shared, and isFile and isParam both answer false
 * here, so a subclass overrides the check that names it, as ParamPart does for isParam.
 */
package com.raldanor.server.services.multipart;

/**
 * A part of a multipart request, as handed out by a <code>PartParser</code>: either a
 * <code>ParamPart</code> (a form field) or a <code>FilePart</code> (an uploaded file).
 */
public abstract class Part {

    private final String name;

    /**
     * Package-private, so only classes of this package can extend Part.
     */
    Part(final String name) {
        this.name = name;
    }

    /**
     * Returns the name of the form field this part was posted for.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true for file parts.
     */
    public boolean isFile() {
        return false;
    }

    /**
     * Returns true for parameter parts.
     */
    public boolean isParam() {
        return false;
    }
}

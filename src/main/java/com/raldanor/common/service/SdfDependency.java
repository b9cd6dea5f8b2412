/*
 * Tracks whether a parsed document, or any source it was built from, has changed. The constructor
 * stores the document and registers its file name as the first source. dependsOn adds further
 * URIs, each created through the located SourceFactory, to one composite source. hasChanged
 * returns true for a different Document instance and otherwise asks the composite whether any
 * source was modified.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import org.w3c.dom.Document;

/**
 * Represents all the dependencies (typically the included sdf files) of a Document.
 *
 */
class SdfDependency {

    private final CompositeSource sources = new CompositeSource();
    private final Document document;
    private final String filename;

    SdfDependency(Document doc, String filename) {
        this.document = doc;
        this.filename = filename;
        dependsOn(filename);
    }

    String getFilename() {
        return filename;
    }

    // add a dependency to a source
    void dependsOn(String uri) {
        try {
            sources.add(Utils.locate(SourceFactory.class).create(uri));
        } catch (SourceCreateException sce) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(String.format("unable to add dependency to '%s'", uri), sce);
            }
        }
    }

    boolean hasChanged(Document newDocument) {
        // This compares by identity: a newly parsed but equal Document still counts as changed.
        if (newDocument != document) {
            return true;
        }

        return sources.wasModified();
    }

    @Override
    public String toString() {
        return "SdfDependency[" + sources + "]";
    }

    // local helpers
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

}

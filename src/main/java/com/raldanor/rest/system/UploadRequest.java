/*
 * Describes a file streamed into a spooler. Its setters return this, so a request can be built in
 * one expression, for example new
 * UploadRequest().setFilename(name).setContent(in).setPath(folder).
 */
package com.raldanor.rest.system;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file streamed into a spooler: its name, content, the spooler (none: a new one) and the folder
 * in it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadRequest {

    private String filename;
    private InputStream content;
    private String spoolerUri;
    private String path;
}

package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * A web service session: the id to pass on later calls and the URL to upload attachments to.
 */
public class Session implements Serializable {

    private String id;
    private String uploadURL;

    public Session() {
    }

    Session(final String id, final String uploadURL) {
        this.id = id;
        this.uploadURL = uploadURL;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUploadURL() {
        return uploadURL;
    }

    public void setUploadURL(final String uploadURL) {
        this.uploadURL = uploadURL;
    }
}

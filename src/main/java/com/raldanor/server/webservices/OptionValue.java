/*
 * A serializable bean that pairs an option id with the values a client supplies for it. When
 * attachment is true, the values name attachments of the call instead.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * The values a client gives to a service option. An attachment option names attachments of the
 * call instead of carrying the values itself.
 */
public class OptionValue implements Serializable {

    private String id;
    /**
     * The array is stored and returned as given, with no copy, so changes a caller makes to it are
     * seen here.
     */
    private String[] values;
    private boolean attachment;

    public OptionValue() {
    }

    public OptionValue(final String id, final String[] values, final boolean attachment) {
        this.id = id;
        this.values = values;
        this.attachment = attachment;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(final String[] values) {
        this.values = values;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(final boolean attachment) {
        this.attachment = attachment;
    }
}

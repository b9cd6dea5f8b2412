package com.ef.notifications;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * Represents the read status of a notification in the Notification Management System.
 * This entity tracks whether a notification has been read by a specific reader and the timestamp
 * when it was marked as read. This allows clients of the system to not only determine if a notification
 * has been read but also to know when the actual reading took place.
 * <p>
 * This information can be useful for analytics, auditing, or user activity tracking.
 */
public class ReadReceipt implements Serializable {

    /**
     * Fixed version for Java serialization. Change it when field changes make older serialized
     * forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the notification that has been read.
     */
    @JsonIgnore
    private final String notificationId;

    /**
     * The user or group who has read the notification.
     */
    private final String reader;

    /**
     * The timestamp indicating when the notification was marked as read.
     */
    private Timestamp readAt;

    // Constructors

    /**
     * Constructs a new {@code ReadReceipt} object for the specified notification and reader.
     *
     * @param notificationId The ID of the notification that has been read.
     * @param reader         The user or group who has read the notification.
     */
    @JsonCreator
    public ReadReceipt(@JsonProperty("notificationId") final String notificationId,
                       @JsonProperty(value = "reader", required = true) final String reader) {
        // readAt stays null after construction, because nothing in this class assigns it. When
        // Jackson deserializes, a missing reader fails, while a missing notificationId is left
        // null.
        this.notificationId = notificationId;
        this.reader = reader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReadReceipt)) return false;
        ReadReceipt that = (ReadReceipt) o;
        // readAt is compared as well. Two receipts for the same notification and reader are
        // unequal when only one has readAt set.
        return Objects.equals(notificationId, that.notificationId)
                && Objects.equals(reader, that.reader)
                && Objects.equals(readAt, that.readAt);
    }

    @Override
    public int hashCode() {
        // Must hash the same three fields that equals compares.
        return Objects.hash(notificationId, reader, readAt);
    }

    @Override
    public String toString() {
        return String.format("ReadReceipt{notificationId='%s', reader='%s', readAt=%s}", notificationId, reader, readAt);
    }

    // Getters

    /**
     * Gets the notification ID associated with this read receipt.
     *
     * @return The ID of the notification.
     */
    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Gets the user or group who read the notification.
     *
     * @return The reader of the notification.
     */
    public String getReader() {
        return reader;
    }

    /**
     * Gets the timestamp of when the notification was marked as read.
     *
     * @return The timestamp when the notification was read.
     */
    public Timestamp getReadAt() {
        return readAt;
    }
}

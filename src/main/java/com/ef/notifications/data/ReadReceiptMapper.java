package com.ef.notifications.data;

import com.ef.database.data.DatabaseMapper;
import com.ef.notifications.ReadReceipt;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Datastore for ReadReceipts.
 */
public interface ReadReceiptMapper extends DatabaseMapper {

    /**
     * Add a new read receipt.
     * 
     * @param readReceipt The read receipt to add.
     */
    void addReadReceipt(ReadReceipt readReceipt);

    /**
     * Get read receipt for given user.
     * 
     * @param notificationId The notification id.
     * @param reader The notification reader.
     * @return The list of read receipts.
     */
    List<ReadReceipt> getReadReceipts(@Param("notificationId") String notificationId, @Param("reader") String reader);

}

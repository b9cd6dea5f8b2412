package com.ef.notifications.data;

/**
 * Default ReadReceipt Mapper.
 */
public interface DefaultReadReceiptMapper extends ReadReceiptMapper {

}

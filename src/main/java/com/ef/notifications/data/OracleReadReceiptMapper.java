package com.ef.notifications.data;

/**
 * Oracle ReadReceipt Mapper.
 */

public interface OracleReadReceiptMapper extends ReadReceiptMapper {

}

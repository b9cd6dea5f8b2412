/*
 * SQL Server variant of ReadReceiptMapper, declaring no methods of its own.
 */
package com.ef.notifications.data;

public interface SQLServerReadReceiptMapper extends ReadReceiptMapper {

}

package com.ef.notifications.data;

/**
 * Oracle Notification Mapper Interface.
 */
public interface OracleNotificationMapper extends NotificationMapper {

}

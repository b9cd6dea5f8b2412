package com.ef.notifications.data;

/**
 * MySQL Notification Mapper Interface.
 */

public interface MySQLNotificationMapper extends NotificationMapper {

}

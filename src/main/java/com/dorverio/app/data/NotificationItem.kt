/*
 * One notification with its id, message, an Int read marker and creation time string.
 */
package com.dorverio.app.data

data class NotificationItem(val id: Long, val message: String, val isRead: Int, val createdAt: String)

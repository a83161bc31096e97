// Stand-in for the host IDE platform: notifications are entities that the host shows while they exist.
package fleet.common.notifications

import com.jetbrains.rhizomedb.LegacyEntity

interface SharedNotificationEntity : LegacyEntity {
  val title: String
}

// The stand-in shows a notification for as long as it exists, so it has nothing more to set up.
fun SharedNotificationEntity.initSharedNotification() {}

/* Stand-in for the host's notifications (fleet.frontend.notifications): shown ones are kept for the shell to print. */
package fleet.frontend.notifications

import fleet.kernel.plugins.ContributionScope

data class NotificationCategoryId(val id: String)
data class NotificationCategory(val id: NotificationCategoryId, val name: String)

enum class NotificationIcon { info, warning, error }

open class NotificationButton(val title: String, val action: suspend () -> Unit)
class NotificationButtonSecondary(title: String, action: suspend () -> Unit) : NotificationButton(title, action)

data class Notification(
  val category: NotificationCategory,
  val title: String,
  val icon: NotificationIcon,
  val message: String,
  val button: NotificationButton?,
)

object Notifications {
  val shown: MutableList<Notification> = java.util.Collections.synchronizedList(mutableListOf())
}

fun ContributionScope.notificationCategory(category: NotificationCategory) {
  contribute("notificationCategory", category.id.id, category)
}

fun showNotification(
  category: NotificationCategory,
  title: String,
  icon: NotificationIcon,
  message: String,
  button: NotificationButton? = null,
) {
  Notifications.shown.add(Notification(category, title, icon, message, button))
}

/* Stand-in for the host's frontend user (fleet.frontend.user): the person working in this client. */
package fleet.frontend.user

import fleet.common.user.UserEntity

/** The user of this client: the shell has one. */
fun currentUser(): UserEntity = UserEntity.all().first()


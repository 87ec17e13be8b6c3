/* Stand-in for the host frontend's user (fleet.frontend.user): the person at this frontend. */
package fleet.frontend.user

import fleet.common.user.UserEntity

fun currentUser(): UserEntity = UserEntity.all().first()

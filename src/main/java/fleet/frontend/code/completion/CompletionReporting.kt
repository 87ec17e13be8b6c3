@file:JvmName("CompletionReportsKt")

package fleet.frontend.code.completion

import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope
import fleet.util.UID

import kotlin.text.take
import kotlin.text.drop

internal fun ContributionScope.registerCompletionReporting() {
  eventLogGroup(CompletionReports::EventGroup, FusApiKind.Main)
}

// Packs two hashes of the value into the upper and lower halves of a long.
internal fun Int.anonymize(): Long {
  val lowerBits = hashCode().toLong() and 0xFFFFFFFFL
  val higherBits = (this xor Int.MAX_VALUE).hashCode().toLong()
  return (higherBits shl Int.SIZE_BITS) or lowerBits
}

// Hashes both halves of the id and packs them into a single long.
internal fun UID.boilDownToLong(): Long {
  val middlePos = id.length / 2
  val higherBits = id.take(middlePos).hashCode()
  val lowerBits = id.drop(middlePos).hashCode()
  return (higherBits.toLong() shl Int.SIZE_BITS) or (lowerBits.toLong() and 0xFFFFFFFFL)
}

/* Stand-in for the host's element info protocol (fleet.protocol.code.elementInfo): the types of the expressions at a position. */
package fleet.protocol.code.elementInfo

import andel.text.TextRange
import fleet.common.document.SourcePosition
import fleet.common.topology.ServiceKey
import kotlinx.coroutines.flow.Flow

/** The type of the expression over [range], as the language presents it. */
data class ExpressionTypeInfo(val range: TextRange, val typePresentation: String)

interface ElementInfoApi {
  /** The types of the expressions that hold [position] (and [selection], where it is not empty), the narrowest first. */
  fun expressionTypes(position: SourcePosition, selection: TextRange): Flow<ExpressionTypeInfo>

  companion object : ServiceKey<ElementInfoApi>
}

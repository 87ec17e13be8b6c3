/* Stand-in for the host's refactoring protocol (fleet.protocol.code.extract): what the language backend answers for extract variable, extract method and inline. */
package fleet.protocol.code.extract

import fleet.api.SymbolLocation
import fleet.common.document.SourcePosition
import fleet.common.topology.ServiceKey
import fleet.protocol.code.daemon.DaemonApi

/** One way to apply a refactoring, or why it can't be applied ([error]). */
data class ExtractResponse(val changesToApply: DaemonApi.QuickFixResponse, val error: String?)

interface ExtractApi {
  /** The expressions around the position, narrowest first. */
  suspend fun getExpressions(position: SourcePosition): List<SymbolLocation>
  /** Names for a variable that holds the expression. */
  suspend fun suggestNames(expression: SymbolLocation): List<String>
  /** Puts the expression into a new variable named [name] declared before its statement. */
  suspend fun extractVariable(expression: SymbolLocation, name: String): ExtractResponse
  /** Moves the lines of the selection into a new function, called in their place. */
  suspend fun extractFunction(selection: SymbolLocation): ExtractResponse

  companion object : ServiceKey<ExtractApi>
}

/** One way to inline: its title, its changes or why it can't be applied, and whether it inlines only the usage at the caret. */
data class InlineResponse(val presentableText: String, val changesToApply: DaemonApi.QuickFixResponse, val error: String?, val thisUsageOnly: Boolean)

interface InlineApi {
  /** Whether the symbol at the position is a variable that inlining applies to. */
  suspend fun canInline(position: SourcePosition): Boolean
  /** The usages of the variable at the location, which inlining replaces. */
  suspend fun getExpressions(location: SymbolLocation): List<SymbolLocation>
  /** The ways to inline the variable at the location. */
  suspend fun inline(location: SymbolLocation): List<InlineResponse>

  companion object : ServiceKey<InlineApi>
}

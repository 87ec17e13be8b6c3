/*
 * The ParameterInfoApi queries behind showing and updating parameter info, and the change that
 * puts a new popup state in place.
 */
package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.topology.Service
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult

/** The signatures of the call at the anchor; where there is none, the same placeholder as for a missing provider. */
internal suspend fun showParameterInfoParamInfos(
  anchor: LocalAnchor,
  service: Service<ParameterInfoApi>,
  editor: EditorEntity,
): List<ParameterInfoResult> =
  service.api.parameterInfo(editor.document.file, anchor.offset, anchor.offset)
    .ifEmpty { listOf(ParameterInfoResult("Parameter info is not available")) }

/** Asks for the signatures of the call opened at [anchorOffset], marked at [caretOffset]; empty once the caret left that call. */
internal fun updateShowParameterInfoParamInfos(
  service: ParameterInfoApi,
  document: DocumentEntity,
  caretOffset: Long,
  anchorOffset: Long,
): suspend () -> List<ParameterInfoResult>? = {
  service.parameterInfo(document.file, caretOffset, anchorOffset)
}

/** Replaces the editor's parameter info, if one was opened meanwhile, by a popup of [paramInfos] at [anchor]. */
internal fun showParameterInfoChange(
  editor: EditorEntity,
  paramInfos: List<ParameterInfoResult>,
  service: Service<ParameterInfoApi>?,
  anchor: LocalAnchor,
): ChangeScope.() -> Unit = {
  DeleteParameterInfoStates(editor).invoke(this)
  newParameterInfoState(editor, service, paramInfos, anchor)
}

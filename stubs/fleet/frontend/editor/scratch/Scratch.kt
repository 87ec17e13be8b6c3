/* Stand-in for the host's scratch-file support (fleet.frontend.editor.scratch): the rule that checks a logged language id. */
package fleet.frontend.editor.scratch

object LanguageIdValidator {
  const val RULE_ID: String = "fleet_language_id"
}

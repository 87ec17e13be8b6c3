package fleet.frontend.code.daemon.ui

import fleet.protocol.code.daemon.DaemonApi

/** A quick fix that a daemon's service offers, with that service. */
data class DaemonFix(val service: DaemonApi, val quickFix: DaemonApi.QuickFix)

/** A fix with the settings chosen in its dialogs; null settings: none chosen. */
data class DaemonFixWithSettings(val fix: DaemonFix, val settings: List<DaemonApi.DialogInfo>?)

/** What fetching a fix's result gave: the last result that came, and why the latest attempt failed, if it did. */
data class IntentionResultState(val lastSuccessfulResult: DaemonApi.QuickFixResponse?, val throwable: Throwable?)

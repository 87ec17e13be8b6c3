/*
 * Reformats a writable document with a chosen formatter and reports problems through log lines and
 * notifications. `reformatDocument` takes one of two paths. When the user named a preferred
 * formatter, that formatter is used strictly, with no fallback. Otherwise the selected descriptor
 * is used, and if it is not `fleetFormatter` its failure falls back to `fleetFormatter`. Every
 * path ends in `doReformat`, which asks the formatter for an operation and retries applying it a
 * bounded number of times. Notifications go through `logAndNotify`: some are always shown as
 * warnings, others as info only when the reformat mode allows dialogs.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.code.formatter.ApplicableFormatters
import fleet.common.code.formatter.Formatter
import fleet.common.code.formatter.FormatterSettingsKeys
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.getLanguageId
import fleet.common.document.getLocationFileAddress
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.frontend.code.formatter.api.ReformatMode
import fleet.frontend.code.formatter.api.bindToEditorAndCreateReformatContext
import fleet.frontend.code.formatter.api.fleetFormatterOnlySmartMode
import fleet.frontend.code.formatter.api.fleetFormatterRequireSmartMode
import fleet.frontend.code.formatter.api.mayShowDialogs
import fleet.frontend.code.formatter.api.reformatLogger
import fleet.frontend.code.formatter.api.reformatNotificationCategory
import fleet.frontend.code.formatter.api.validateDocument
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.NotificationButton
import fleet.frontend.notifications.NotificationButtonSecondary
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.showNotification
import fleet.frontend.settings.getOrCreateFrontendSettingsFile
import fleet.frontend.smartMode.showSmartModeActionUnavailableDialog
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormattingResult
import fleet.util.async.catching
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Opens the frontend settings file in the last focused window, focused and marked as
 * user-initiated. It returns whatever `navigate` returns, possibly null, and backs the "Go To
 * Settings.json" notification button.
 */
suspend fun openFrontendSettings(): ViewEntity<*>? {
  val docView = getOrCreateFrontendSettingsFile()
  val window = lastFocusedWindow()
  val showOpts = ShowOpts(focus = true, userInitiated = true, position = window)
  return navigate(docView, showOpts = showOpts)
}

/**
 * Limits the apply loop in `doReformat`. Each failed apply is followed by a 50 ms delay, so three
 * failed applies wait 150 ms before returning false.
 */
private const val MAX_REFORMATTING_ATTEMPTS = 3

suspend fun reformatDocument(document: DocumentEntity,
                             mode: ReformatMode,
                             applicableFormatters: ApplicableFormatters,
                             pluginScope: PluginScope): Boolean {
  // A read-only document returns false with no log line or notification.
  if (document.writable) {
    val preferredFormatterName = applicableFormatters.preferredFormatterName
    if (preferredFormatterName != null) {
      // A user-chosen formatter is honoured strictly; its failure is reported, not replaced.
      return handleNewReformatWhenPreferredFormatterSet(document, mode, applicableFormatters, preferredFormatterName, pluginScope)
    }
    else {
      return handleNewReformatWithoutPreferredFormatter(document, mode, applicableFormatters, pluginScope)
    }
  }
  return false
}

private suspend fun handleNewReformatWithoutPreferredFormatter(document: DocumentEntity,
                                                               mode: ReformatMode,
                                                               applicableFormatters: ApplicableFormatters,
                                                               pluginScope: PluginScope): Boolean {
  val descriptor = applicableFormatters.selected

  if (descriptor != null) {
    // A descriptor can exist without a usable Formatter instance, and the checks below explain why
    // to the user.
    val actualFormatter = pickFormatterByDescriptor(descriptor, document)
    if (actualFormatter != null) {
      return handleReformatWithPossibleFallback(document, mode, actualFormatter, descriptor, applicableFormatters.allAvailable, pluginScope)
    }

    // Only the descriptor's requirement is checked here, not the current smart mode state. The
    // message is shown as a dialog when the mode allows it, otherwise it is only logged.
    if (descriptor.requiresSmartMode) {
      if (mode.mayShowDialogs) {
        change {
          showSmartModeActionUnavailableDialog(
            descriptor.id + " is not available",
            canSmartModeBeTurnedOn(smartModeState())
          )
        }
        return false
      }
      else {
        if (reformatLogger.isWarnEnabled()) {
          reformatLogger.warn("Can not invoke formatter `" + descriptor.id + "`, because it requires SmartMode")
        }
        return false
      }
    }

    // Any other missing formatter is treated as a disabled plugin and always notified.
    pluginScope.logForceNotifyAll(goToSettings = false) {
      "Could not invoke formatter `" + descriptor.id + "`. Please ensure its plugin is enabled."
    }

    return false
  }

  if (applicableFormatters.allAvailable.isEmpty()) {
    if (reformatLogger.isWarnEnabled()) {
      reformatLogger.warn("Could not find a formatter for language " + document.getLanguageId())
    }
    return false
  }

  // Nothing is selected and every available descriptor is a fleet formatter, but the document's
  // smart-mode-only rule for `fleetFormatter` applies, so nothing can run.
  if (document.fleetFormatterOnlySmartMode() && applicableFormatters.allAvailable.all { it.isFleetFormatter() }) {
    pluginScope.logAndNotifyCurrentUserIfAllowed(mode, goToSettings = true) {
      """
        Could not find a formatter for language ${document.getLanguageId()}; `fleetFormatter` can not be used because `${FormatterSettingsKeys.fleetFormatterRequireSmartMode.key}` is enabled.    
        """.trimIndent()
    }

    return false
  }

  // The non-fleet names are collected only for the message below; the choice itself is made among
  // the fleet descriptors.
  val nonFleetFormatters = applicableFormatters.allAvailable.filter { !it.isFleetFormatter() }.map { it.id }
  val fleetFormatter = selectFleetFormatter(
    FormatterChoosingByDocumentContext(document),
    applicableFormatters.allAvailable.filter { it.isFleetFormatter() }
  )

  if (fleetFormatter != null) {
    pluginScope.logAndNotifyCurrentUserIfAllowed(mode, goToSettings = true) {
      """
            Too many specialized formatters available: ${nonFleetFormatters}, will fallback to the `fleetFormatter`.
            Please consider selecting one via the ${FormatterSettingsKeys.formatter.key} setting.
          """.trimIndent()
    }

    // Recurses once with `selected` set. The next call takes the `descriptor != null` branch, so
    // it cannot recurse again.
    return handleNewReformatWithoutPreferredFormatter(document, mode, applicableFormatters.copy(selected = fleetFormatter),
                                                      pluginScope)
  }
  else {
    pluginScope.logAndNotifyCurrentUserIfAllowed(mode, goToSettings = true) {
      """
            Too many specialized formatters available: ${nonFleetFormatters}. Please consider selecting one by specifying it via the ${FormatterSettingsKeys.formatter.key} setting.
            Tried to fallback to fleetFormatter-formatter, but either it does not exist for this document at all, or ${FormatterSettingsKeys.fleetFormatterRequireSmartMode.key} filters out some options.
          """.trimIndent()
    }
    return false
  }
}

/**
 * A non-fleet primary that fails, by returning false or by throwing, is retried with the fleet
 * formatter chosen for the document. A fleet primary gets no fallback.
 */
suspend fun handleReformatWithPossibleFallback(document: DocumentEntity,
                                               mode: ReformatMode,
                                               primaryFormatter: Formatter,
                                               primaryDescriptor: FormatterDescriptor,
                                               allAvailable: List<FormatterDescriptor>,
                                               pluginScope: PluginScope): Boolean {

  if (primaryDescriptor.isFleetFormatter()) {
    val result = catching { doReformat(document, mode, primaryFormatter) }

    // This covers both a false result and a thrown exception.
    if (result.getOrNull() != true) {
      val e = result.exceptionOrNull()
      pluginScope.logForceNotifyAll(goToSettings = false, e = e) {
        """
          Fleet formatter encountered a problem when formatting the given document: ${getLocationFileAddress(document)}
          ${e?.message ?: ""}
        """.trimIndent()
      }
    }
    else {
      notifyIfRangeRequired(mode, primaryFormatter, primaryDescriptor.id, allAvailable)
    }

    // An exception counts as false for the caller.
    return result.getOrNull() ?: false
  }

  // The fallback is resolved before the primary runs, so its absence can be reported together with
  // the primary's failure. It is null when no fleet descriptor is chosen or it has no Formatter
  // instance.
  val fallbackDescriptor = selectFleetFormatter(
    FormatterChoosingByDocumentContext(document),
    allAvailable.filter { it.isFleetFormatter() }
  )
  val fallbackFormatter = fallbackDescriptor?.let { pickFormatterByDescriptor(it, document) }

  val primaryResult = catching { doReformat(document, mode, primaryFormatter) }

  if (primaryResult.getOrNull() == true) {
    notifyIfRangeRequired(mode, primaryFormatter, primaryDescriptor.id, allAvailable)
    return true
  }

  // `e` is null when the primary returned false without throwing.
  if (fallbackFormatter == null) {
    val e = primaryResult.exceptionOrNull()
    pluginScope.logForceNotifyAll(goToSettings = true, e = e) {
      """
            Could not format the document with the only available formatter `${primaryDescriptor.id}`. 
            Either `fleetFormatter` does not exist for this document at all, or ${FormatterSettingsKeys.fleetFormatterRequireSmartMode.key} filters out some options.
            ${e?.message ?: ""}
          """.trimIndent()
    }
    return false
  }

  // The fallback runs only after the primary has either thrown or not applied its operation.
  val fallbackResult = catching { doReformat(document, mode, fallbackFormatter) }

  if (fallbackResult.getOrNull() == true) {
    if (reformatLogger.isInfoEnabled()) {
      reformatLogger.info(
        """
              Formatter `${primaryDescriptor.id}` failed, `${fallbackDescriptor!!.id}` applied instead.
            """.trimIndent()
      )
    }

    notifyIfRangeRequired(mode, fallbackFormatter, fallbackDescriptor!!.id, allAvailable)
    return true
  }
  else {
    val fallbackError = fallbackResult.exceptionOrNull()
    // When both formatters threw, the fallback's error is attached as suppressed to the primary's
    // error. When only one threw, that error is used. When both returned false, `e` stays null.
    val e = primaryResult.exceptionOrNull()?.apply { fallbackError?.let(::addSuppressed) } ?: fallbackError
    pluginScope.logForceNotifyAll(goToSettings = false, e = e) {
      """
              Could not format the document with formatters `${primaryDescriptor.id}` and `${fallbackDescriptor!!.id}`
            """.trimIndent()
    }
    return false
  }
}

private suspend fun handleNewReformatWhenPreferredFormatterSet(document: DocumentEntity,
                                                               mode: ReformatMode,
                                                               applicableFormatters: ApplicableFormatters,
                                                               preferredFormatterName: String,
                                                               pluginScope: PluginScope): Boolean {
  val descriptor = applicableFormatters.selected
  // Only the RUNNING state counts as enabled.
  val smartModeEnabled = smartModeState() == SmartModeState.RUNNING

  if (descriptor != null) {
    val actualFormatter = pickFormatterByDescriptor(descriptor, document)

    if (actualFormatter != null) {
      // Unlike the fallback path, the range warning is logged before formatting, whether or not
      // formatting then succeeds.
      notifyIfRangeRequired(mode, actualFormatter, descriptor.id, applicableFormatters.allAvailable)

      val result = catching { doReformat(document, mode, actualFormatter) }

      if (result.getOrNull() != true) {
        val e = result.exceptionOrNull()
        pluginScope.logForceNotifyAll(goToSettings = false, e = e) {
          "Selected formatter `" + preferredFormatterName + "` could not be invoked. " + (e?.message ?: "Something went wrong")
        }
      }

      return result.getOrNull() ?: false
    }
    // The smart mode explanation is used only when smart mode is actually off. Without dialogs it
    // returns false silently.
    if (!smartModeEnabled && descriptor.requiresSmartMode) {
      if (mode.mayShowDialogs) {
        reformatLogger.warn { "Can not invoke " + descriptor.id + ", it requires SmartMode, which is not enabled" }
        change {
          showSmartModeActionUnavailableDialog(
            descriptor.id + " is not available",
            canSmartModeBeTurnedOn(smartModeState())
          )
        }
        return false
      }
      else {
        return false
      }
    }

    pluginScope.logForceNotifyAll(goToSettings = false) {
      "Could not invoke formatter `" + preferredFormatterName + "`. Please ensure that its respective plugin is enabled."
    }

    return false
  }

  // No descriptor matched the preferred name. If the smart-mode-only rule is active, the message
  // points at that setting as the likely cause.
  pluginScope.logForceNotifyAll(goToSettings = true) {
    if (document.fleetFormatterOnlySmartMode()) {
      """
      Could not find formatter `${preferredFormatterName}`. The enabled setting `${FormatterSettingsKeys.fleetFormatterRequireSmartMode.key}` 
      might limit the choice of available formatters. Please check the settings.
      """.trimIndent()
    }
    else {
      "Could not find formatter `" + preferredFormatterName + "`, or it's not applicable for this file. Please check the settings."
    }
  }
  return false
}

/**
 * Only logs; it never notifies. A null formatter is not a RangeFormatter, so it also triggers the
 * warning. The listed alternatives are the available descriptors with `canFormatRanges`.
 */
private fun notifyIfRangeRequired(mode: ReformatMode,
                                  formatter: Formatter?,
                                  formatterName: String,
                                  allAvailable: List<FormatterDescriptor>) {
  if (mode.requiresRangeFormatter() && formatter !is RangeFormatter) {
    val alternativeFormatterNames = allAvailable.filter { it.canFormatRanges }.map { it.id }
    if (reformatLogger.isWarnEnabled()) {
      reformatLogger.warn("Selected formatter `" + formatterName + "` can not format ranges, entire file will be formatted. List of ones, which can: " + alternativeFormatterNames)
    }
  }
}

/**
 * Always notifies, with a warning icon.
 */
private suspend fun PluginScope.logForceNotifyAll(goToSettings: Boolean, e: Throwable? = null, msg: () -> String) {
  logAndNotify(true, NotificationIcon.warning, goToSettings, e, msg)
}

/**
 * Notifies, with an info icon, only when the reformat mode allows dialogs.
 */
private suspend fun PluginScope.logAndNotifyCurrentUserIfAllowed(mode: ReformatMode, goToSettings: Boolean, e: Throwable? = null, msg: () -> String) {
  logAndNotify(mode.mayShowDialogs, NotificationIcon.info, goToSettings, e, msg)
}

private suspend fun PluginScope.logAndNotify(mayNotify: Boolean, icon: NotificationIcon, goToSettings: Boolean, e: Throwable? = null, msg: () -> String) {
  // The message is built once and used for both the log line and the notification. The log line is
  // always written at warn level with the exception.
  val message = msg()
  reformatLogger.warn(e) { message }

  if (mayNotify) {
    change {
      showNotification(
        reformatNotificationCategory,
        "Reformat",
        icon,
        message,
        button = if (goToSettings) goToSettingsButton() else null
      )
    }
  }
}

/**
 * This button opens the frontend settings file through `openFrontendSettings`.
 */
private fun PluginScope.goToSettingsButton(): NotificationButton {
  return NotificationButtonSecondary(
    title = "Go To Settings.json",
    action = { openFrontendSettings() }
  )
}

private suspend fun doReformat(document: DocumentEntity,
                               mode: ReformatMode,
                               formatter: Formatter): Boolean {
  // Runs in its own coroutine scope so that `return@coroutineScope` can leave the loop early.
  return coroutineScope {
    // The document is validated before the reformat context is bound.
    mode.validateDocument(document)
    // The context, and so the ranges, are computed once and reused on every attempt.
    var initialContext = document.bindToEditorAndCreateReformatContext(mode)
    var attempt = 0
    while (attempt < MAX_REFORMATTING_ATTEMPTS) {
      // A RangeFormatter formats only the context's ranges; any other formatter formats the whole
      // document.
      val formattingResult = if (formatter is RangeFormatter) {
        val ranges = initialContext.rangesToReformat
        formatter.formatRanges(document, ranges)
      }
      else {
        formatter.formatDocument(document)
      }

      when (formattingResult) {
        is FormattingResult.CouldNotBeInvoked -> {
          // Not retried: the thrown FormattingFailure ends the loop at once. Callers catch it and
          // turn it into false.
          reformatLogger.warn { "doReformat# got CouldNotBeInvoked: ${formattingResult.msg}" }

          // TODO: log it to ActLog & show a notification?
          throw FormattingFailure("CouldNotBeInvoked: ${formattingResult.msg}")
        }
        is FormattingResult.InvocationFailure -> {
          reformatLogger.warn { "doReformat# got InvocationFailure: ${formattingResult.msg}" }

          // TODO: log it to ActLog & show a notification?
          throw FormattingFailure("InvocationFailure: ${formattingResult.msg}")
        }

        is FormattingResult.Success -> {
          // The operation is bound to the context captured before formatting. If applying it
          // fails, the loop formats again from scratch rather than reapplying the same operation.
          val boundedContext = initialContext.withResult(formattingResult.operation)

          val result = applyOperationToDocument(document, boundedContext)
          if (result) {
            return@coroutineScope true
          }
        }
      }

      attempt += 1

      delay(50.toDuration(DurationUnit.MILLISECONDS))
    }

    // Reached only when all three attempts produced an operation that could not be applied.
    return@coroutineScope false
  }
}

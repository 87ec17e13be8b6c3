package fleet.frontend.code.formatter.impl

import fleet.common.document.DocumentEntity
import fleet.frontend.code.formatter.api.DisableFormattingSettingsSyncEntity
import fleet.frontend.code.formatter.api.ForceEnableFormattingSettingsSyncEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.withEntities
import fleet.rpc.client.durable

/**
 * Hands the editors' indent settings to the formatter services of the open documents, again each
 * time the settings or the services change. Disabling stops it, unless it was force-enabled.
 */
internal suspend fun performSettingsSyncForSomeUser(pluginScope: PluginScope) {
  queryAsFlow {
    val disabled = DisableFormattingSettingsSyncEntity.all().isNotEmpty() && ForceEnableFormattingSettingsSyncEntity.all().isEmpty()
    if (disabled) null
    else DocumentEntity.all().filter { DocumentServicesReadyCheck(it)() }.flatMap { DocumentFormatterServicesQuery(it)() }.toSet() to
      FormattingFallbackSettingsQuery()
  }.collect { sync ->
    val (services, settings) = sync ?: return@collect
    for (service in services) {
      withEntities(service.provider) {
        durable { service.api.updateFallbackSettings(settings) }
      }
    }
  }
}

/*
 * Returns the expandPreviewByDefault frontend setting, read afresh on every call.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.settings.queryFrontendSettings

internal object AltEnterPreviewExpandedDefault : () -> Boolean {
    override fun invoke(): Boolean {
        return queryFrontendSettings(AltEnterSettingKeys.expandPreviewByDefault)
    }
}

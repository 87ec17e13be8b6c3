package fleet.frontend.code.symbols

import fleet.common.smartMode.turnOnSmartMode
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.textSearchViewId
import fleet.navigation.common.api.ViewLocation

/** The hint's "text search" link: opens the text search. */
internal val noResultsHintTextSearch: () -> Unit = {
  navigate(ViewLocation(textSearchViewId, ""), ShowOpts(focus = true, userInitiated = true, position = null))
}

/** The hint's "enable Smart Mode" link. */
internal val noResultsHintSmartMode: () -> Unit = { turnOnSmartMode() }

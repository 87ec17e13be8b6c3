package fleet.frontend.code.daemon.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.ui.core.testData
import noria.ui.withModifier

internal val AltEnterPopupViewContent: (NoriaContext, AltEnterPopupEntity) -> Unit = { editorPopup, it ->
  editorPopup.withModifier(Modifier.testData(altEnterTestPopupEntity, it)) {
    CodeFixPopup(it)
  }
}

/*
 * Lays out the chooser popup as a column: a 4dp gap, the chooser's title centred, another 4dp gap,
 * then a list view of the popup model that is asked to grab focus. The model is produced by
 * calling the entity's chooserPopup constructor with this column's context and the entity itself,
 * before anything is drawn.
 */
package fleet.frontend.code.extract

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.NoriaParagraphStyle

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.listView

internal class ChooserPopupListColumn(private val chooserEntity: ChooserPopupEntity<*>) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(column: ColumnScope) {
    // An entity whose chooserPopup is null cannot be shown, so this throws
    // IllegalArgumentException naming the entity.
    val modelConstructor = chooserEntity.chooserPopup ?: throw IllegalArgumentException("$chooserEntity is not registered");
    // The column is cast to NoriaContext for the model constructor; a ColumnScope that is not one
    // throws ClassCastException here.
    val model = modelConstructor(column as NoriaContext, chooserEntity);
    val context = column as NoriaContext;
    
    run { RTenterScope(context, 594);
      context.Spacer(Modifier.height(4.dp));
      RTexitScope(context);
    }
    run { RTenterScope(context, 595);
      context.UiText(chooserEntity.title, style=NoriaParagraphStyle.centered);
      RTexitScope(context);
    }
    run { RTenterScope(context, 596);
      context.Spacer(Modifier.height(4.dp));
      RTexitScope(context);
    }
    run { RTenterScope(context, 597);
      context.listView(model, grabFocus=true);
      RTexitScope(context);
    }
  }
}

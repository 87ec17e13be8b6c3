/*
 * Builds the hint row under the chooser list from the current index into chooserEntity.data. First
 * comes a navigation label with its arrow-key shortcut(s), chosen by whether a next and a previous
 * entry exist. Then comes a fixed Apply label with the Return shortcut. The index state is only
 * read here, never written. Each piece is drawn inside its own RTenterScope/RTexitScope pair.
 */
package fleet.frontend.code.extract

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.api.Location
import fleet.compose.theme.components.UiText

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.shortcutLabel
import noria.ui.events.Chord
import noria.ui.events.Input
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.extensions.Keys

// Hint row of the chooser: how to move to the neighbouring entries (Up/Down), then how to apply.
internal class ChooserPopupActionsRow(private val index: MutableState<Int>, private val chooserEntity: ChooserPopupEntity<*>) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    val context = row as NoriaContext;
    // A next entry exists when the index is below the last position; with 3 entries and index 1, 1
    // < 2 holds.
    val canIncrease = index.value < chooserEntity.data.size - 1;
    // A previous entry exists from index 1 upward, so a middle entry such as index 1 of 3 sets
    // both flags.
    val canDecrease = index.value >= 1;

    // For a middle entry both directions are possible, so one general label is shown with both Up
    // and Down. Its wording depends on whether the current entry is a Location.
    if (canIncrease && canDecrease) {
      val itemToRender = chooserEntity.data[index.value];
      
      run { RTenterScope(context, 602);
        context.UiText((if (itemToRender is Location) {
        """Change expression"""
      } else {
        """Adjust selection range"""
      })
      );
        RTexitScope(context);
      }
      run { RTenterScope(context, 603);
        context.Spacer(Modifier.width(4.dp));
        RTexitScope(context);
      }
      run { RTenterScope(context, 604);
        context.shortcutLabel(Chord(listOf(Input.Keystroke(Keys.Up, ModifiersState.NONE))));
        RTexitScope(context);
      }
      run { RTenterScope(context, 605);
        context.shortcutLabel(Chord(listOf(Input.Keystroke(Keys.Down, ModifiersState.NONE))));
        RTexitScope(context);
      }
    } else if (canIncrease) {
      val itemToRender = chooserEntity.data[index.value + 1];
      
      run { RTenterScope(context, 606);
        context.UiText((if (itemToRender is Location) {
        "Shrink expression"
      } else {
        // Entries that are not a Location show their own toString as the hint.
        itemToRender.toString()
      })
      );
        RTexitScope(context);
      }
      run { RTenterScope(context, 607);
        context.Spacer(Modifier.width(4.dp));
        RTexitScope(context);
      }
      run { RTenterScope(context, 608);
        context.shortcutLabel(Chord(listOf(Input.Keystroke(Keys.Down, ModifiersState.NONE))));
        RTexitScope(context);
      }
    } else if (canDecrease) {
      val itemToRender = chooserEntity.data[index.value - 1];
      
      run { RTenterScope(context, 609);
        context.UiText((if (itemToRender is Location) {
        "Expand expression"
      } else {
        itemToRender.toString()
      })
      );
        RTexitScope(context);
      }
      run { RTenterScope(context, 610);
        context.Spacer(Modifier.width(4.dp));
        RTexitScope(context);
      }
      run { RTenterScope(context, 611);
        context.shortcutLabel(Chord(listOf(Input.Keystroke(Keys.Up, ModifiersState.NONE))));
        RTexitScope(context);
      }
    }
    // The Apply part is drawn in every case. With zero or one entries neither flag is set, so it
    // is the only hint shown.
    run { RTenterScope(context, 612);
      context.Spacer(Modifier.width(8.dp));
      RTexitScope(context);
    }
    run { RTenterScope(context, 613);
      context.UiText("""Apply""");
      RTexitScope(context);
    }
    run { RTenterScope(context, 614);
      context.Spacer(Modifier.width(4.dp));
      RTexitScope(context);
    }
    run { RTenterScope(context, 615);
      context.shortcutLabel(Chord(listOf(Input.Keystroke(Keys.Return, ModifiersState.NONE))));
      RTexitScope(context);
    }
  }
}

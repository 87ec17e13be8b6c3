/*
 * Exposes hoverHyperLinkSelector as a function value that maps pointer keyboard modifiers to a
 * hoverable kind or null.
 */
package fleet.frontend.code.daemon

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

import noria.model.components.editor.HoverableKind

private val HoverHyperLinkSelector: (PointerKeyboardModifiers) -> HoverableKind? = ::hoverHyperLinkSelector

/*
 * Renders documentation popups and tooltips for an editor position, along with the
 * unresolved-symbol dialog. Incoming HTML first goes through a chain of regex passes. Icon tags,
 * backslash-valued resource attributes, head and style sections and wrapping html/body tags are
 * removed, inline color literals are rewritten to theme colors, and a bottom div is moved last.
 * The cleaned markup is split into a definition header and body content. documentationView lays
 * these out with error messages, the first fix and code examples, under a stylesheet built from
 * the theme. Fixes are loaded in the background into state read by ErrorsView, and applying them
 * creates alt-enter entities inside a change scope.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.SimpleEditorState
import andel.text.Text
import andel.text.TextRange

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.rhizomedb.ChangeScope

import fleet.ast.AST
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.theme.Theme
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.theme
import fleet.compose.theme.components.UiHtmlView
import fleet.compose.theme.components.UiText
import fleet.compose.theme.graphics.toStringNoAlpha
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.layout.topDialog
import fleet.compose.theme.text.TextAttributes
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.text.paragraphMonospacedEditorFontMetrics
import fleet.compose.theme.text.textSpec
import fleet.frontend.LocalPluginScope
import fleet.frontend.dialogRenderer
import fleet.frontend.editor.components.editorPopupRenderer
import fleet.frontend.actions.tabGroup
import fleet.frontend.actions.windowEntity
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.code.documentation.DaemonTooltipData
import fleet.frontend.code.documentation.DocumentationPopupEntity
import fleet.frontend.code.documentation.DocumentationTooltipEntity
import fleet.frontend.code.documentation.UnresolvedSymbolDialogDataEntity
import fleet.frontend.code.documentation.UnresolvedSymbolDialogKey
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.getParser
import fleet.frontend.lang.internal.obtainNodeHighlighter
import fleet.frontend.layout.DialogEntity
import fleet.frontend.ui.components.ActionGhostButton
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.documentation.DocumentationExample
import fleet.util.max

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import noria.NoriaContext
import noria.scope
import noria.state
import noria.model.CommonTrigger
import noria.model.components.editor.editorScheme
import noria.ui.NoriaRowScope
import noria.ui.components.ScrollBarVisibility
import noria.ui.components.scroll
import noria.ui.components.awt.Hyperlink
import noria.ui.components.editor.SimpleEditorView
import noria.ui.components.editor.editorData
import noria.ui.components.editor.simpleEditorModel
import noria.ui.core.ScrollDirection
import noria.ui.core.boundary
import noria.ui.events.HandlerScope

/**
 * Registers the renderers. Documentation popups close when the pointer leaves them, tooltips
 * ignore pointer exit, and the unresolved-symbol dialog is drawn by unresolvedSymbolDialogView.
 */
fun ContributionScope.documentationPopupView() {
  editorPopupRenderer(DocumentationPopupEntity) { popupEntity ->
    documentationView(popupEntity, closeOnPointerExit = true)
  }
  editorPopupRenderer(DocumentationTooltipEntity) { popupEntity ->
    documentationView(popupEntity, closeOnPointerExit = false)
  }
  dialogRenderer(UnresolvedSymbolDialogKey, {}) { dialog: DialogEntity<UnresolvedSymbolDialogDataEntity>, modifier: Modifier ->
    unresolvedSymbolDialogView(dialog, modifier)
  }
}

/**
 * Builds the popup body from popupEntity. The raw HTML's style tag is read before cleanHtml strips
 * it, and that style is appended to the theme stylesheet so both apply to the header and the
 * content. The header holds error messages and the definition; the body holds the remaining
 * content and examples. Each part is omitted when it is empty.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NoriaContext.documentationView(popupEntity: BaseDocEntity, closeOnPointerExit: Boolean) {
  val horizontalPadding = 12.dp
  val errorsList = popupEntity.errorMessages
  val headStyle = popupEntity.content?.let { extractInternalStyle(it) }
  val themeAdjustedContent = popupEntity.content?.let { cleanHtml(it) }
  // Example: "<pre>f()</pre><div class='content'>Text</div>" gives the pre block as definition and
  // the div as content. When the entity has no content, both parts are null.
  val (definition, contentHtml) = themeAdjustedContent?.splitDefinitionAndContent()?.takeIfNotEmpty() ?: (null to null)
  val documentationStyles = documentationStyleSheet() + headStyle
  val examples = popupEntity.examples
  val pluginScope = LocalPluginScope.current

  val editor = popupEntity.editor
  // This offset is captured at composition and used for link handling and for fix loading.
  val offset = popupEntity.anchor.offset

  // Window and tab group are read from the action context at click time. The link is then opened
  // in a saga tied to the popup, editor and window entities.
  val openDocumentationHyperlink: HandlerScope.(Hyperlink) -> Unit = { hyperlink ->
    val windowEntity = actionContext.windowEntity
    val tabGroup = actionContext.tabGroup
    pluginScope.saga(popupEntity, editor, windowEntity) {
      openDocumentationLink(hyperlink, tabGroup, editor, offset, windowEntity)
    }
  }
  // Null until loadFixesForPopup fills it. ErrorsView reads it, so the fix row appears only once a
  // non-empty list arrives.
  val fixes = remember { mutableStateOf<List<DaemonFix>?>(null) }
  // Fixes are looked up only for writable documents; otherwise the state stays null and no fix row
  // is shown.
  if (editor.document.writable) {
    // Keyed on errorsList, so a changed error list restarts the lookup.
    LaunchedBackgroundEffect(errorsList) {
      withEntities(popupEntity) {
        loadFixesForPopup(fixes, editor, offset, popupEntity)
      }
    }
  }

  scroll(
    ScrollDirection.VERTICAL,
    scrollBarVisibility = ScrollBarVisibility(vertical = true, horizontal = true),
    modifier = defaultPopupModifier.onPointerEvent(PointerEventType.Exit) {
      // While the primary button is held, leaving the popup does not delete it.
      if (closeOnPointerExit && !it.buttons.isPrimaryPressed) {
        pluginScope.changeAsync {
          popupEntity.delete()
        }
      }
    }.sizeIn(maxWidth = 800.dp, minHeight = 40.dp, maxHeight = 500.dp),
  ) {

    // When there are neither errors nor a definition, the header lambda emits nothing, and
    // DocumentationLayout then finds no header measurable.
    val isHeaderOrDividerShown = errorsList.isNotEmpty() || definition != null
    DocumentationLayout(
      header = {
        if (isHeaderOrDividerShown) {
          // Errors and definition are separated by the same 12dp that is used as the outer
          // padding.
          Column(verticalArrangement = Arrangement.spacedBy(horizontalPadding)) {
            if (errorsList.isNotEmpty()) {
              ErrorsView(errorsList, fixes, popupEntity)
            }
            if (definition != null) {
              UiHtmlView(
                html = definition,
                styles = documentationStyles,
                onHyperlinkClick = openDocumentationHyperlink,
              )
            }
          }
        }
      },
      modifier = Modifier.padding(horizontalPadding),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (contentHtml != null) {
        UiHtmlView(
          html = contentHtml,
          styles = documentationStyles,
          onHyperlinkClick = openDocumentationHyperlink,
        )
      }
      if (examples.isNotEmpty()) {
        ExamplesView(examples)
      }
    }
  }
}

/**
 * Shows a label, then each example as a highlighted simple editor. Each example lives in a scope
 * keyed by the example, so its remembered AST and editor state belong to that example.
 */
@Composable
internal fun NoriaContext.ExamplesView(examples: List<DocumentationExample>) {
  val pluginScope = LocalPluginScope.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // One example gets the singular label; two or more get the plural.
    val exampleText = if (examples.size == 1) "Example" else "Examples"
    UiText(
      exampleText,
      style = TextStyleKeys.default,
      color = theme[ThemeKeys.textSecondary]
    )
    for (example in examples) {
      scope(example) {
        // Null until the background parse finishes. Until then the editor is shown without an AST.
        var ast: AST<*>? by remember { mutableStateOf<AST<*>?>(null) }
        val editorContents = Text.fromString(example.text)
        // When getParser returns null, the loop moves on and this example is not shown.
        val parser = getParser(example.language) ?: continue
        val nodeHighlighter = obtainNodeHighlighter(example.language)
        val editorFontMetrics = paragraphMonospacedEditorFontMetrics()
        val charWidth = editorFontMetrics.charWidth
        // Created once per scope from the text and the monospaced character width at first
        // composition.
        val simpleEditor = state { SimpleEditorState(editorContents, charWidth) }
        // Restarts when the example, parser or highlighter changes. Parsing runs in the plugin
        // scope's coroutine context, and its result is written into ast.
        LaunchedEffect(example, parser, nodeHighlighter) {
          ast = withContext(pluginScope.coroutineContext) {
            parser.parse(editorContents)
          }
        }
        val simpleEditorState = simpleEditor.read()
        val model = simpleEditorModel(simpleEditor)
        val simpleData = simpleEditorState.editorData(simpleEditor, theme)
        boundary {
          SimpleEditorView(
            model = model,
            editorData = simpleData,
            highlighters = nodeHighlighter,
            ast = ast,
          )
        }
      }
    }
  }
}

/**
 * Lists every error message in a column at least 300dp wide. When fixes holds a non-empty list,
 * one row is added, indented 24dp, and built by ErrorsRowContent from the first fix and the full
 * list.
 */
@Composable
internal fun NoriaContext.ErrorsView(
  errorsList: List<DaemonTooltipData>,
  fixes: State<List<DaemonFix>?>,
  entity: BaseDocEntity,
  modifier: Modifier = Modifier,
) {
  val pluginScope = LocalPluginScope.current
  Column(modifier.widthIn(min = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      for (errorMessage in errorsList) {
        ErrorMessageView(
          tooltipData = errorMessage
        )
      }
    }
    val fixesList = fixes.value
    val firstFix = fixesList?.firstOrNull()
    if (firstFix != null) {
      Row(modifier = Modifier.padding(start = 24.dp)) {
        // ErrorsRowContent yields row-scoped content, so it is invoked with a NoriaRowScope made
        // from this context and the Row's scope.
        ErrorsRowContent(entity, firstFix, pluginScope, fixesList).invoke(NoriaRowScope(this@ErrorsView, this))
      }
    }
  }
}

/**
 * Opens every fix as a modal alt-enter popup at point and offset, in one change bound to the
 * editor entity.
 */
internal suspend fun allFixes(
  editor: EditorEntity,
  fixes: List<DaemonFix>,
  point: DpOffset,
  offset: Long,
) {
  withEntities(editor) {
    change {
      allFixesPopupEntity(editor, fixes, point, offset)
    }
  }
}

/**
 * Works as a toggle. When DocAltEnterEntity.singleOrNull() finds an entity, that entity is deleted
 * and nothing is applied. Otherwise the editor's popups are closed, and a modal alt-enter entity
 * is created with fix as its only and preselected fix, which a saga then applies.
 */
private fun ChangeScope.applyPrimaryFix(
  pluginScope: PluginScope,
  editorEntity: EditorEntity,
  fix: DaemonFix,
  offset: Long,
  point: DpOffset,
  applyingPrimaryFixShortcut: MutableState<Boolean>?,
) {
  val oldEntity = DocAltEnterEntity.singleOrNull()
  if (oldEntity == null) {
    // Runs before the new entity exists, so the new entity is not among the popups being closed.
    closeAllPopups(editorEntity)
    DocumentationView.logger.debug { "Creating altEnterEntity for primary fix" }
    val altEnterEntity = DocAltEnterEntity.new {
      it[DocumentComponentEntity.DocumentAttr] = editorEntity.document
      it[EditorComponentEntity.EditorAttr] = editorEntity
      it[AltEnterEntity.quickFixesAttr] = listOf(fix)
      it[AltEnterEntity.modalAttr] = true
      // An empty range at the offset; for example, offset 42 gives TextRange(42, 42).
      it[AltEnterEntity.targetOffsetAttr] = TextRange(offset, offset)
      it[AltEnterEntity.fixConfirmedAttr] = false
      it[AltEnterEntity.descriptionHeaderAttr] = null
      it[AltEnterEntity.fetchedInsertionsAttr] = persistentHashMapOf()
      it[AltEnterEntity.currentFixSettingsAttr] = persistentHashMapOf()
      it[AltEnterEntity.selectedIndexForDetailAttr] = null
      it[AltEnterEntity.settingDialogsIndicesAttr] = null
      it[AltEnterEntity.postlinePopupAttr] = false
      it[AltEnterEntity.modeAttr] = AltEnterEntity.Mode.Production
      it[AltEnterEntity.preselectedFixToApplyAttr] = fix
      it[AltEnterEntity.resultApplyingJobAttr] = Job()
    }
    // Once applyFixOrPrepareFirstPage returns, the caller's shortcut flag is cleared. fixChange
    // passes null, so nothing is cleared in that case.
    pluginScope.saga(editorEntity) {
      applyFixOrPrepareFirstPage(altEnterEntity, fix, pluginScope, point)
      applyingPrimaryFixShortcut?.value = false
    }
  }
  else {
    oldEntity.delete()
  }
}

/** Applies [fix], the primary fix of the documentation popup [entity], as its fix link does. */
internal fun ChangeScope.fixChange(pluginScope: PluginScope, entity: BaseDocEntity, fix: DaemonFix) =
  applyPrimaryFix(pluginScope, entity.editor, fix, entity.anchor.offset, entity.point, null)

/**
 * Stacks an optional header above the contents. The header is measured first with no minimum size.
 * Each content child then gets at least the header's width, and only the height left by the header
 * and earlier children. The widest child sets the width, and verticalArrangement sets the
 * positions.
 */
@Composable
private fun NoriaContext.DocumentationLayout(
  header: @Composable NoriaContext.() -> Unit,
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  contents: @Composable NoriaContext.() -> Unit,
) {
  Layout(
    listOf<@Composable NoriaContext.() -> Unit>({ header() }, { contents() }),
    modifier,
    remember<MeasureScope.(List<List<Measurable>>, Constraints) -> MeasureResult>(verticalArrangement) {
      { measurables, constraints ->
        val headerMeasurable = measurables[0].singleOrNull()
        // One slot per content measurable, filled in order by the loop below.
        val contentsPlaceables = arrayOfNulls<Placeable>(measurables[1].size)
        // Dropping the minimums lets the header take its own size instead of filling the incoming
        // minimum.
        val headerConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val headerPlaceable = headerMeasurable?.measure(headerConstraints)
        // Height budget for the contents, shrinking after each child. With a 500px maximum and a
        // 120px header, the first child may use 380px; after a 200px child, the next may use
        // 180px.
        var contentsHeightLeft = constraints.maxHeight - (headerPlaceable?.height ?: 0)
        var maxWidth = headerPlaceable?.width ?: 0
        // With a header, the contents are laid out at least at the header's width
        val contentsMaxWidth = constraints.maxWidth
        // For example, a 320px header with an 800px maximum measures each content child between
        // 320 and 800px wide, so the body is never narrower than the header.
        val contentsMinWidth = headerPlaceable?.width ?: 0
        measurables[1].forEachIndexed { index, measure ->
          val measureConstraints = Constraints(contentsMinWidth, contentsMaxWidth, 0, contentsHeightLeft)
          val constraintsPlaceable = measure.measure(measureConstraints)
          contentsPlaceables[index] = constraintsPlaceable
          contentsHeightLeft -= constraintsPlaceable.height
          maxWidth = max(maxWidth, constraintsPlaceable.width)
        }
        // Header first, then contents, so the indices here match sizes and positions below.
        val placeables = sequenceOf(
          listOfNotNull(headerPlaceable).asSequence(),
          contentsPlaceables.asSequence().filterNotNull()
        ).flatten()

        val sizes = placeables.map { it.height }.toList().toIntArray()
        val positions = IntArray(sizes.size)
        with(verticalArrangement) {
          // Arranged within the full maximum height. With Arrangement.spacedBy(8.dp) at density 1
          // and heights 40 and 100, the positions are 0 and 48.
          arrange(constraints.maxHeight, sizes, positions)
        }

        // The height is the bottom edge of the last child: 48 + 100 = 148 in the example above.
        layout(maxWidth, positions.last() + sizes.last()) {
          placeables.forEachIndexed { index, placeable ->
            placeable.placeRelative(0, positions[index])
          }
        }
      }
    }
  )
}

/**
 * Unlike the entity in applyPrimaryFix, this one is an editor popup with a point and an anchor
 * created at offset. It carries the whole fix list and has no preselected fix.
 */
private fun ChangeScope.allFixesPopupEntity(
  editor: EditorEntity,
  fixes: List<DaemonFix>,
  point: DpOffset,
  offset: Long,
): AltEnterPopupEntity = AltEnterPopupEntity.new {
  it[DocumentComponentEntity.DocumentAttr] = editor.document
  it[AltEnterEntity.quickFixesAttr] = fixes
  it[AltEnterEntity.modalAttr] = true
  it[AltEnterEntity.targetOffsetAttr] = TextRange(offset, offset)
  it[AltEnterEntity.descriptionHeaderAttr] = null
  it[AltEnterEntity.fetchedInsertionsAttr] = persistentHashMapOf()
  it[AltEnterEntity.currentFixSettingsAttr] = persistentHashMapOf()
  it[AltEnterEntity.selectedIndexForDetailAttr] = null
  it[AltEnterEntity.settingDialogsIndicesAttr] = null
  it[EditorPopupEntity.PointAttr] = point
  it[EditorPopupEntity.AnchorAttr] = createAnchor(editor.document, offset)
  it[AltEnterEntity.postlinePopupAttr] = false
  it[EditorComponentEntity.EditorAttr] = editor
  it[AltEnterEntity.modeAttr] = AltEnterEntity.Mode.Production
  it[AltEnterEntity.preselectedFixToApplyAttr] = null
  it[AltEnterEntity.fixConfirmedAttr] = false
  it[AltEnterEntity.resultApplyingJobAttr] = Job()
}

/**
 * Produces CSS for UiHtmlView from the current theme. Body, heading and code fonts come from text
 * specs through styles(), and text, link and separator colors are written without alpha.
 */
@Composable
fun NoriaContext.documentationStyleSheet(): String {
  val codeFontStyles = textSpec(TextStyleKeys.code).styles()
  val defaultFontStyles = textSpec(TextStyleKeys.default).styles()
  val boldDefaultFontStyles = textSpec(TextStyleKeys.defaultSemiBold).styles()
  val textColor = theme[ThemeKeys.textPrimary].toStringNoAlpha()
  val linkTextColor = theme[ThemeKeys.linkTextDefault].toStringNoAlpha()
  val separatorColor = theme[ThemeKeys.separatorDefault].toStringNoAlpha()
  // Used by the hr rule; the blockquote border uses the same separator color.
  val separatorStyle = "border-top: 1px solid $separatorColor;"

  val styleSheet = """
    body {
      $defaultFontStyles
      color: $textColor;
      overflow-wrap: anywhere;
      white-space: pre-wrap;
    }
    h1,
    h2,
    h3,
    h4,
    h5,
    h6 {
      $boldDefaultFontStyles
    }
    section {
      margin-inline-start: 20px;
      margin-left-ltr: 20px;
      margin-right-rtl: 20px;
    }
    pre, code {
      $codeFontStyles
    }
    pre,
    p,
    table {
      margin-top: 12px;
    }
    td p {
      margin-top: 0;
    }
    a {
      color: $linkTextColor;
    }
    .definition pre {
      margin: 0;
      $codeFontStyles
    }
    .bottom {
      margin-top: 16px;
    }
    .section {
      overflow-wrap: break-word;
    }
    hr {
      border: 0;
      padding: none;
      margin: 8px 0;
      $separatorStyle
    }
    s {
      text-decoration: line-through;
    }
    em {
      font-style: italic;
    }
    strong {
      font-weight: bold;
    }
    blockquote {
      margin-top: 4px;
      padding-left: 12px;
      border-left: 2px solid $separatorColor;
    }
    ol,
    ul {
      margin-top: 8px;
      margin-inline-start: 20px;
      margin-left-ltr: 20px;
      margin-right-rtl: 20px;
    }
    li {
      margin: 0;
    }
    li p {
      margin-top: 0;
      margin-bottom: 0;
    }
    li ul,
    li ol {
      margin-top: 0;
    }
    ol {
      list-style-type: decimal;
    }
    ul {
      list-style-type: disc;
    }
    ul li ul {
      list-style-type: circle;
    }
    ul li ul li ul {
      list-style-type: square;
    }
  """
  // trimIndent removes the common leading whitespace of the raw string.
  return styleSheet.trimIndent()
}

/**
 * Turns a text spec into CSS declarations for font family, size in px, style, weight, line height
 * and spacing. Zero letter or word spacing becomes normal; other values become their px number, so
 * 0.5.sp gives 0.5px. A null lineHeight gives normal.
 */
private fun TextSpec.styles(): String {
  //language=css
  return """
    font-family: "${fontSpec.toSwingFontFamily()}";
    font-size: ${fontSpec.size.value}px;
    font-style: ${if (fontSpec.italic) "italic" else "normal"};
    font-weight: ${fontSpec.toSwingCssWeight()};
    line-height: ${lineHeight ?: "normal"};
    letter-spacing: ${if (letterSpacing == 0.sp) "normal" else "${letterSpacing.value}px"};
    word-spacing: ${if (wordSpacing == 0.sp) "normal" else "${wordSpacing.value}px"};
  """.trimIndent()
}

/**
 * The order of steps matters: attributes are stripped before colors are rewritten, and head and
 * style sections are removed before the wrapping tags. The prefix and suffix removals drop only
 * exact, case-sensitive tags at the very start or end. "<html><body>x</body></html>" becomes "x",
 * but "<HTML>x" is left as it is.
 */
@Composable
private fun NoriaContext.cleanHtml(html: String): String {
  return html
    .stripIconTags()
    .stripMaliciousAttributesAndStyleValues()
    .replaceIntelliJInlineColorsWithTheme(theme)
    .stripHeadSection()
    .stripStyleSection()
    .removePrefix("<html>")
    .removePrefix("<body>")
    .removeSuffix("</html>")
    .removeSuffix("</body>")
    .moveBottomTagToEnd()
}

/**
 * Each icon tag is removed together with one directly following &nbsp;.
 */
private fun String.stripIconTags(): String {
  return iconTagRegex.replace(this, "")
}

/**
 * Returns the inner text of the first style element, after the same attribute stripping that
 * cleanHtml applies, or an empty string when there is none.
 */
private fun extractInternalStyle(html: String): String {
  val sanitizedHtml = html.stripMaliciousAttributesAndStyleValues()
  return styleTagRegex.find(sanitizedHtml)?.groupValues?.get(1) ?: ""
}

private fun String.stripHeadSection(): String {
  return headTagRegex.replace(this, "")
}

/**
 * The styles of the `<style>` section are taken separately by [extractInternalStyle].
 */
private fun String.stripStyleSection(): String {
  return styleTagRegex.replace(this, "")
}

/**
 * Removes resource attributes and `url(...)` style values whose value starts with a backslash.
 */
private fun String.stripMaliciousAttributesAndStyleValues(): String {
  // Each match spans one whole tag, so at most one attribute per tag is removed per call; <img
  // src="\x" alt=a> becomes <img  alt=a>. The style pass writes back every captured piece around
  // the url declaration, and groups from alternatives that did not match add nothing.
  return maliciousAttributeRegex.replace(this, "$1$2")
    .replace(maliciousStyleValueRegex, "$1$2$3$4$5$6$7$8$9$10$11$12")
}

/**
 * Moves the first bottom div, with the whitespace before it, behind everything that follows it.
 * "A<div class=bottom>B</div>C" becomes "AC<div class=bottom>B</div>".
 */
private fun String.moveBottomTagToEnd(): String {
  return bottomTagAtBeginningRegex.replace(this, "$2$1")
}

/**
 * Splits off the markup preceding the content div, or else the definition block, from the rest of the HTML.
 */
private fun String.splitDefinitionAndContent(): Pair<String?, String> {
  // The greedy group picks the last div whose class contains content and needs at least one
  // character before it. The content part starts at that div's own tag.
  val definitionAndContent = contentWithPrecedingMarkupRegex.matchAt(this, 0)?.let { matches ->
    matches.groupValues[1] to substring(matches.groups[1]!!.range.last + 1)
  }
  // Otherwise the definition is everything up to the end of the first definition match, and the
  // content is the rest. With neither match, the whole string is content.
  return definitionAndContent ?: definitionMarkupRegex.find(this)?.let { matches ->
    val groups0 = matches.groups[0]!!
    substring(0, groups0.range.last + 1) to substring(matches.groups[0]!!.range.last + 1)
  } ?: (null to this)
}

/**
 * Empty strings become null, so callers can test for presence with null checks.
 */
private fun Pair<String?, String>.takeIfNotEmpty() = let { (definition, content) ->
  definition?.takeIf { it.isNotEmpty() } to content.takeIf { it.isNotEmpty() }
}

/**
 * Makes three passes: color inside a style attribute, color attributes, and bgcolor attributes,
 * which are removed outright. Literals are looked up by exact string, so a literal that differs
 * from a key only in letter case finds no entry and keeps its value, with a warning.
 */
private fun String.replaceIntelliJInlineColorsWithTheme(theme: Theme): String {
  return this
    .replace(intelliJHtmlTextStyleAttributeRegex) { matchResult ->
      val tagNameAndAttributes = matchResult.groupValues[1]
      // Group 2 starts with the attribute's opening quote, which is written back unchanged.
      val precedingStyles = matchResult.groupValues[2]
      val colorLiteral = matchResult.groupValues[3]
      // The color fragment adds capture groups of its own, so the trailing part is taken as the
      // last group rather than by a fixed index.
      val succeedingStylesAndAttributes = matchResult.groupValues.last()
      theme.replacementTextAttributesForIntelliJColorLiteral(colorLiteral)?.let { replacementAttributes ->
        val replacementColorLiteral = replacementAttributes.foregroundColor?.toStringNoAlpha()
                                      ?: replacementAttributes.decoration?.color?.toStringNoAlpha()
                                      ?: colorLiteral
        // The theme attributes decide weight and style. Any font-weight declaration right after
        // the color is consumed by the match and replaced by this value.
        val replacementFontWeightLiteral = if (replacementAttributes.fontModifier?.bold == true) "bold" else "normal"
        val replacementFontStyleLiteral = if (replacementAttributes.fontModifier?.italic == true) "italic" else "normal"
        "<$tagNameAndAttributes style=${precedingStyles}color:$replacementColorLiteral;font-weight:$replacementFontWeightLiteral;font-style:$replacementFontStyleLiteral;$succeedingStylesAndAttributes>"
      } ?: run {
        DocumentationView.logger.warn { "Unmapped documentation color \"$colorLiteral\" encountered in markup: $this" }
        "<$tagNameAndAttributes style=${precedingStyles}color:$colorLiteral$succeedingStylesAndAttributes>"
      }
    }
    .replace(htmlColorAttributeRegex) { matchResult ->
      val tagNameAndAttributes = matchResult.groupValues[1]
      val colorLiteral = matchResult.groupValues[2]
      val replacementAttributes = theme.replacementTextAttributesForIntelliJColorLiteral(colorLiteral)
      // A mapped literal whose attributes have no foreground color also keeps its literal and logs
      // the warning.
      val replacementColorLiteral = replacementAttributes?.foregroundColor?.toStringNoAlpha() ?: colorLiteral.also { DocumentationView.logger.warn { "Unmapped documentation color \"$it\" encountered in markup: $this" } }
      val succeedingAttributes = matchResult.groupValues.last()
      "<$tagNameAndAttributes color='$replacementColorLiteral'$succeedingAttributes>"
    }
    .replace(htmlBgColorAttributeRegex) { matchResult ->
      val tagNameAndAttributes = matchResult.groupValues[1]
      // Keeps the tag name, the attributes before bgcolor and whatever follows, dropping the
      // bgcolor attribute itself.
      val succeedingAttributes = matchResult.groupValues.last()
      "<$tagNameAndAttributes$succeedingAttributes>"
    }
}

/**
 * Null when the literal is not a key of the map; otherwise the theme's attributes for the mapped
 * editor scheme key.
 */
private fun Theme.replacementTextAttributesForIntelliJColorLiteral(colorLiteral: String): TextAttributes? {
  return intelliJTextStyleReplacementMap[colorLiteral]?.let { textAttrs(it) }
}

/**
 * Keys are lowercase hex literals. Several share a scheme key: three map to keyword, and two each
 * map to string and to metadata.
 */
private val intelliJTextStyleReplacementMap = mapOf(
  "#000080" to editorScheme.keyword,
  "#000000" to editorScheme.`class`,
  "#2d2d80" to editorScheme.keyword,
  "#000043" to editorScheme.keyword,
  "#008000" to editorScheme.string,
  "#2d802d" to editorScheme.string,
  "#808000" to editorScheme.metadata,
  "#660e7a" to editorScheme.field,
  "#0000ff" to editorScheme.metadata,
  "#20999d" to editorScheme.typeParameter,
  "#808080" to editorScheme.comment,
  "#ff0000" to editorScheme.error,
  "#660000" to editorScheme.parameter,
  "#458383" to editorScheme.variable,
  "#914c07" to editorScheme.staticMethod
)

private val iconTagRegex = Regex("<icon [^>]+>(&nbsp;)?", RegexOption.IGNORE_CASE)

/**
 * Without DOT_MATCHES_ALL, the lazy body cannot cross line breaks, so only a head element with no
 * line break inside is matched.
 */
private val headTagRegex = Regex("<head>(.*?)</head>", RegexOption.IGNORE_CASE)

/**
 * Group 1 is the style body. DOT_MATCHES_ALL lets it span lines, and the lazy quantifier ends it
 * at the first closing tag.
 */
private val styleTagRegex = Regex("""<style[^>]*>(.*?)</style>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

/**
 * Group 1 is the tag up to the attribute, and group 2 is the rest of the tag. The value may be
 * bare, single-quoted or double-quoted, and must begin with a backslash.
 */
private val maliciousAttributeRegex = Regex(
  """(<[^<>]+)(?:src|href|background|cite|action|formaction|icon|manifest|poster|longdesc|profile|usemap|classid|codebase|data)\s*=\s*(?:\\[^'"`<>\s]+\s|'\\[^']+'|"\\[^"]+")([^<>]*>)""",
  RegexOption.IGNORE_CASE
)

/**
 * Five alternatives cover bare, single-quoted and double-quoted style values, including url
 * arguments quoted inside them. Each keeps the text before and after the declaration in its own
 * groups, and group 12 closes the tag.
 */
private val maliciousStyleValueRegex = Regex(
  """(<[^<>]+style\s*=\s*)(?:([^'"`<>\s]*;)?[a-z\-]+\s*:\s*url\(\\[^'"`<>\s]+\);?([^'"`<>\s]*)|('(?:[^']*;)?)\s*[a-z\-]+\s*:\s*url\(\\[^']+\)\s*;?([^']*')|("(?:[^"]*;)?)\s*[a-z\-]+\s*:\s*url\(\\[^"]+\)([^"]*")|('(?:[^']*;)?)\s*[a-z\-]+\s*:\s*url\("\\[^"]+"\)\s*;?([^']*')|("(?:[^"]*;)?)\s*[a-z\-]+\s*:\s*url\('\\[^']+'\)([^"]*"))([^<>]*>)""",
  RegexOption.IGNORE_CASE
)

/**
 * Not anchored at the start, so it finds the first bottom div anywhere; group 2 runs to the end of
 * the input.
 */
private val bottomTagAtBeginningRegex = Regex("""([\n\r\s]*<div class=['"]?bottom['"]?>.*?</div>)(.*)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

/**
 * Optional code tags around the definition div are part of the match, so they stay with the
 * definition.
 */
private val definitionMarkupRegex = Regex(
  """(<code>)?(<div class=['"]?definition['"]?>(.*?)((\?R)|</div>))(</code>)?""",
  setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)

/**
 * The class may contain content among other names, as in class="doc content".
 */
private val contentWithPrecedingMarkupRegex = Regex(
  """^(.+)<div class=['"]?([^>]*?)content([^>])*?['"]?>""",
  setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)


/**
 * Matches hex literals, rgb and hsl functions with optional alpha, and named CSS colors. The names
 * are tried in the order listed.
 */
private val cssColorLiteralRegexFragment = "(#(?:[0-9a-f]{2})" +
                                           "{2,4}|(#[0-9a-f]{3})|(rgb|hsl)a?\\((-?\\d+%?[,\\s]+){2,3}\\s*[\\d\\.]+%?\\)|black|" +
                                           "silver|gray|whitesmoke|maroon|red|purple|fuchsia|green|" +
                                           "lime|olivedrab|yellow|navy|blue|teal|aquamarine|orange|aliceblue|antiquewhite|aqua|azure|" +
                                           "beige|bisque|blanchedalmond|blueviolet|brown|burlywood|cadetblue|chartreuse|chocolate|" +
                                           "coral|cornflowerblue|cornsilk|crimson|currentcolor|darkblue|darkcyan|darkgoldenrod|" +
                                           "darkgray|darkgreen|darkgrey|darkkhaki|darkmagenta|darkolivegreen|darkorange|darkorchid|" +
                                           "darkred|darksalmon|darkseagreen|darkslateblue|darkslategray|darkslategrey|" +
                                           "darkturquoise|darkviolet|deeppink|deepskyblue|dimgray|dimgrey|dodgerblue|" +
                                           "firebrick|floralwhite|forestgreen|gainsboro|ghostwhite|goldenrod|gold|" +
                                           "greenyellow|grey|honeydew|hotpink|indianred|indigo|ivory|khaki|lavenderblush|" +
                                           "lavender|lawngreen|lemonchiffon|lightblue|lightcoral|lightcyan|lightgoldenrodyellow|" +
                                           "lightgray|lightgreen|lightgrey|lightpink|lightsalmon|lightseagreen|" +
                                           "lightskyblue|lightslategray|lightslategrey|lightsteelblue|lightyellow|" +
                                           "limegreen|linen|mediumaquamarine|mediumblue|mediumorchid|mediumpurple|" +
                                           "mediumseagreen|mediumslateblue|mediumspringgreen|mediumturquoise|" +
                                           "mediumvioletred|midnightblue|mintcream|mistyrose|moccasin|navajowhite|" +
                                           "oldlace|olive|orangered|orchid|palegoldenrod|palegreen|paleturquoise|" +
                                           "palevioletred|papayawhip|peachpuff|peru|pink|plum|powderblue|rosybrown|" +
                                           "royalblue|saddlebrown|salmon|sandybrown|seagreen|seashell|sienna|" +
                                           "skyblue|slateblue|slategray|slategrey|snow|springgreen|steelblue|" +
                                           "tan|thistle|tomato|transparent|turquoise|violet|wheat|white|" +
                                           "yellowgreen|rebeccapurple)"

private const val cssFontWeightValueRegexFragment = "(normal|bold|lighter|bolder|100|200|300|400|500|600|700|800|900)"

/**
 * Requires whitespace before style and a color declaration inside it, optionally followed directly
 * by a font-weight declaration.
 */
private val intelliJHtmlTextStyleAttributeRegex = Regex(
  """<([^>]+)\sstyle=(["'][^>]*)color:\s*"""
  + cssColorLiteralRegexFragment
  + """(?:;\s*font-weight:\s*"""
  + cssFontWeightValueRegexFragment
  + """)?([^>]*)>""",
  RegexOption.IGNORE_CASE
)

/**
 * The color value may be quoted or bare; the same holds for bgcolor below.
 */
private val htmlColorAttributeRegex = Regex("""<([^>]+)\scolor=["']?""" + cssColorLiteralRegexFragment + """["']?([^>]*)>""", RegexOption.IGNORE_CASE)

private val htmlBgColorAttributeRegex = Regex("""<([^>]+)\sbgcolor=["']?""" + cssColorLiteralRegexFragment + """["']?([^>]*)>""", RegexOption.IGNORE_CASE)

/**
 * Shows the entity's label in a top dialog row, with a ghost close button that fires the Cancel
 * trigger.
 */
@Composable
internal fun NoriaContext.unresolvedSymbolDialogView(
  dialog: DialogEntity<UnresolvedSymbolDialogDataEntity>,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier
      .topDialog(ThemeKeys.islandBackground, null)
      .padding(horizontal = 16.dp, vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    UiText("Could not resolve \"${dialog.userEntity.label}\"")
    Spacer(Modifier.width(12.dp))
    ActionGhostButton(CommonTrigger.Cancel, IconKeys.close)
  }
}

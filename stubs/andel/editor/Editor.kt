/* Stand-in for the host's editor components (andel.editor): what the editor holds for a component entity, and the keys it holds them under. */
package andel.editor

/** A component that the editor holds; [onCommit] runs once its entity is committed. */
interface DocumentComponent {
  fun onCommit() {}
}

/** The key under which an editor holds one kind of component. */
interface EditorComponentKey<T : DocumentComponent>

/* Stand-in for the host's list component (noria.ui.components.list): how a row is drawn, and the list's model and actions. */
package noria.ui.components.list

/** How a list row is drawn: [selected] is the row that the keys move and Enter chooses. */
class ListItemOpts(val selected: Boolean)

class ListModel<T>(val items: List<T>)

class ListActions<T>

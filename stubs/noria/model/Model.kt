/* Stand-in for the host's action model (noria.model), continued: the registrar of actions. */
package noria.model

typealias ActionRegistrar = fleet.frontend.actions.ActionRegistrar

/*
 * Holds a function that turns a problem interval collection into an Iterable through asIterable.
 */
package fleet.frontend.code.daemon

import andel.intervals.Intervals

import fleet.frontend.editor.components.Problem

private val ProblemIntervalsToIterable = { it: Intervals<Long, Problem> -> it.asIterable() }

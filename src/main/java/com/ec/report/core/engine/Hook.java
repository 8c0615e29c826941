/*
 * Single-method callback from a P argument to an R result, stored by ReportProcessCache.
 */
package com.ec.report.core.engine;

public interface Hook<R,P> {
	R process(P p);
}

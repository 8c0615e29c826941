/*
 * Computes a value from a handler and an already split argument list.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;

import java.util.List;

public interface FormulaCompute {
	ReportValue compute(FormulaItemHandler fih, List<String> list);
}

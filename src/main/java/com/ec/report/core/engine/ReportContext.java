/*
 * Stores numeric cells in one map keyed organ/reportDate/cell and answers reads from it; lookup
 * evaluates a formula with a fresh handler for the given organ and date.
 */
package com.ec.report.core.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式读取的报表数据，由调用方给出：按机构、报表日期和单元格（如A04.1.1）保存在内存中。
 */
public class ReportContext {

	private final Map<String,ReportValue> cells = new HashMap<String,ReportValue>();

	public void put(String organ, String reportDate, String cell, double value) {
		cells.put(organ+"/"+reportDate+"/"+cell, new ReportValue((byte)1,value));
	}

	/**
	 * 没有值的单元格返回ReportValue.nullValue()。
	 */
	public ReportValue get(String organ, String reportDate, String cell) {
		ReportValue rv = cells.get(organ+"/"+reportDate+"/"+cell);
		return rv==null?ReportValue.nullValue():rv;
	}

	/**
	 * 在机构organ、报表日期reportDate上计算公式formula；单元格自带报表编号，reportId不再单独使用。
	 */
	public ReportValue lookup(String reportId, String organ, String reportDate, String formula) {
		// The fresh handler lists no extra organs, so only organ itself is readable.
		return ComputeEngine.calc(formula, new FormulaItemHandler(this, organ, reportDate));
	}
}

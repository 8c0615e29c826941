/*
 * Holds one calculation's state: the ReportContext, the set of readable organs (always including
 * the handler's own), and a map of named values with ORGAN_ID, REPORTDATE, a ReportDateBuilder and
 * a ReportProcessCache. changeNew* swap ORGAN_ID or REPORTDATE and keep the old value in saved,
 * and the matching original* puts it back.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.fun.ReportDateBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一次计算的上下文：报表数据、机构ORGAN_ID、报表日期REPORTDATE，以及除本机构外可以读取的机构。
 */
public class FormulaItemHandler {

	private final ReportContext reportContext;
	private final Set<String> organs;
	private final Map<String,Object> values;
	// changeNew*改动前的值，由original*放回
	private final Map<String,Object> saved;

	public FormulaItemHandler(ReportContext reportContext, String organ, String reportDate, String... organs) {
		this.reportContext = reportContext;
		this.organs = new HashSet<String>(Arrays.asList(organs));
		this.organs.add(organ);
		this.values = new HashMap<String,Object>();
		this.saved = new HashMap<String,Object>();
		values.put("ORGAN_ID", organ);
		values.put("REPORTDATE", reportDate);
		values.put("_ReportDateBuilder", new ReportDateBuilder());
		values.put("_Report_ProcessCache", new ReportProcessCache());
	}

	/**
	 * 与fih共用同一个上下文。
	 */
	protected FormulaItemHandler(FormulaItemHandler fih) {
		// Shares all four collections, so a change made through either handler is seen by both.
		this.reportContext = fih.reportContext;
		this.organs = fih.organs;
		this.values = fih.values;
		this.saved = fih.saved;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public ReportContext getReportContext() {
		return reportContext;
	}

	public boolean canRead(String organ) {
		return organs.contains(organ);
	}

	public void changeNewReportDate(String date) {
		// put returns the previous date, which is kept in saved; a second change before
		// originalReportDate overwrites it, so calls must pair and not nest.
		saved.put("REPORTDATE", values.put("REPORTDATE", date));
	}

	public void originalReportDate() {
		values.put("REPORTDATE", saved.remove("REPORTDATE"));
	}

	public void changeNewOrgan(String organ) {
		saved.put("ORGAN_ID", values.put("ORGAN_ID", organ));
	}

	public void originalOrgan() {
		values.put("ORGAN_ID", saved.remove("ORGAN_ID"));
	}
}

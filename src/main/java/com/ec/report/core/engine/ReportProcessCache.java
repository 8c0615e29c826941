/*
 * Map from name to Hook; putProcess replaces a hook of the same name and getProcess returns null
 * when none is stored. Each FormulaItemHandler creates one.
 */
package com.ec.report.core.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次计算中按名字保存的Hook。
 */
public class ReportProcessCache {

	private final Map<String,Hook<?,?>> processes = new HashMap<String,Hook<?,?>>();

	public boolean containsKey(String name) {
		return processes.containsKey(name);
	}

	public void putProcess(String name, Hook<?,?> hook) {
		processes.put(name, hook);
	}

	@SuppressWarnings("rawtypes")
	public Hook getProcess(String name) {
		return processes.get(name);
	}
}

/*
 * Base type for formula functions: ComputeEngine registers each instance by getName and passes it
 * the raw argument text. Subclasses can cut that text with split and check organ access with
 * OrganAuthorize.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式函数：ComputeEngine按getName()登记，调用时传入括号中的文本。
 */
public abstract class BaseFunction {

	public abstract String getName();

	public abstract String getDescription();

	public abstract ReportValue execute(String s, FormulaItemHandler fih);

	public abstract ReportValue explain(String s, FormulaItemHandler fih);

	/**
	 * 只在最外层的c处分割，括号和引号中的不算，每段去掉首尾空白。
	 */
	protected List<String> split(String s, char c) {
		List<String> list = new ArrayList<String>();
		// The bound is <=, so a trailing separator yields a final empty string and an empty input
		// yields one empty element.
		for(int i=0;i<=s.length();){
			int end = ComputeEngine.indexOf(s, i, c);
			list.add(s.substring(i, end).trim());
			i = end+1;
		}
		return list;
	}

	/**
	 * fih可以读取机构organ时为true，本机构总可以读取。
	 */
	protected static boolean OrganAuthorize(String organ, FormulaItemHandler fih) {
		return fih.canRead(organ);
	}
}

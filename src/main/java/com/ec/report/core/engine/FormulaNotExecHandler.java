/*
 * Adds no behaviour of its own; only its type matters, through the instanceof test in
 * ComputeEngine.calc.
 */
package com.ec.report.core.engine;

/**
 * 与被包装的handler共用上下文，但通过它计算的公式不执行：ComputeEngine.calc返回公式本身的文本。
 */
public class FormulaNotExecHandler extends FormulaItemHandler {

	public FormulaNotExecHandler(FormulaItemHandler fih) {
		super(fih);
	}
}

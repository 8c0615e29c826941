/*
 * Immutable pair of a type byte and a value, converted to a double for arithmetic and to text for
 * output.
 */
package com.ec.report.core.engine;

/**
 * 公式计算的值：类型0为文本，类型1为数值（Double）。
 */
public class ReportValue {

	private static final ReportValue NULL_VALUE = new ReportValue((byte)0,null);

	private final byte type;
	private final Object value;

	public ReportValue(byte type, Object value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * 没有值，参与运算时按0计。
	 */
	public static ReportValue nullValue() {
		return NULL_VALUE;
	}

	public double getDoubleValue() {
		if(value==null) return 0;
		if(type==1) return ((Number)value).doubleValue();
		// Text is parsed, so '12' gives 12.0.
		return Double.parseDouble(value.toString());
	}

	public int getIntegerValue() {
		// Truncates toward zero, so -2.9 gives -2.
		return (int)getDoubleValue();
	}

	/**
	 * 整数不带".0"，所以数值20190331写作"20190331"。
	 */
	@Override
	public String toString() {
		if(value==null) return "";
		// Whole numbers print without a fraction: 12.0 gives "12" and 1.5 gives "1.5".
		if(type==1 && getDoubleValue()==(long)getDoubleValue()) return Long.toString((long)getDoubleValue());
		return value.toString();
	}
}

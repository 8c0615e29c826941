/*
 * Implements the pc report function, which looks up a formula's value one year earlier by
 * subtracting one from the first four characters of a report date. execute splits the argument
 * text on commas and picks a handler from FORMULA_EXEC_MAP by argument count. Each handler
 * evaluates the first argument through a FormulaNotExecHandler and uses the result's text as the
 * formula. It then shifts the date and switches fih to that date around the report-context lookup,
 * and to the given organ as well in the three-argument form. Afterwards it switches fih back.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineException;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.FormulaNotExecHandler;
import com.ec.report.core.engine.ReportValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//pc(formula)
//pc(formula,date)
//pc(formula,date,organ)

/**
 * 取上年同期的公式值（报表日期的年份减一）
 */
public class FunPc extends BaseFunction {

	/**
	 * Keyed by argument count 1, 2 or 3 so that execute can select a handler from list.size(); the
	 * map is static and shared by every call, and its handlers hold no fields.
	 */
	private static final Map<Byte,FormulaCompute> FORMULA_EXEC_MAP = new HashMap<Byte,FormulaCompute>();
	static{
		// One argument: the organ comes from ORGAN_ID, and the date comes from REPORTDATE read
		// through the wrapper. For example, 20190331 splits into 2019 and 0331, and 2019 minus one
		// gives 2018, so the lookup date is 20180331.
		FORMULA_EXEC_MAP.put((byte)1, new FormulaCompute(){
			@Override
			public ReportValue compute(FormulaItemHandler fih, List<String> list) {
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				String formula = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = notExecFih.get("REPORTDATE").toString();
				// A date shorter than four characters throws StringIndexOutOfBoundsException, and
				// a non-numeric year prefix throws NumberFormatException.
				String d = reportdate.substring(0,4);
				Integer dd = Integer.valueOf(d)-1;
				String date = dd.toString()+reportdate.substring(4);
				// This check runs after the date shift, so a bad date fails first; for R01.A1 the
				// report id is R01, the text before the first dot.
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pc 参数1["+v1+"]不是公式.");
 				String reportId = formula.substring(0, formula.indexOf("."));
				
				// The shifted date is set on fih only for this lookup and then reverted, so later
				// formulas see the original report date.
				fih.changeNewReportDate(date);
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);
				fih.originalReportDate();
				
				return rv;
			}
		});
		FORMULA_EXEC_MAP.put((byte)2, new FormulaCompute(){
			@Override
			public ReportValue compute(FormulaItemHandler fih, List<String> list) {
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				String formula = v1.toString();
				String reportdate =  ComputeEngine.calc(list.get(1), fih).toString();
				String organ = fih.get("ORGAN_ID").toString();
				
				String d = reportdate.substring(0,4);
				Integer dd = Integer.valueOf(d)-1;
				String date = dd.toString()+reportdate.substring(4);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pc 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				fih.changeNewReportDate(date);
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);
				fih.originalReportDate();
				return rv;
			}
		});
		// Three arguments: the third gives the organ id; if OrganAuthorize rejects it, the null
		// value is returned before any date parsing or lookup.
		FORMULA_EXEC_MAP.put((byte)3, new FormulaCompute(){
			@Override
			public ReportValue compute(FormulaItemHandler fih, List<String> list) {
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				String formula = v1.toString();
				String reportdate =  ComputeEngine.calc(list.get(1), fih).toString();
				String organ = ComputeEngine.calc(list.get(2), fih).toString();

				if(!OrganAuthorize(organ,fih)){
					return ReportValue.nullValue();
				}
				
				String d = reportdate.substring(0,4);
				Integer dd = Integer.valueOf(d)-1;
				String date = dd.toString()+reportdate.substring(4);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pc 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				fih.changeNewReportDate(date);
				fih.changeNewOrgan(organ);
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);
				fih.originalReportDate();
				fih.originalOrgan();
				return rv;
			}
		});
	}
	
	@Override
	public String getDescription() {
		return "pc(formula,date,organ)";
	}
	@Override
	public String getName() {
		return "pc";
	}
	@Override
	public ReportValue execute(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()>=1&&list.size()<=3){
			// The range check keeps list.size() within 1 to 3, so the byte key always finds a
			// handler.
			return FORMULA_EXEC_MAP.get((byte)list.size()).compute(fih, list);
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list.size();i++){
			sb.append("第"+i+"参数:").append(list.get(i)).append("\r\n");
		}
		throw new EngineException("函数参数问题,当前参数个数"+list.size()+":"+getName()+"("+formula+")\r\r"+sb.toString());
	}
	/**
	 * Accepts exactly two arguments and returns a type-0 value with the text pc(a,b), built from
	 * the explained forms of both arguments; any other count throws.
	 */
	@Override
	public ReportValue explain(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()!=2){
			throw new EngineException("函数参数问题:pc("+formula+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		return new ReportValue((byte)0,"pc("+v1+","+v2+")");
	}
	
	
	/**
	 * Prints 2019 and 01, the year part and the remainder into which the handlers split a report
	 * date.
	 */
	public static void main(String[] args) {
		String s = "201901";
		System.out.println(s.substring(0,4));
		System.out.println(s.substring(4));
	}
}

/*
 * Implements the ph report function, which returns a formula's value at the report date offset
 * with date unit 4 by the ReportDateBuilder held in fih under _ReportDateBuilder. execute splits
 * the arguments on commas and dispatches by count, 1 to 3, to FORMULA_EXEC_MAP. The first
 * argument, evaluated through a FormulaNotExecHandler, gives formula text whose part before the
 * first dot is the report id. The second argument gives the offset, with 1 as the default. fih's
 * report date, and its organ when one is passed, is switched for the lookup and switched back
 * afterwards.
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

//返回报表日期按num偏移（日期单位4）后公式formula的值
//
//参数：formula,num,organ

public class FunPh extends BaseFunction {

	/**
	 * Handlers indexed by argument count, matching the byte key that execute builds from
	 * list.size().
	 */
	private static final Map<Byte,FormulaCompute> FORMULA_EXEC_MAP = new HashMap<Byte,FormulaCompute>();
	static{
		// One argument: the offset is fixed at a ReportValue built from 1, and the organ and base
		// date are read from fih.
		FORMULA_EXEC_MAP.put((byte)1, new FormulaCompute(){
			@Override
			public ReportValue compute(FormulaItemHandler fih, List<String> list) {
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				ReportValue v2 = new ReportValue((byte)1,1d);
				
				String formula = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder) fih.get("_ReportDateBuilder");
				// The builder receives the base date, the integer offset and unit 4; a
				// non-ReportDateBuilder value under the key throws ClassCastException on the cast
				// above.
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)4);
				// Formula text without a dot is rejected only after the date is computed; R01.A1
				// gives the report id R01.
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:ph 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				
				// The date change lasts only for the lookup; originalReportDate puts fih back
				// afterwards.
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
				// Two arguments: the offset comes from evaluating the second argument with fih and
				// taking its integer value.
				ReportValue v2 = ComputeEngine.calc(list.get(1), fih);
				
				String formula = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder) fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)4);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:ph 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				
				fih.changeNewReportDate(date);
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);
				fih.originalReportDate();
				return rv;
			}
		});
		FORMULA_EXEC_MAP.put((byte)3, new FormulaCompute(){
			@Override
			public ReportValue compute(FormulaItemHandler fih, List<String> list) {
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				ReportValue v2 = ComputeEngine.calc(list.get(1), fih);
				
				String formula = v1.toString();
				String organ = ComputeEngine.calc(list.get(2), fih).toString();
				
				// A rejected organ returns the null value before the date builder runs, so fih is
				// not changed.
				if(!OrganAuthorize(organ,fih)){
					return ReportValue.nullValue();
				}

				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder) fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)4);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:ph 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				
				fih.changeNewReportDate(date);
				// The organ is switched after the date and restored after the date is restored, so
				// the lookup sees both changes.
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
		return "ph(formula,num,organ)";
	}
	@Override
	public String getName() {
		return "ph";
	}
	@Override
	public ReportValue execute(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()>=1&&list.size()<=3){
			// Sizes outside 1 to 3 never reach get, so a handler always exists for the key.
			return FORMULA_EXEC_MAP.get((byte)list.size()).compute(fih, list);
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list.size();i++){
			sb.append("第"+i+"参数:").append(list.get(i)).append("\r\n");
		}
		throw new EngineException("函数参数问题,当前参数个数"+list.size()+":"+getName()+"("+formula+")\r\r"+sb.toString());
	}
	/**
	 * Requires exactly two arguments and returns the text ph(a,b), built from their explained
	 * forms, as a type-0 value; any other count throws.
	 */
	@Override
	public ReportValue explain(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()!=2){
			throw new EngineException("函数参数问题:ph("+formula+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		return new ReportValue((byte)0,"ph("+v1+","+v2+")");
	}
	
}

/*
 * Implements the pm report function, which looks up a formula's value at the report date offset
 * with date unit 2. The ReportDateBuilder stored in fih under _ReportDateBuilder computes the new
 * date. execute chooses a handler from FORMULA_EXEC_MAP by argument count, 1 to 3. Each handler
 * gets formula text from the first argument via a FormulaNotExecHandler, an offset from the second
 * argument or the default 1, and an organ from the third argument or ORGAN_ID. The lookup runs
 * with fih temporarily moved to the new date, and to the organ when one is passed.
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

//返回报表日期按num偏移（日期单位2）后公式formula的值
//
//参数：formula,num,organ
public class FunPm extends BaseFunction {

	/**
	 * Handlers indexed by argument count, matching the byte cast in execute.
	 */
	private static final Map<Byte,FormulaCompute> FORMULA_EXEC_MAP = new HashMap<Byte,FormulaCompute>();
	static{
		// One argument: the offset defaults to a ReportValue built from 1, and the organ and base
		// date come from fih's ORGAN_ID and REPORTDATE.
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
				// The builder receives the base date, the integer offset and unit 2; the cast
				// above throws ClassCastException if the key holds another type.
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)2);
				// This check follows the date computation; the report id is the text before the
				// first dot, for example R01 from R01.A1.
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pm 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));
				
				// The new date is active on fih only for the lookup and is reverted at once.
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
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)2);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pm 参数1["+v1+"]不是公式.");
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
				
				// An unauthorized organ returns the null value before any date work, so fih keeps
				// its context.
				if(!OrganAuthorize(organ,fih)){
					return ReportValue.nullValue();
				}

				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder) fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(), (byte)2);
				if(formula.indexOf(".")==-1) throw new EngineException("函数参数问题:pm 参数1["+v1+"]不是公式.");
				String reportId = formula.substring(0, formula.indexOf("."));

				fih.changeNewReportDate(date);
				// The organ changes after the date and is restored after it, so both are undone
				// once the lookup returns.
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
		return "pm(formula,num,organ)";
	}
	@Override
	public String getName() {
		return "pm";
	}
	@Override
	public ReportValue execute(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()>=1&&list.size()<=3){
			// The range check means the byte key always matches one of the three handlers.
			return FORMULA_EXEC_MAP.get((byte)list.size()).compute(fih, list);
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list.size();i++){
			sb.append("第"+i+"参数:").append(list.get(i)).append("\r\n");
		}
		throw new EngineException("函数参数问题,当前参数个数"+list.size()+":"+getName()+"("+formula+")\r\r"+sb.toString());
	}
	/**
	 * Requires exactly two arguments and returns the text pm(a,b), built from their explained
	 * forms, as a type-0 value; any other count throws.
	 */
	@Override
	public ReportValue explain(String formula, FormulaItemHandler fih) {
		List<String> list = split(formula, ',');
		if(list.size()!=2){
			throw new EngineException("函数参数问题:pm("+formula+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		return new ReportValue((byte)0,"pm("+v1+","+v2+")");
	}
	
}

/*
 * Implements the py report function, with the same three call shapes as ps and pt: reference only,
 * reference plus offset, and reference plus offset plus organ. The only difference is the byte 5
 * passed to ReportDateBuilder.getDate. execute parses the arguments and hands them to the handler
 * for that count. The handler changes fih's report date, and organ if one was given, only for the
 * duration of the ReportContext lookup.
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

public class FunPy extends BaseFunction{
	/**
	 * Shared, static and read-only after class initialization. The Byte keys must match the byte
	 * cast of the argument count used in execute.
	 */
	private static final Map<Byte,FormulaCompute> FORMULA_EXEC_MAP = new HashMap<Byte,FormulaCompute>();
	static{
		FORMULA_EXEC_MAP.put((byte)1, new FormulaCompute(){			
			public ReportValue compute(FormulaItemHandler fih, List<String> list){
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				// The one-argument form behaves like the two-argument form with an offset of 1.
				ReportValue v2 = new ReportValue((byte)1,1d);//默认滞后一期
				String formula  = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				// The byte 5 here is what separates py from the otherwise identical ps and pt
				// handlers.
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)5);
				
				// The reference check runs after the date has been computed, so getDate is still
				// called for a reference that is then rejected.
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:py 参数1["+v1+"]不是公式.");
				}
				// For a reference such as "A04.1.1", "A04" becomes the report id and the full text
				// is passed as the formula.
				String reportId = formula.substring(0,formula.indexOf("."));
				// Restoring the date after lookup is required, because fih is shared with the rest
				// of the formula being computed.
				fih.changeNewReportDate(date);				
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);				
				fih.originalReportDate();
				return rv;
			}			
		});
		FORMULA_EXEC_MAP.put((byte)2, new FormulaCompute(){			
			public ReportValue compute(FormulaItemHandler fih, List<String> list){
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				ReportValue v2 = ComputeEngine.calc(list.get(1), fih);
				String formula  = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)5);
				
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:py 参数1["+v1+"]不是公式.");
				}
				String reportId = formula.substring(0,formula.indexOf("."));
				fih.changeNewReportDate(date);				
				ReportValue rv = fih.getReportContext().lookup(reportId, organ, date, formula);				
				fih.originalReportDate();
				return rv;
			}			
		});
		FORMULA_EXEC_MAP.put((byte)3, new FormulaCompute(){
			
			public ReportValue compute(FormulaItemHandler fih, List<String> list){
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				ReportValue v2 = ComputeEngine.calc(list.get(1), fih);
				
				String formula  = v1.toString();
				// The third argument gives the organ as a string. OrganAuthorize decides whether
				// the lookup may proceed at all.
				String organ = ComputeEngine.calc(list.get(2), fih).toString();
				if (!OrganAuthorize(organ,fih))
					return ReportValue.nullValue();
				
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)5);				
				
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:py 参数1["+v1+"]不是公式.");
				}
				String reportId = formula.substring(0,formula.indexOf("."));
				fih.changeNewReportDate(date);
				// The organ is switched only in this three-argument form and is put back by
				// originalOrgan.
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
		return "py(formula,num,organ)";
	}

	@Override
	public String getName() {
		return "py";
	}

	public ReportValue execute(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		int size = list.size();
		if(size>=1 && size<=3){
			return FORMULA_EXEC_MAP.get((byte)size).compute(fih, list);
		}else{
			StringBuffer sb= new StringBuffer();
			for(int i=0;i<list.size();i++){
				sb.append("第").append(i).append("参数:").append(list.get(i))
				.append("\r\n");
			}			 
			// The message reports the argument count, the call text and each argument with a
			// zero-based index.
			throw new EngineException("函数参数问题,当前参数个数"+list.size()+":"
					+getName()+"("+s+")\r\r"+sb.toString());
		}
	}

	@Override
	public ReportValue explain(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		int size = list.size();
		// explain requires exactly two arguments and returns a text value of the form py(x,y).
		if(size!=2){
			 throw new EngineException("函数参数问题:py("+s+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		
		return new ReportValue((byte)0,
				"py("+v1+","+v2+")");
	}
}

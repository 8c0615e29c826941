/*
 * Implements the ps report function, which reads the value of another report's item at a shifted
 * report date. execute splits the argument text and picks one of three handlers from the static
 * map by argument count. Each handler works the same way. It evaluates the first argument through
 * a FormulaNotExecHandler wrapper and uses its string form as the item reference. It derives a
 * date from REPORTDATE with the context's ReportDateBuilder. It then temporarily switches the
 * handler's report date, and in the three-argument form its organ, around the ReportContext
 * lookup. explain only rebuilds the call as text.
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

public class FunPs extends BaseFunction{
	/**
	 * Keyed by argument count 1 to 3. execute checks that range first, so the get call there never
	 * returns null.
	 */
	private static final Map<Byte,FormulaCompute> FORMULA_EXEC_MAP = new HashMap<Byte,FormulaCompute>();
	static{
		// One-argument form: the organ comes from ORGAN_ID and the offset is fixed, as the inline
		// comment notes.
		FORMULA_EXEC_MAP.put((byte)1, new FormulaCompute(){			
			public ReportValue compute(FormulaItemHandler fih, List<String> list){
				FormulaItemHandler notExecFih = new FormulaNotExecHandler(fih);
				ReportValue v1 = ComputeEngine.calc(list.get(0), notExecFih);
				ReportValue v2 = new ReportValue((byte)1,1d);//默认滞后一期
				String formula  = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				// The trailing byte passed to getDate is the only difference between the ps, pt
				// and py handlers, which pass 3, 1 and 5.
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)3);
				
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:ps 参数1["+v1+"]不是公式.");
				}
				// The report id is the text before the first dot, so "A04.1.1" gives "A04". A
				// reference without a dot is rejected just above.
				String reportId = formula.substring(0,formula.indexOf("."));
				// The date is switched only for the lookup and restored right after it, so the
				// rest of the enclosing formula still sees the original report date.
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
				// Unlike the reference, the offset argument is evaluated with the real handler and
				// then read as an integer.
				ReportValue v2 = ComputeEngine.calc(list.get(1), fih);
				String formula  = v1.toString();
				String organ = fih.get("ORGAN_ID").toString();
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)3);
				
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:ps 参数1["+v1+"]不是公式.");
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
				// Three-argument form: the organ is whatever the third argument evaluates to. If
				// OrganAuthorize refuses it, a null value is returned before anything on fih has
				// been switched, so nothing needs restoring.
				String organ = ComputeEngine.calc(list.get(2), fih).toString();
				if (!OrganAuthorize(organ,fih))
					return ReportValue.nullValue();
				
				String reportdate = fih.get("REPORTDATE").toString();
				ReportDateBuilder rdb = (ReportDateBuilder)fih.get("_ReportDateBuilder");
				String date = rdb.getDate(reportdate, v2.getIntegerValue(),(byte)3);				
				
				if(formula.indexOf(".") == -1){
					throw new EngineException("函数参数问题:ps 参数1["+v1+"]不是公式.");
				}
				String reportId = formula.substring(0,formula.indexOf("."));
				fih.changeNewReportDate(date);
				// The organ is switched together with the date and restored after the lookup, in
				// the same way as the date.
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
		return "ps(formula,num,organ)";
	}

	@Override
	public String getName() {
		return "ps";
	}

	public ReportValue execute(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		int size = list.size();
		// Counts outside 1..3 fall to the error branch. Its message lists each argument with a
		// zero-based index.
		if(size>=1 && size<=3){
			return FORMULA_EXEC_MAP.get((byte)size).compute(fih, list);
		}else{
			StringBuffer sb= new StringBuffer();
			for(int i=0;i<list.size();i++){
				sb.append("第").append(i).append("参数:").append(list.get(i))
				.append("\r\n");
			}			 
			throw new EngineException("函数参数问题,当前参数个数"+list.size()+":"
					+getName()+"("+s+")\r\r"+sb.toString());
		}
	}

	@Override
	public ReportValue explain(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		int size = list.size();
		// explain accepts only the two-argument form, although execute also takes one or three
		// arguments.
		if(size!=2){
			 throw new EngineException("函数参数问题:ps("+s+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		
		return new ReportValue((byte)0,
				"ps("+v1+","+v2+")");
	}
}

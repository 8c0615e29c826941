/*
 * Implements sp, an inline lookup table. The first argument is evaluated to a key and the second
 * to a default. The remaining arguments form key/value pairs, and the result is the value whose
 * key text matches, or the default if none does. The built table is kept as a FunSpHook in the
 * report's ReportProcessCache under the call text, so a repeated call can reuse it.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineException;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportProcessCache;
import com.ec.report.core.engine.ReportValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunSp extends BaseFunction{
	
	/**
	 * Holds one evaluated key, the default, and a map from each pair's explained key text to its
	 * explained value.
	 */
	class FunSpHook implements Hook<ReportValue,Object>{
		String key;
		ReportValue dfvalue;
		
		Map<String,ReportValue> map = new HashMap<String,ReportValue>(); 
		
		public FunSpHook(List<String> list,FormulaItemHandler fih){
			key =ComputeEngine.calc(list.get(0), fih).toString();
			dfvalue = ComputeEngine.calc(list.get(1), fih);
			//组装key
			for(int i=2;i<list.size();i+=2){
				ReportValue v1 = ComputeEngine.explain(list.get(i), fih);
				ReportValue v2 = ComputeEngine.explain(list.get(i+1), fih);
				map.put(v1.toString(), v2);
			}
		}

		@Override
		public ReportValue process(Object s) {
			// The key is calc's string form, while map keys come from explain, so a match needs
			// both renderings to be identical text. The argument to process is ignored.
			return map.containsKey(key)?map.get(key):dfvalue;
		}		
	}
	
	@Override
	public String getDescription() {
		return "sp(A04.1.1,defalut,10000,1,20000,2)";
	}

	@Override
	public String getName() {
		return "sp";
	}

	public ReportValue execute(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		// At least four arguments are required, and the count must be even so that arguments after
		// the first two form complete pairs.
		if(list.size()<4 || list.size()%2!=0){
			StringBuffer sb= new StringBuffer();
			for(int i=0;i<list.size();i++){
				sb.append("第").append(i).append("参数:").append(list.get(i))
				.append("\r\n");
			}			 
			throw new EngineException("函数参数问题期望最少4个参数,当前参数个数"+list.size()+":sp("
					+s+")\r\r"+sb.toString());			
		}
		ReportProcessCache rpc = (ReportProcessCache)fih.get("_Report_ProcessCache");
		String name = "sp("+s+")";
		// A cached hook is reused only when the call text contains a parenthesis and is already
		// cached. Otherwise a new hook is built and overwrites any cache entry under this name.
		if (s.indexOf("(")==-1 ||!rpc.containsKey(name)){					
			FunSpHook hook = new FunSpHook(list,fih);
			rpc.putProcess(name, hook);
			return hook.process(0);
		}
		else
			return (ReportValue)rpc.getProcess(name).process(0);
	}

	@Override
	public ReportValue explain(String s, FormulaItemHandler fih) {
		List<String> list = split(s,',');
		//至少需要有四个参数,并且参数个数为双数
		if(list.size()<4 || list.size()%2!=0){
			 throw new EngineException("函数参数问题:sp("+s+")");
		}
		ReportValue v1 = ComputeEngine.explain(list.get(0), fih);
		ReportValue v2 = ComputeEngine.explain(list.get(1), fih);
		ReportValue v3 = ComputeEngine.explain(list.get(2), fih);
		StringBuffer sb = new StringBuffer("sp("+v1+","+v2+","+v3);
		// Arguments from index 3 onward are appended one by one, so the output keeps every
		// argument in its original order.
		for(int i=3;i<list.size();i++){
			sb.append(",").append(ComputeEngine.explain(list.get(i), fih));
		}
		return new ReportValue((byte)0,
				sb.append(")").toString());
	}
}

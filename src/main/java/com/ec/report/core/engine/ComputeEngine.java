/*
 * Evaluates a formula by recursive descent over its text: expression handles + and -, term handles
 * * and /, and factor reads unary minus, parentheses, quoted text, numbers, function calls and
 * cell names. The only mutable state is pos, the next unread index, which peek also moves past
 * whitespace, and calc makes a new engine for each formula. Function calls get the raw text inside
 * their parentheses, and explain walks the text without evaluating it.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.fun.BaseFunction;
import com.ec.report.core.engine.fun.FunPc;
import com.ec.report.core.engine.fun.FunPd;
import com.ec.report.core.engine.fun.FunPh;
import com.ec.report.core.engine.fun.FunPm;
import com.ec.report.core.engine.fun.FunPs;
import com.ec.report.core.engine.fun.FunPt;
import com.ec.report.core.engine.fun.FunPy;
import com.ec.report.core.engine.fun.FunSp;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式计算：数值、单引号文本、单元格（如A04.1.1）、+ - * /、括号、负号和函数调用。
 */
public class ComputeEngine {

	/**
	 * Built once in the static block and keyed by getName(), so a later function with the same
	 * name would replace an earlier one.
	 */
	private static final Map<String,BaseFunction> FUNCTION_MAP = new HashMap<String,BaseFunction>();
	static{
		BaseFunction[] functions = {new FunPc(),new FunPd(),new FunPt(),new FunPm(),new FunPs(),new FunPh(),new FunPy(),new FunSp()};
		for(BaseFunction f : functions){
			FUNCTION_MAP.put(f.getName(), f);
		}
	}

	private final String formula;
	private final FormulaItemHandler fih;
	private int pos;

	private ComputeEngine(String formula, FormulaItemHandler fih) {
		this.formula = formula;
		this.fih = fih;
	}

	/**
	 * 计算公式；通过FormulaNotExecHandler计算时不执行，返回公式本身的文本。
	 */
	public static ReportValue calc(String formula, FormulaItemHandler fih) {
		if(fih instanceof FormulaNotExecHandler){
			return new ReportValue((byte)0,formula);
		}
		ComputeEngine engine = new ComputeEngine(formula, fih);
		ReportValue rv = engine.expression();
		// Any non-blank text left after a full expression is an error; for example "1 2" stops
		// after 1 and then sees '2'.
		if(engine.peek()!=0){
			throw engine.error();
		}
		return rv;
	}

	/**
	 * 公式的文本，其中每个函数调用换成该函数的explain，其余照写。
	 */
	public static ReportValue explain(String formula, FormulaItemHandler fih) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<formula.length();){
			// At least one character is taken per step, so an operator or space is copied alone
			// while a name or number run is copied whole.
			int end = Math.max(nameEnd(formula, i), i+1);
			if(formula.charAt(i)=='\''){
				// An unclosed quote copies the rest of the formula, because indexOf gives -1,
				// which makes end 0 and then length.
				end = formula.indexOf('\'', i+1)+1;
				end = end==0?formula.length():end;
			}else if(end<formula.length() && formula.charAt(end)=='(' && Character.isLetter(formula.charAt(i))){
				int close = indexOf(formula, end+1, ')');
				sb.append(function(formula.substring(i, end)).explain(formula.substring(end+1, close), fih));
				i = close+1;
				continue;
			}
			sb.append(formula, i, end);
			i = end;
		}
		return new ReportValue((byte)0,sb.toString());
	}

	/**
	 * s中from起第一个在括号和引号之外的c，没有时为s.length()。
	 */
	public static int indexOf(String s, int from, char c) {
		int depth = 0;
		boolean quoted = false;
		for(int i=from;i<s.length();i++){
			char ch = s.charAt(i);
			if(ch=='\''){
				quoted = !quoted;
			}else if(quoted){
				continue;
			}else if(ch==c && depth==0){
				return i;
			}else if(ch=='('){
				depth++;
			}else if(ch==')'){
				depth--;
			}
		}
		return s.length();
	}

	private static int nameEnd(String s, int i) {
		while(i<s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i)=='.' || s.charAt(i)=='_')){
			i++;
		}
		return i;
	}

	private static BaseFunction function(String name) {
		BaseFunction f = FUNCTION_MAP.get(name);
		if(f==null){
			throw new EngineException("未知函数:"+name);
		}
		return f;
	}

	private ReportValue expression() {
		ReportValue rv = term();
		// Left-associative, so 8-3-2 gives 3; every result here is numeric, with text parsed and
		// nullValue counting as 0.
		for(char c=peek();c=='+'||c=='-';c=peek()){
			pos++;
			double d = term().getDoubleValue();
			rv = new ReportValue((byte)1,c=='+'?rv.getDoubleValue()+d:rv.getDoubleValue()-d);
		}
		return rv;
	}

	private ReportValue term() {
		ReportValue rv = factor();
		for(char c=peek();c=='*'||c=='/';c=peek()){
			pos++;
			double d = factor().getDoubleValue();
			// Division follows double rules, so x/0 yields Infinity or NaN instead of an
			// exception.
			rv = new ReportValue((byte)1,c=='*'?rv.getDoubleValue()*d:rv.getDoubleValue()/d);
		}
		return rv;
	}

	private ReportValue factor() {
		char c = peek();
		if(c=='-'){
			pos++;
			// Minus binds to one factor, so -2*3 is (-2)*3 and --1 is 1.
			return new ReportValue((byte)1,-factor().getDoubleValue());
		}
		if(c=='('){
			pos++;
			ReportValue rv = expression();
			if(peek()!=')'){
				throw error();
			}
			pos++;
			return rv;
		}
		if(c=='\''){
			int end = formula.indexOf('\'', pos+1);
			if(end==-1){
				throw error();
			}
			String text = formula.substring(pos+1, end);
			pos = end+1;
			return new ReportValue((byte)0,text);
		}
		int end = nameEnd(formula, pos);
		if(end==pos){
			throw error();
		}
		String name = formula.substring(pos, end);
		pos = end;
		if(Character.isDigit(c)){
			return new ReportValue((byte)1,Double.valueOf(name));
		}
		// '(' must follow the name directly; "pm (x)" reads pm as a cell and then fails at the
		// '('.
		if(pos<formula.length() && formula.charAt(pos)=='('){
			int close = indexOf(formula, pos+1, ')');
			if(close==formula.length()){
				throw error();
			}
			pos = close+1;
			return function(name).execute(formula.substring(end+1, close), fih);
		}
		// ORGAN_ID and REPORTDATE are read for every cell, so values swapped by changeNewOrgan or
		// changeNewReportDate apply here.
		return fih.getReportContext().get(fih.get("ORGAN_ID").toString(), fih.get("REPORTDATE").toString(), name);
	}

	private char peek() {
		while(pos<formula.length() && Character.isWhitespace(formula.charAt(pos))){
			pos++;
		}
		return pos<formula.length()?formula.charAt(pos):0;
	}

	private EngineException error() {
		return new EngineException("公式错误:"+formula+" 位置"+pos);
	}
}

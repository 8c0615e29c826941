/*
 * Fills a ReportContext with A04 cells for organ 0101 on several dates and one 0102 row, builds a
 * handler for 0101 on 20190331 that may also read 0102, then prints each formula's calc result and
 * one explain result.
 */
import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportContext;

/**
 * 调用方的用法：填入报表数据，为一个机构和报表日期建FormulaItemHandler，再计算公式。
 */
public class Example {

	public static void main(String[] args) {
		ReportContext rc = new ReportContext();
		rc.put("0101", "20190331", "A04.1.1", 120);
		rc.put("0101", "20190331", "A04.2.1", 30);
		rc.put("0101", "20190228", "A04.1.1", 100);
		rc.put("0101", "20181231", "A04.1.1", 90);
		rc.put("0101", "20181231", "A04.2.1", 10);
		rc.put("0102", "20180331", "A04.1.1", 75);

		// 机构0101在2019年3月31日的报表，另外可以读取机构0102
		FormulaItemHandler fih = new FormulaItemHandler(rc, "0101", "20190331", "0102");
		String[] formulas = {"py(A04.1.1+A04.2.1)", "A04.1.1-pm(A04.1.1)", "pc(A04.1.1,20190331,'0102')", "sp(A04.2.1,0,30,1,40,2)"};
		for(String formula : formulas){
			System.out.println(formula+" = "+ComputeEngine.calc(formula, fih));
		}
		// explain replaces only the pm call with that function's explain text and copies the
		// trailing *2 as written.
		System.out.println("explain pm(A04.1.1,2)*2 = "+ComputeEngine.explain("pm(A04.1.1,2)*2", fih));
	}
}

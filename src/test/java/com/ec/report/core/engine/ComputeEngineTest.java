/*
 * Builds an in-memory report for organs 0101, 0102 and 0103 over twelve dates. It then checks
 * evaluated results, explain text, organ access and error cases against a handler for 0101 on
 * 20190331 that may also read 0102.
 */
package com.ec.report.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class ComputeEngineTest {

	private FormulaItemHandler fih;

	@Before
	public void setUp() {
		ReportContext rc = new ReportContext();
		String[] dates = {"20190331","20190330","20190329","20190320","20190310","20190228","20190131",
				"20181231","20180930","20180630","20180331","20171231"};
		for(int i=0;i<dates.length;i++){
			// A04.1.1 of 0101 is the date's position plus one, so a result names the date read: 6
			// is 20190228. 0102 uses 1000 plus the index, so 1010 is 20180331.
			rc.put("0101", dates[i], "A04.1.1", i+1);
			rc.put("0101", dates[i], "A04.2.1", 100);
			rc.put("0102", dates[i], "A04.1.1", 1000+i);
			rc.put("0103", dates[i], "A04.1.1", 5);
		}
		fih = new FormulaItemHandler(rc, "0101", "20190331", "0102");
	}

	private String calc(String formula) {
		return ComputeEngine.calc(formula, fih).toString();
	}

	@Test
	public void arithmeticCellsAndText() {
		// At 20190331 the two cells are 1 and 100, so -(101)*2/2 = -101.
		assertEquals("-101", calc("-(A04.1.1+A04.2.1) * 2/2"));
		assertEquals("0101", calc("'0101'"));
		// A missing cell returns the shared nullValue instance itself.
		assertSame(ReportValue.nullValue(), ComputeEngine.calc("A04.9.9", fih));
	}

	@Test
	public void pc() {
		assertEquals("11", calc("pc(A04.1.1)"));
		assertEquals("12", calc("pc(A04.1.1,20181231)"));
		assertEquals("1010", calc("pc(A04.1.1,20190331,'0102')"));
		// The organ must be the handler's own again after the call reads 0102.
		assertEquals("0101", fih.get("ORGAN_ID"));
	}

	@Test
	public void pd() {
		assertEquals("2", calc("pd(A04.1.1)"));
		assertEquals("3", calc("pd(A04.1.1,2)"));
	}

	@Test
	public void pt() {
		assertEquals("4", calc("pt(A04.1.1)"));
		assertEquals("5", calc("pt(A04.1.1,2)"));
	}

	@Test
	public void pm() {
		assertEquals("6", calc("pm(A04.1.1)"));
		assertEquals("7", calc("pm(A04.1.1,2)"));
		assertEquals("1005", calc("pm(A04.1.1,1,'0102')"));
		assertEquals("0101", fih.get("ORGAN_ID"));
		assertEquals("20190331", fih.get("REPORTDATE"));
	}

	@Test
	public void ps() {
		assertEquals("8", calc("ps(A04.1.1)"));
		assertEquals("9", calc("ps(A04.1.1,2)"));
	}

	@Test
	public void ph() {
		assertEquals("8", calc("ph(A04.1.1)"));
		assertEquals("10", calc("ph(A04.1.1,2)"));
	}

	@Test
	public void py() {
		assertEquals("108", calc("py(A04.1.1+A04.2.1)"));
		assertEquals("12", calc("py(A04.1.1,2)"));
	}

	@Test
	public void sp() {
		assertEquals("2", calc("sp(A04.2.1,0,1,1,100,2)"));
		assertEquals("0", calc("sp(A04.1.1,0,1000,1)"));
	}

	@Test
	public void explainReplacesFunctionCalls() {
		// Text outside the call, spaces included, is copied as written; only the call itself is
		// replaced.
		assertEquals("pm(A04.1.1,2) + A04.2.1", ComputeEngine.explain("pm( A04.1.1 , 2 ) + A04.2.1", fih).toString());
		assertEquals("sp(A04.2.1,0,1,1)", ComputeEngine.explain("sp(A04.2.1,0,1,1)", fih).toString());
	}

	@Test
	public void organTheHandlerMayNotReadGivesNull() {
		// 0103 is not in the readable set, which holds only 0101 and 0102.
		assertSame(ReportValue.nullValue(), ComputeEngine.calc("pc(A04.1.1,20190331,'0103')", fih));
		assertSame(ReportValue.nullValue(), ComputeEngine.calc("pd(A04.1.1,1,'0103')", fih));
		assertEquals("0101", fih.get("ORGAN_ID"));
		assertEquals("20190331", fih.get("REPORTDATE"));
	}

	@Test
	public void errorsThrowEngineException() {
		// The last four fail in the parser itself: an unknown name, nothing after '+', no ')' for
		// '(', and an unclosed call.
		String[] formulas = {"pd(A04.1.1,1,'0101',4)", "sp(A04.1.1,0,1)", "sp(A04.1.1,0,1,1,2)", "pm(5)",
				"foo(1)", "1+", "(1", "pm(A04.1.1"};
		for(String formula : formulas){
			try{
				ComputeEngine.calc(formula, fih);
				fail(formula);
			}catch(EngineException e){
				// expected
			}
		}
	}
}

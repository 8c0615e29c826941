/*
 * Checks ReportDateBuilder shifts across month, quarter, half-year and year ends in both
 * directions, including a leap day. It also checks that split cuts only at top-level commas.
 */
package com.ec.report.core.engine.fun;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FunctionRulesTest {

	@Test
	public void dateUnitsAcrossMonthQuarterAndYearEnds() {
		ReportDateBuilder rdb = new ReportDateBuilder();
		// Each row is the start date, num, unit and expected result; for example, 20200229 with
		// num -1 in years gives 20211231.
		String[][] cases = {
				{"20190301","1","0","20190228"}, {"20190310","1","1","20190228"}, {"20190331","1","1","20190320"},
				{"20190320","-1","1","20190331"}, {"20190331","1","2","20190228"}, {"20190331","-1","2","20190430"},
				{"20190131","1","2","20181231"}, {"20190331","1","3","20181231"}, {"20190515","1","3","20190331"},
				{"20190630","1","4","20181231"}, {"20191231","1","4","20190630"}, {"20191231","1","5","20181231"},
				{"20200229","-1","5","20211231"}};
		for(String[] c : cases){
			assertEquals(Arrays.toString(c), c[3], rdb.getDate(c[0], Integer.parseInt(c[1]), Byte.parseByte(c[2])));
		}
	}

	@Test
	public void splitOnlyAtTopLevel() {
		// Commas inside quotes or parentheses stay in their pieces, and the trailing comma adds an
		// empty last piece.
		assertEquals(Arrays.asList("pm(A04.1.1,2)", "'a,(b'", "sp(1,2,3,4)", ""),
				new FunSp().split(" pm(A04.1.1,2) ,'a,(b', sp(1,2,3,4),", ','));
	}
}

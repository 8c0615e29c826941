/*
 * Converts the date to a period index counted from year 0, subtracts num, and converts the index
 * back to a date.
 */
package com.ec.report.core.engine.fun;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 按日期单位把yyyyMMdd的报表日期向前移num期（num为负时向后）。
 * 单位：0日，1旬（10日、20日、月末），2月，3季，4半年，5年；除日外都返回所在期的最后一天。
 */
public class ReportDateBuilder {

	private static final int[] MONTHS = {0,0,1,3,6,12};

	public String getDate(String reportdate, int num, byte unit) {
		LocalDate d = LocalDate.parse(reportdate, DateTimeFormatter.BASIC_ISO_DATE);
		if(unit==0){
			d = d.minusDays(num);
		}else if(unit==1){
			// 旬从公元0年1月上旬起编号，每月三旬
			int period = (d.getYear()*12+d.getMonthValue()-1)*3+Math.min((d.getDayOfMonth()-1)/10, 2)-num;
			d = LocalDate.of(period/36, period/3%12+1, 1);
			d = d.withDayOfMonth(period%3==2?d.lengthOfMonth():period%3*10+10);
		}else{
			// MONTHS entries 0 and 1 are never read here. For a quarter on 20190515: 24232/3-1 =
			// 8076, the month index is 8077*3-1 = 24230, giving 20190331.
			int period = (d.getYear()*12+d.getMonthValue()-1)/MONTHS[unit]-num;
			int month = (period+1)*MONTHS[unit]-1;
			d = LocalDate.of(month/12, month%12+1, 1);
			d = d.withDayOfMonth(d.lengthOfMonth());
		}
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}

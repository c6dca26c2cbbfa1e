package hk.com.dalsavel.widget.utils;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Chinese lunar dates and their names, in traditional characters. The conversion is the host's
 * ChineseCalendar.
 */
public class LunarCalendar {

	private static final String[] sStems = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
	private static final String[] sBranches = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	private static final String[] sAnimals = { "鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬" };
	private static final String[] sNumbers = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	/** ChineseCalendar's extended year of a lunar year that starts in Gregorian year Y is Y + 2637. */
	private static final int EXTENDED_YEAR_OFFSET = 2637;

	/**
	 * Returns {lunar year, lunar month 1-12, lunar day 1-30} for a Gregorian date with month 1-12.
	 * The lunar year is the Gregorian year in which it begins; a leap month has the number of the
	 * month it follows.
	 */
	public static long[] calElement(int year, int month, int day) {
		ChineseCalendar cal = new ChineseCalendar();
		cal.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
		return new long[] {
			cal.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET,
			cal.get(ChineseCalendar.MONTH) + 1,
			cal.get(ChineseCalendar.DAY_OF_MONTH)
		};
	}

	/** 1 gives 正月, 2 gives 二月, 12 gives 十二月. */
	public static String getChinaMonth(int month) {
		return (month == 1 ? "正" : number(month)) + "月";
	}

	/** 1 gives 初一, 10 gives 初十, 11 gives 十一, 20 gives 二十, 21 gives 廿一, 30 gives 三十. */
	public static String getChinaDay(int day) {
		if (day <= 10) {
			return "初" + sNumbers[day - 1];
		}
		if (day == 20 || day == 30) {
			return number(day);
		}
		return (day < 20 ? "十" : "廿") + sNumbers[day % 10 - 1];
	}

	/** The stem-branch name of the lunar year, e.g. 2026 gives 丙午. */
	public static String cyclical(int year) {
		int n = Math.floorMod(year - 4, 60);
		return sStems[n % 10] + sBranches[n % 12];
	}

	/** The animal of the lunar year, e.g. 2026 gives 馬. */
	public static String AnimalsYear(int year) {
		return sAnimals[Math.floorMod(year - 4, 12)];
	}

	/** 1 to 39 in words: 二, 十, 十二, 二十, 三十. */
	private static String number(int n) {
		String tens = n < 10 ? "" : (n < 20 ? "" : sNumbers[n / 10 - 1]) + "十";
		return tens + (n % 10 == 0 ? "" : sNumbers[n % 10 - 1]);
	}
}

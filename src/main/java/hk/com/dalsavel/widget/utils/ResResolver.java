/*
 * Maps small integer codes to drawable resource ids through three switch tables: calendar digits
 * 0–9, warning indices 1–21, and condition codes in the blocks 50–54, 60–65, 70–77, 80–85 and
 * 90–93. The methods keep no state. A code with no case does not throw; it returns a sentinel id,
 * so callers must check the result before using it as a resource.
 */
package hk.com.dalsavel.widget.utils;

import hk.com.dalsavel.widget.R;

public class ResResolver {

	/**
	 * Maps one decimal digit to its image, so a caller shows a multi-digit number one digit at a
	 * time (27 needs calls with 2 and then 7). Anything outside 0–9, including negatives, returns
	 * -1.
	 */
	public static int getCalendarDigitRes(int digit) {
		int resid=-1;
		switch(digit){
		case 0:
			resid=R.drawable.cal0;
			break;
		case 1:
			resid=R.drawable.cal1;
			break;
		case 2:
			resid=R.drawable.cal2;
			break;
		case 3:
			resid=R.drawable.cal3;
			break;
		case 4:
			resid=R.drawable.cal4;
			break;
		case 5:
			resid=R.drawable.cal5;
			break;
		case 6:
			resid=R.drawable.cal6;
			break;
		case 7:
			resid=R.drawable.cal7;
			break;
		case 8:
			resid=R.drawable.cal8;
			break;
		case 9:
			resid=R.drawable.cal9;
			break;
		}
		return resid;
	}

	/**
	 * There is no case 0, so an index of 0 or of 22 and above returns -1.
	 */
	public static int getWeatherWarningRes(int index) {
		int resid = -1;
		switch(index){
		case 1:
			resid=R.drawable.w1;
			break;
		case 2:
			resid=R.drawable.w2;
			break;
		case 3:
			resid=R.drawable.w3;
			break;
		case 4:
			resid=R.drawable.w4;
			break;
		case 5:
			resid=R.drawable.w5;
			break;
		case 6:
			resid=R.drawable.w6;
			break;
		case 7:
			resid=R.drawable.w7;
			break;
		case 8:
			resid=R.drawable.w8;
			break;
		case 9:
			resid=R.drawable.w9;
			break;
		case 10:
			resid=R.drawable.w10;
			break;
		case 11:
			resid=R.drawable.w11;
			break;
		case 12:
			resid=R.drawable.w12;
			break;
		case 13:
			resid=R.drawable.w13;
			break;
		case 14:
			resid=R.drawable.w14;
			break;
		case 15:
			resid=R.drawable.w15;
			break;
		case 16:
			resid=R.drawable.w16;
			break;
		case 17:
			resid=R.drawable.w17;
			break;
		case 18:
			resid=R.drawable.w18;
			break;
		case 19:
			resid=R.drawable.w19;
			break;
		case 20:
			resid=R.drawable.w20;
			break;
		case 21:
			resid=R.drawable.w21;
			break;
			
		}
		return resid;
	}

	/**
	 * Codes come in blocks of tens with gaps between them. A code in a gap, such as 55–59 or
	 * 66–69, matches no case.
	 */
	public static int getWeatherConditionsRes(int index) {
		// An unmatched code returns 0 here, not the -1 that the two methods above return.
		int resid = 0;
		switch(index){
		case 50:
			resid=R.drawable.c50;
			break;
		case 51:
			resid=R.drawable.c51;
			break;
		case 52:
			resid=R.drawable.c52;
			break;
		case 53:
			resid=R.drawable.c53;
			break;
		case 54:
			resid=R.drawable.c54;
			break;
		case 60:
			resid=R.drawable.c60;
			break;
		case 61:
			resid=R.drawable.c61;
			break;
		case 62:
			resid=R.drawable.c62;
			break;
		case 63:
			resid=R.drawable.c63;
			break;
		case 64:
			resid=R.drawable.c64;
			break;
		case 65:
			resid=R.drawable.c65;
			break;
		case 70:
			resid=R.drawable.c70;
			break;
		case 71:
			resid=R.drawable.c71;
			break;
		case 72:
			resid=R.drawable.c72;
			break;
		case 73:
			resid=R.drawable.c73;
			break;
		case 74:
			resid=R.drawable.c74;
			break;
		case 75:
			resid=R.drawable.c75;
			break;
		case 76:
			resid=R.drawable.c76;
			break;
		case 77:
			resid=R.drawable.c77;
			break;
		case 80:
			resid=R.drawable.c80;
			break;
		case 81:
			resid=R.drawable.c81;
			break;
		case 82:
			resid=R.drawable.c82;
			break;
		case 83:
			resid=R.drawable.c83;
			break;
		case 84:
			resid=R.drawable.c84;
			break;
		case 85:
			resid=R.drawable.c85;
			break;
		case 90:
			resid=R.drawable.c90;
			break;
		case 91:
			resid=R.drawable.c91;
			break;
		case 92:
			resid=R.drawable.c92;
			break;
		case 93:
			resid=R.drawable.c93;
			break;
		}
		return resid;
	}

}

/*
 * Static membership tests that sort command numbers into fixed sets, and one number can fall in
 * several: 3 is a service, regular and call command, while 13 is a call command but neither a
 * service nor a regular one.
 */
package jp.co.welrirel.android.passnow;

public class CommandFilter {

	public static boolean isServiceCommand(int command) {
		boolean flg = false;
		switch (command) {
		case 1000:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 12:
		case 15:
		case 19:
		case 20:
		case 21:
			flg = true;
			break;

		default:
			break;
		}
		return flg;
	}

	public static boolean isRegularCommand(int command) {
		// Starts true, so every number is regular except 2 and 13, including numbers that are in
		// no other set.
		boolean flg = true;
		switch (command) {
		case 2:
		case 13:
			flg = false;
			break;

		default:
			break;
		}
		return flg;
	}

	/**
	 * 通話や呼び出しが絡むコマンド。
	 */
	public static boolean isCallCommand(int command) {
		boolean flg = false;
		switch (command) {
		case 3:
		case 4:
		case 12:
		case 13:
		case 15:
		case 20:
		case 21:
			flg = true;
			break;

		default:
			break;
		}
		return flg;
	}

}

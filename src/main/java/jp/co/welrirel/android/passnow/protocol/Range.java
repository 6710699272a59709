package jp.co.welrirel.android.passnow.protocol;

class Range {

	/** 開始位置. */
	long start;
	
	/** 終了位置. */
	long end;
	
}

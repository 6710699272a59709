/*
 * Holds a file's total size and the bytes already transferred, with no logic.
 */
package jp.co.welrirel.android.passnow.protocol;

class Range {

	/** ファイルサイズ. */
	long fileSize;
	
	/** 転送済みサイズ. */
	long transferredSize;
	
}

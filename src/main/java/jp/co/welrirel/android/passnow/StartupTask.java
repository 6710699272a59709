/*
 * Background task that deletes the hidden .temp folders under Pictures/passnow and under passnow
 * on external storage; it takes no input and returns null.
 */
package jp.co.welrirel.android.passnow;

import android.os.AsyncTask;
import android.os.Environment;

import jp.co.welrirel.android.passnow.util.FileUtils;

class StartupTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		String imagePath = Environment.getExternalStorageDirectory()
				+ "/Pictures/passnow";
		String imageTempPath = imagePath + "/.temp";
		FileUtils.deleteDirectory(imageTempPath);

		String videoPath = Environment.getExternalStorageDirectory()
				+ "/passnow";
		String videoTempPath = videoPath + "/.temp";
		FileUtils.deleteDirectory(videoTempPath);
		return null;
	}
}

/*
 * Copies files through NIO channels, and writes a copy of the app database to a fixed path on
 * external storage.
 */
package com.garvovel.crowdcall.app.util;

import android.os.Environment;
import android.util.Log;

import com.garvovel.crowdcall.app.db.DBAdapterHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {

	/**
	 * Copies one file into another and closes both.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
		FileChannel fromChannel = fromFile.getChannel();
		FileChannel toChannel = toFile.getChannel();
		try {
			// transferTo starts at position 0 of the source, whatever the stream had already read.
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
			// Closing each channel also closes the stream it came from.
			fromChannel.close();
			toChannel.close();
		}
	}

	/**
	 * Copies the database file to GarvoVel/crowdcall.db on external storage.
	 */
	public static void copyDatabaseToSDcard() {
		File copy = new File(Environment.getExternalStorageDirectory(), "GarvoVel/crowdcall.db");
		// The folder is made first because FileOutputStream cannot create missing directories; an
		// existing copy is overwritten.
		copy.getParentFile().mkdirs();
		try {
			copyFile(new FileInputStream(DBAdapterHelper.DB_FILEPATH), new FileOutputStream(copy));
		} catch (IOException e) {
			// Failure is only logged; the caller is not told.
			Log.e("CrowdCall", "Copy database to " + copy + " failed: " + e);
		}
	}
}

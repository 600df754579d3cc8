/*
 * Creates and fills files under the external storage root, with every name taken relative to that
 * root. write2SDFromInput is the main path: it makes the directory, creates the file, copies the
 * stream into it, and returns the file, or null after deleting a partial copy.
 */
package com.elratia.android.taxi.passenger.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 文件访问辅助类
public class FileUtils {
	private String SDPATH;

	public String getSDPATH() {
		return SDPATH;
	}

	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// An existing file is kept here and is truncated later when opened for writing.
		file.createNewFile();
		return file;
	}

	public File createSDDir(String dirName) throws IOException {
		File dir = new File(SDPATH + dirName);
		// mkdir makes one level only and its result is ignored, so a missing parent shows up as a
		// failure when the file is created.
		dir.mkdir();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	public File write2SDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			// Names are joined with no separator, so path must end with one, e.g. dl/ and a.apk
			// give dl/a.apk.
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// 下载中断：删掉不完整的文件并返回null，免得以后当作已下载
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return file;
	}
}

/*
 * Fetches content from a URL, either saving it as a file on external storage through FileUtils or
 * reading it as text. The url field is overwritten by each call.
 */
package com.elratia.android.taxi.passenger.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// 文件下载辅助类
public class HttpDownloader {
	private URL url = null;

	// 根据URL下载文件，保存到SD卡
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();

			// An existing file counts as done and returns 1 without touching the network; -1 means
			// a failed download and 0 a fresh one.
			if (fileUtils.isFileExist(path + fileName)) {
				return 1;
			} else {
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName,
						inputStream);
				if (resultFile == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				// write2SDFromInput does not close the input stream, so it is closed here.
				inputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return 0;
	}

	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			URLConnection urlConn = url.openConnection();
			urlConn.connect();
			// The content length is only logged; it is -1 when the server does not send it.
			int fileSize = urlConn.getContentLength();
			Log.d("filesize ", " **** " + fileSize);
			buffer = new BufferedReader(new InputStreamReader(urlConn
					.getInputStream()));
			String line = null;
			// readLine strips line ends and none are added back, so lines are joined directly; on
			// an error the text read so far is returned.
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return sb.toString();
	}

	private InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		return urlConn.getInputStream();
	}
}

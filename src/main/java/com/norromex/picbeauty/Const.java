package com.norromex.picbeauty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared paths and file helpers. The beautified JPEG is written to tmpPath() first and then
 * copied to its time-stamped path; ShareView reads it back from tmpPath().
 */
public class Const {
	
	public static String tmpPath() {
		return UIApplication.mRootPath + "tmp.jpg";
	}
	
	/**
	 * Copies src over dst. Returns false when anything fails, so the caller can tell the user.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

/*
 * Reads a stream to its end into memory and decodes it with the given charset, closing the stream
 * even when reading fails.
 */
package com.android.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** 读出流中的全部文本并关闭流 */
	public static String readText(InputStream is, String charset) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
			return bos.toString(charset);
		} finally {
			is.close();
		}
	}
}

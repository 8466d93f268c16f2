/*
 * Closes every stream in the list in order, printing and swallowing each IOException so that the
 * later streams still get closed.
 */
package com.soltedor.hechaung_img;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class StreamUtils {

	/**
	 * 逐个关闭流,某个流关闭失败不影响其余的流
	 * @param streams
	 */
	public static void closeAll(List<Closeable> streams) {
		for (Closeable stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

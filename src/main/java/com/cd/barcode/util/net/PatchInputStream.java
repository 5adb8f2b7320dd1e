/*
 * Makes skip loop until n bytes are passed. When the inner skip stalls, one byte is read instead,
 * so fewer than n bytes are reported only when the stream ends.
 */
package com.cd.barcode.util.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 网络流的skip可能一次跳不够，BitmapFactory解码时会出错，这里循环跳到够为止
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	public long skip(long n) throws IOException {
		long m = 0L;
		while (m < n) {
			long skipped = in.skip(n - m);
			if (skipped == 0L) {
				// skip没有前进时读一个字节，-1表示流已结束
				if (read() < 0) {
					break;
				}
				skipped = 1L;
			}
			m += skipped;
		}
		return m;
	}
}

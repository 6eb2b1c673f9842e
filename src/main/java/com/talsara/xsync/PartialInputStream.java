package com.talsara.xsync;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out at most limit bytes of the wrapped stream; read counts the bytes already given.
 */
public class PartialInputStream extends FilterInputStream {
	/** 넘겨 줄 데이터의 전체 길이 */
	private long limit;
	
	/** 현재까지 넘겨준 데이터의 길이 */
	private long read;

	@Override
	public int read() throws IOException {
		if(read < limit) {
			read++;
			return super.read();
		}
		return -1;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return this.read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Caps the request at the bytes left. The cast fits because the remainder is below an int
		// length here. With limit 10 and read 7, a request of 8 becomes 3.
		if(length > limit - read) {
			length = (int)(limit - read);
		}
		if(length > 0) {
			int ret = super.read(buffer, offset, length);
			if(ret != -1)
				read += ret;
			return ret;
		}
		return read < limit ? 0 : -1;
	}

	@Override
	public int available() throws IOException {
		return (int)Math.min(limit - read, super.available());
	}

	@Override
	public void close() throws IOException {
		// 남은 데이터를 소비하며, 원본 스트림이 끝난 경우에만 닫음
		while(read < limit) {
			if(this.read() == -1) {
				super.close();
				break;
			}
		}
	}

	/** 전체 길이만 주어졌을 때 (배열의 처음부터 읽어야 할 때)
	 * @param in 부분 입력 함수에서 제공할 데이터
	 * @param length 데이터의 전체 길이
	 * @return 부분 입력 스트림의 서비스를 제공할 준비가 되었으면 해당 스트림 오브젝트 반환, 아니면 in 을 바로 반환
	 */
	public static InputStream getStream(InputStream in, long length) {
		// A negative length means no limit, so the stream is returned unwrapped.
		return length >= 0 ? new PartialInputStream(in, length) : in;
	}
	
	public PartialInputStream(InputStream in, long length) {
		super(in);
		limit = length;
		read = 0;
	}

	/** 읽어야 할 전체 길이 및 처음 위치까지 주어졌을 때
	 * @param in 부분 입력 함수에서 제공할 데이터
	 * @param offset 읽기 시작할 곳의 처음 위치
	 * @param length 데이터의 전체 길이
	 * @return 부분 입력 스트림의 서비스를 제공할 준비가 되었으면 해당 스트림 오브젝트 반환, 아니면 in 을 바로 반환
	 */
	public static InputStream getStream(InputStream in, long offset, long length) throws IOException {
		return length >= 0 ? new PartialInputStream(in, offset, length) : in;
	}
	
	public PartialInputStream(InputStream in, long offset, long length) throws IOException {
		super(in);
		// offset 위치까지 불필요한 데이터 skip
		while(offset != 0) {
			long skipped = in.skip(offset);
			if(skipped == 0) {
				if(in.read() == -1)
					break;
				skipped = 1;
			}
			offset -= skipped;
		}
		
		// The skipped offset bytes do not count toward limit.
		limit = length;
		read = 0;
	}
}

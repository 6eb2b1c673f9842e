/*
 * Wraps an OutputStream and writes a BigInteger as its toByteArray big-endian bytes minus the
 * first two, which must both be zero or an IOException is thrown; close and flush go straight to
 * the stream.
 */
package dorlato.util;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class BigIntegerWriter
{
	private final OutputStream out;
	
	public BigIntegerWriter(OutputStream out)
	{
		this.out = out;
	}
	
	public void close() throws IOException
	{
		out.close();
	}
	
	public void flush() throws IOException
	{
		out.flush();
	}
	
	public void writeBigInteger(BigInteger i) throws IOException
	{
		byte[] time_ba = i.toByteArray();
		short length = (short)((time_ba[0] << 8) | time_ba[1]);
		if(length != 0)
		{
			throw new IOException("bi: unsupported value");
		}
		out.write(time_ba, 2, time_ba.length - 2);
	}
}

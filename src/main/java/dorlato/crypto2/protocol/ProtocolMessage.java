package dorlato.crypto2.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One request or response of the NBCA crypto server, all integers big-endian:
 * <pre>
 *   int opcode, int param, int flag, int fieldCount, then per field: int length, bytes
 * </pre>
 * A request carries its operands as fields (key, iv, data, ...); a response carries its result.
 * In a response the flag FLAG_VERIFIED tells that the server checked and accepted the operands.
 */
public class ProtocolMessage {

	public static final int FLAG_VERIFIED = 1;

	private int opcode;
	private int param;
	private int flag;
	private int fieldCount;
	private ByteArrayOutputStream fields = new ByteArrayOutputStream();
	private byte[] body = new byte[0];

	public ProtocolMessage() {
		this(0);
	}

	public ProtocolMessage(int opcode) {
		this.opcode = opcode;
	}

	public void setParam(int param) {
		this.param = param;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/** appends a field */
	public void putBytes(byte[] data) {
		try {
			DataOutputStream out = new DataOutputStream(fields);
			out.writeInt(data.length);
			out.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		fieldCount++;
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(body, 0, body.length);
		joined.write(data, 0, data.length);
		body = joined.toByteArray();
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(opcode);
			out.writeInt(param);
			out.writeInt(flag);
			out.writeInt(fieldCount);
			fields.writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		return bytes.toByteArray();
	}

	/** replaces this message by the one read from the stream */
	public void readFrom(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		opcode = in.readInt();
		param = in.readInt();
		flag = in.readInt();
		int count = in.readInt();
		fields = new ByteArrayOutputStream();
		fieldCount = 0;
		body = new byte[0];
		for (int i = 0; i < count; i++) {
			int length = in.readInt();
			if (length < 0) {
				throw new IOException("invalid field length: " + length);
			}
			byte[] data = new byte[length];
			in.readFully(data);
			putBytes(data);
		}
	}

	/** @return the fields joined */
	public byte[] getBody() {
		return body;
	}

	public boolean isVerified() {
		return (flag & FLAG_VERIFIED) != 0;
	}
}

// Stand-in for a CA's CMP server (RFC 4210 over the TCP transport of RFC 2510: a four-octet length, a message-type
// octet, then the DER PKIMessage), the peer of dorlato.cmp.CmpClient.sendRequest. Listens on 127.0.0.1 only. It
// answers a general message (genm) with a general response (genp) carrying, for each requested info type, the value
// in <dataDir>/<oid>.der when the test or the start wrote one (the type alone otherwise), under the request's
// header; any other body gets an error frame (type 6) naming it.
package cmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class CaServer {

	private final ServerSocket server;
	private final File dataDir;

	public CaServer(int port, File dataDir) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.dataDir = dataDir;
		Thread t = new Thread(this::acceptLoop, "cmp-server");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "cmp-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (IOException eof) {
					return;
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				byte[] der = new byte[length - 1];
				System.arraycopy(frame, 1, der, 0, der.length);
				byte type;
				byte[] answer;
				try {
					answer = answer(der);
					type = 5; // pkiRep
				} catch (Exception e) {
					answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
					type = 6; // errorMsgRep
				}
				out.writeInt(answer.length + 1);
				out.writeByte(type);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// connection dropped
		}
	}

	private byte[] answer(byte[] der) throws IOException {
		ASN1Sequence message = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
		ASN1Encodable header = message.getObjectAt(0);
		ASN1TaggedObject body = ASN1TaggedObject.getInstance(message.getObjectAt(1));
		if (body.getTagNo() != 21) {
			throw new IOException("unsupported PKIBody type " + body.getTagNo());
		}
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (ASN1Encodable item : ASN1Sequence.getInstance(body.getExplicitBaseObject())) {
			ASN1Sequence itav = ASN1Sequence.getInstance(item);
			ASN1EncodableVector answerItav = new ASN1EncodableVector();
			answerItav.add(itav.getObjectAt(0));
			File value = new File(dataDir, itav.getObjectAt(0).toString() + ".der");
			if (value.isFile()) {
				answerItav.add(ASN1Primitive.fromByteArray(Files.readAllBytes(value.toPath())));
			}
			infos.add(new DERSequence(answerItav));
		}
		ASN1EncodableVector response = new ASN1EncodableVector();
		response.add(header);
		response.add(new DERTaggedObject(true, 22, new DERSequence(infos)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new DERSequence(response).getEncoded("DER"));
		return bytes.toByteArray();
	}
}

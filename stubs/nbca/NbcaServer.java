// Stand-in for the NBCA crypto server (the remote crypto offload of dorlato.crypto2, reached through the socket pools
// at nbca.ip:nbca.port). Listens on 127.0.0.1 only and serves any number of requests per connection. A message is
// int opcode, int param, int flag, int fieldCount, then per field int length and bytes (as ProtocolMessage writes
// it). The answer is one field with the result, flag 1 (verified) when the operation succeeded:
//   2 sign SHA1withRSA with the private key <param> (<keyDir>/<param>.p8, PKCS#8, written by the test or the start)
//   4 verify SHA1withRSA: fields X.509 public key, data, signature; answers "T" or "F"
//   5 RSA PKCS#1 encrypt: fields X.509 public key, data
//   6 RSA PKCS#1 decrypt with the private key <param>
//   14/15 SEED-CBC encrypt/decrypt without padding, 16/17 with PKCS#5 padding: fields key, iv, data
// An unknown opcode or a failed operation closes the connection.
package nbca;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class NbcaServer {

	private final ServerSocket server;
	private final File keyDir;

	public NbcaServer(int port, File keyDir) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.keyDir = keyDir;
		Thread t = new Thread(this::acceptLoop, "nbca-server");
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
				Thread t = new Thread(() -> serve(s), "nbca-connection");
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
				int opcode;
				try {
					opcode = in.readInt();
				} catch (IOException eof) {
					return;
				}
				int param = in.readInt();
				in.readInt(); // flag
				byte[][] fields = new byte[in.readInt()][];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new byte[in.readInt()];
					in.readFully(fields[i]);
				}
				byte[] result = answer(opcode, param, fields);
				out.writeInt(opcode);
				out.writeInt(param);
				out.writeInt(1);
				out.writeInt(1);
				out.writeInt(result.length);
				out.write(result);
				out.flush();
			}
		} catch (Exception e) {
			// the connection is dropped; the client falls back to its local cipher
		}
	}

	private byte[] answer(int opcode, int param, byte[][] f) throws Exception {
		switch (opcode) {
			case 2: {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(privateKey(param));
				sig.update(f[0]);
				return sig.sign();
			}
			case 4: {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey(f[0]));
				sig.update(f[1]);
				return new byte[] {(byte) (sig.verify(f[2]) ? 'T' : 'F')};
			}
			case 5: {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.ENCRYPT_MODE, publicKey(f[0]));
				return c.doFinal(f[1]);
			}
			case 6: {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, privateKey(param));
				return c.doFinal(f[0]);
			}
			case 14: case 15: case 16: case 17: {
				CBCBlockCipher cbc = (CBCBlockCipher) CBCBlockCipher.newInstance(new SEEDEngine());
				BufferedBlockCipher c = opcode >= 16 ? new PaddedBufferedBlockCipher(cbc) : new BufferedBlockCipher(cbc);
				c.init(opcode == 14 || opcode == 16, new ParametersWithIV(new KeyParameter(f[0]), f[1]));
				byte[] out = new byte[c.getOutputSize(f[2].length)];
				int n = c.processBytes(f[2], 0, f[2].length, out, 0);
				n += c.doFinal(out, n);
				byte[] result = new byte[n];
				System.arraycopy(out, 0, result, 0, n);
				return result;
			}
			default:
				throw new IOException("unknown opcode " + opcode);
		}
	}

	private PublicKey publicKey(byte[] x509) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	private PrivateKey privateKey(int index) throws Exception {
		byte[] pkcs8 = Files.readAllBytes(new File(keyDir, index + ".p8").toPath());
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}
}

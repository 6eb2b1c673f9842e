/*
 * Client for a remote crypto service reached through a socket pool. Each operation builds a
 * ProtocolMessage from an opcode and byte fields, writes it and reads one reply whose body is the
 * result. The socket goes back to the pool only after a complete exchange. When no socket is
 * available or an IOException occurs, the socket is closed and the same work is redone through
 * LocalCipher. The verified flag is the only result kept between calls; rsaEncrypt sets it and
 * isVerified reads it.
 */
package dorlato.crypto2;

import dorlato.socketpool.LinkedSocketPool;
import dorlato.crypto2.protocol.ProtocolMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;

public class RemoteCipher {

	private final static boolean traceEnabled = true;
	
	private final static boolean traceSocket = false;
	private final static boolean traceRequest = false;
	private final static boolean traceResponse = false;
	private final static boolean traceTiming = false;
	private final static boolean traceErrors = false;
	private final static boolean useRemote = true;

	/**
	 * Inputs longer than this many bytes are never sent; symmetricCipher handles them locally.
	 */
	private final static int MAX_SELF_CIPHER_LENGTH = 1024000;

	/**
	 * Opcodes go out as the message code. verifyRemote adds two to its argument, so OP_VERIFY
	 * travels as 4. Each decrypt opcode is its encrypt partner plus one, which symmetricCipherNext
	 * relies on.
	 */
	public final static int OP_SIGN = 1;
	public final static int OP_VERIFY = 2;

	public final static int OP_SEED_ENC_NOPAD = 14;
	public final static int OP_SEED_DEC_NOPAD = 15;
	public final static int OP_SEED_ENC_PKCS5 = 16;
	public final static int OP_SEED_DEC_PKCS5 = 17;

	public final static int OP_AES = 18;
	public final static int OP_ALGO_19 = 19;

	/**
	 * Mode and padding values share the number space with OP_BLOCK_DATA, which BlockCipher passes
	 * in the padding position.
	 */
	public final static int MODE_ECB = 100;
	public final static int MODE_CBC = 101;

	public final static int PADDING_NONE = 110;
	public final static int PADDING_PKCS5 = 111;

	public final static int OP_BLOCK_DATA = 112;

	MessageDigest digest;
	LinkedSocketPool socketPool = LinkedSocketPool.getInstance();
	/**
	 * Updated by each completed rsaEncrypt exchange; fallbacks leave the previous value.
	 */
	boolean verified;


	public void reset() {

	}

	private void closeSocket(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
		// frees the slot: the pool skips a null entry and opens a new socket in its place
		socketPool.releaseSocket(null);
	}

	/**
	 * The first byte of the reply body decides the outcome: 'T' is true, anything else false.
	 * Unlike the other operations, this one asks the pool through getSocket(500). The local check
	 * also runs when the exchange throws.
	 */
	public boolean verifyRemote(int opVerify, byte[] keyBytes, byte[] buffer, byte[] signature) {
		int opCode = opVerify + 2;
		ProtocolMessage	request = new ProtocolMessage(opCode);
		request.putBytes(keyBytes);
		request.putBytes(buffer);
		request.putBytes(signature);

		boolean rv = false;
		Socket s = socketPool.getSocket(500);
		
		if  (s == null) {
			return LocalCipher.verifyLocal(keyBytes, buffer, signature);
		}

		try {
			OutputStream os = s.getOutputStream();
			os.write(request.toBytes());
			os.flush();

			ProtocolMessage pm = new ProtocolMessage(opCode);
			pm.readFrom(s.getInputStream());

			byte[] response = pm.getBody();

			rv = false;

			if (response[0] == 'T')  {
				rv = true;
			}

			socketPool.releaseSocket(s);

		} catch(IOException e) {
			e.printStackTrace();
			closeSocket(s);
			rv = LocalCipher.verifyLocal(keyBytes, buffer, signature);
		}

		return rv;
	}



	/**
	 * Here algorithm is the opcode that selects the operation, and LocalCipher.encryptSeedLocal
	 * switches on the same value in every fallback. Data over MAX_SELF_CIPHER_LENGTH, a missing
	 * socket and an IOException all lead to that local path.
	 */
	public byte[] symmetricCipher(int algorithm, int operation, int padding, byte[] key, byte[] iv, byte[] data) {
		byte[] cryptoData = null;

		if (data.length > MAX_SELF_CIPHER_LENGTH) {
			// disable long crypto
			System.out.println(" self " + "symmetric" + " cipher");
			return LocalCipher.encryptSeedLocal(algorithm, key, iv, data);
		}
		

		Socket s  = socketPool.borrowSocket();
		
		if (s == null) {
			System.out.println(" self " + "symmetric" + " cipher");
			return LocalCipher.encryptSeedLocal(algorithm, key, iv, data);
		}

		ProtocolMessage pm = new ProtocolMessage(algorithm);
		pm.setParam(2);
		pm.setFlag(2);

		// Only the first 16 bytes of key and iv are sent, so a 32-byte key goes out as its first
		// half. The IOException fallback below sees these trimmed arrays, while the two earlier
		// fallbacks get the originals.
		if (key.length > 16) {
			byte [] k = new byte[16];
			System.arraycopy(key, 0, k, 0, 16);
			key = k;
		}
		if (iv.length > 16) {
			byte [] v = new byte[16];
			System.arraycopy(iv, 0, v, 0, 16);
			iv = v;
		}

		pm.putBytes(key);
		pm.putBytes(iv);
		pm.putBytes(data);

		try {
			OutputStream os = s.getOutputStream();
			
			System.out.println("--<1>--");
			
			os.write(pm.toBytes());
			System.out.println("--<2>--");
			os.flush();
			System.out.println("--<3>--");
			// A fresh message is filled from the stream for the reply.
			pm = new ProtocolMessage();
			System.out.println("--<4>--");

			pm.readFrom(s.getInputStream());
			System.out.println("--<5>--");

			cryptoData = pm.getBody();
			System.out.println(" Crypto Acc");

			socketPool.releaseSocket(s);
		} catch(IOException e) {
			e.printStackTrace();
			closeSocket(s);
			System.out.println(" IOException("+ e.getMessage() + ")" + "\t, self " + "symmetric" + " cipher");
			
			System.out.println(" self " + "symmetric" + " cipher");
			cryptoData = LocalCipher.encryptSeedLocal(algorithm, key, iv, data);
		}
		

		return cryptoData;
	}

	/**
	 * Opcode 6 decrypts and any other opcode is treated as signing, both remotely and in the local
	 * fallback. keyIdx travels as the message parameter rather than as key bytes.
	 */
	public byte[] processBlock(int opcode, int keyIdx, byte[] data) {
		byte[] data2 = null;
		Socket s = socketPool.borrowSocket(); 
		

		if (s != null) {

			ProtocolMessage	request = new ProtocolMessage(opcode);
			request.setParam(keyIdx);
			request.putBytes(data);
			byte [] reqBytes = request.toBytes();


			try {
				OutputStream os = s.getOutputStream();
				InputStream is = s.getInputStream();
				os.write(reqBytes);
				os.flush();

				// The reply is read into the same message object that carried the request.
				ProtocolMessage	response = request;
				response.readFrom(is);
				data2 = response.getBody();

				socketPool.releaseSocket(s);
			} catch(IOException e) {
				e.printStackTrace();
				closeSocket(s);
				// opcode 6 is decryption, anything else is signed
				if (opcode != 6) {
					data2 = LocalCipher.signRsa(LocalCipher.loadPrivateKey(keyIdx), data);
				} else {
					data2 = LocalCipher.decryptRsa(LocalCipher.loadPrivateKey(keyIdx), data);
 				}
			}
		} else {
			if (opcode == 6) {
				data2 = LocalCipher.decryptRsa(LocalCipher.loadPrivateKey(keyIdx), data);
			} else {
				data2 = LocalCipher.signRsa(LocalCipher.loadPrivateKey(keyIdx), data);
			}
		}

		return data2;
	}

	/**
	 * Uses opcode 6, the decrypting branch of processBlock.
	 */
	public byte[] decryptBlock(int keyIdx, byte[] data) {
		return processBlock(6, keyIdx, data);
	}


	/**
	 * Sends opcode 5 with the encoded public key and the data. Besides returning the ciphertext,
	 * it records the reply's verification state in verified.
	 */
	public byte[] rsaEncrypt(byte[] publicKey, byte[] data) {

		byte[] encrypted = null;
		Socket s = socketPool.borrowSocket();
		if (s == null) {
			System.out.println(" self " + "asymmetric" + " cipher");
			return LocalCipher.encryptRsa(data, publicKey);

		}

		ProtocolMessage pm = new ProtocolMessage(5);
		pm.putBytes(publicKey);
		pm.putBytes(data);

		try {
			OutputStream os = s.getOutputStream();
			os.write(pm.toBytes());
			os.flush();

			pm = new ProtocolMessage(5);
			pm.readFrom(s.getInputStream());
			encrypted = pm.getBody();
			verified = pm.isVerified();
			socketPool.releaseSocket(s);
		} catch(IOException e) {
			e.printStackTrace();
			closeSocket(s);
			System.out.println(" self " + "asymmetric" + " cipher");
			encrypted = LocalCipher.encryptRsa(data, publicKey);
		}
		return encrypted;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * Raises the opcode by one to reach the decrypting partner: 14 becomes 15 and 16 becomes 17.
	 */
	public byte[] symmetricCipherNext(int algorithm, int operation, int padding, byte[] key, byte[] iv, byte[] data) {

		return symmetricCipher(algorithm+1, operation, padding, key, iv, data);
	}

}

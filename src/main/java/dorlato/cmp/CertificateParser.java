/*
 * Decodes a DER-encoded PKI message into header, body and protection, keeps the typed body part
 * that matches the body tag, and answers queries about certificates, status codes, status texts,
 * free text and nonces in it. The byte-array constructor must run first, because every getter
 * reads the fields it fills, and at most one of the four typed body fields is set. To check
 * protection, the first and second elements are cut back out of the raw input and wrapped in a new
 * SEQUENCE. That block is then checked either as a DES-based MAC or as an RSA signature through
 * CryptoHelper.
 */
package dorlato.cmp;

import dorlato.asn1.BitString;
import dorlato.asn1.ChoiceType;
import dorlato.asn1.SequenceOf;
import dorlato.asn1.UTF8StringType;
import dorlato.cmp.message.CertResponse;
import dorlato.cmp.message.CertSeqField;
import dorlato.cmp.message.ErrorMsgContent;
import dorlato.cmp.message.InfoTypeAndValue;
import dorlato.cmp.message.InfoTypeField;
import dorlato.cmp.message.PkiHeader;
import dorlato.cmp.message.PkiMessage;
import dorlato.cmp.message.PkiMessageBody;
import dorlato.cmp.message.PkiStatusInfo;
import dorlato.cmp.message.RandomNumber;
import dorlato.cmp.message.RevRepContent;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.security.cert.CertDecodeException;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.ByteArrays;

import java.math.BigInteger;
import java.util.Vector;

public class CertificateParser {
	PkiMessage parser = new PkiMessage("");
	byte[] data;
	PkiHeader header;
	PkiMessageBody body;
	RandomNumber protection;
	/**
	 * Body choice tag of the decoded message; it picks which typed field below holds the body and
	 * which branch each status getter takes.
	 */
	int tag;
	/**
	 * Each of these four is set only when the tag matches its cast in the constructor, so all but
	 * one stay null.
	 */
	ErrorMsgContent enveloped;
	InfoTypeField rrp;
	RevRepContent error;
	CertSeqField signed;

	public CertificateParser() {
	}
	
	/**
	 * With the no-arg constructor, data and every decoded field stay null, so getters here throw
	 * or return their fallback.
	 */
	public CertificateParser(byte[] data) {
		this();
		
		this.data = data;
		parser.decode(data);
			
		header = parser.getHeader();
		body = parser.getBody();
		protection = parser.getProtection();
		
		tag = body.getTagNumber();
		// Tags 1, 3 and 8 share one body type; a tag not listed leaves all four typed fields null.
		if (tag == 1 || tag == 3 || tag == 8) {
			signed = (CertSeqField) body.getComponent(tag);
		} else if (tag == 12) {
			error = (RevRepContent) body.getComponent(tag);
		} else if (tag == 22) {
			rrp = (InfoTypeField) body.getComponent(tag);
		} else if (tag == 23) {
			enveloped = (ErrorMsgContent) body.getComponent(tag);
		}
	}

	/**
	 * Builds the signed bytes: the first inner element (readTbsBytes), then the second
	 * (readHeader, told the first one's size), wrapped in a SEQUENCE header.
	 */
	private byte[] buildSignedBlock() {
		// 서명한 블록을 다시 만든다.
		byte[] tbs = readTbsBytes();
		byte[] header = readHeader(tbs.length);
		byte[] cert = ByteArrays.concat(tbs, header);

		// 길이필드를 계산하고 앞에 30 82 또는 30 81 이 붙는다.
		BigInteger ibi = new BigInteger("" + cert.length);
		// toByteArray is two's complement, so a length of 200 comes out as 00 C8; dropping the
		// sign byte leaves C8.
		byte[] lengthcode = ibi.toByteArray();
		if (lengthcode[0] == 0)
			lengthcode = ByteArrays.copyFrom(lengthcode, 1);

		int length = lengthcode.length;
		byte[] prefix = new byte[2];
		byte[] encodedLength;
		// One length byte gives 30 81 nn (200 gives 30 81 C8); two give 30 82 hi lo (300 gives 30
		// 82 01 2C).
		if (length > 1) {
			prefix[0] = (byte)0x30;
			prefix[1] = (byte)0x82;
			encodedLength = ByteArrays.concat(prefix, lengthcode);
		} else {
			prefix[0] = (byte)0x30;
			prefix[1] = (byte)0x81;
			encodedLength = ByteArrays.concat(prefix, lengthcode);
		}			

		cert = ByteArrays.concat(encodedLength, cert);
		return cert;
	}

	/**
	 * Returns the second element inside the outer SEQUENCE, given the byte size of the first; the
	 * outer content starts at 4 when data[1] is 82 and at 3 otherwise.
	 */
	private byte[] readHeader(int size) {
		// 사용한 헤더은 다시 복원한다.
		int offset;
		if (data[1] != (byte) 0x82)
			offset = 3;
		else
			offset = 4;
		
		// temp starts at the second element's tag; its length header (short, 81 or 82 form) gives
		// the element's end, e.g. 30 81 90 gives 3 + 0x90 = 147 bytes.
		byte[] temp = ByteArrays.copyFrom(this.data, offset + size);
		int lenOffset, tempOffset;
		
		if (temp[1] == (byte) 0x82) {
			byte[] len = ByteArrays.copyRange(temp, 2, 4);
			BigInteger ibi = new BigInteger(1, len);
			tempOffset = 4 + ibi.intValue();
		} else if (temp[1] == (byte) 0x81) {
			byte[] len = ByteArrays.copyRange(temp, 2, 3);
			BigInteger ibi = new BigInteger(1, len);
			tempOffset = 3 + ibi.intValue();
		} else {
			byte[] len = ByteArrays.copyRange(temp, 1, 2);
			BigInteger ibi = new BigInteger(1, len);
			tempOffset = 2 + ibi.intValue();
		}
		return ByteArrays.copyRange(temp, 0, tempOffset);
	}

	/**
	 * Takes the index-th CertResponse of the body's response list; an out-of-range index throws
	 * from elementAt, while a CertDecodeException is printed and yields null.
	 */
	public X509CertInfo getCertificate(int index) {
		CertResponse cr = (CertResponse) ((Vector) ((CertSeqField) body.getComponent(tag)).getResponse().getValue()).elementAt(index);
		ChoiceType certValue = cr.getCertifiedKeyPair().getCertOrEncCert();
		
		X509CertInfo x509 = null;
		try {
			x509 = new X509CertInfo(certValue.getEncoded());
		} catch (CertDecodeException e1) {
			e1.printStackTrace();
		}
		return x509;
	}

	/**
	 * Recomputes the MAC over the rebuilt block with the client's receiverKid, salt and iteration
	 * count and compares it with the protection bytes; a null on either side or any exception
	 * gives false.
	 */
	public boolean computeMac(CmpClient client) {
		boolean valid = false;
		
		// mac 계산!
		try {
			byte[] protect = (byte[]) protection.getValue();
			
			byte[] encoded = buildSignedBlock();
			byte[] mac = CryptoHelper.desMac(encoded, client.receiverKid, client.salt, client.iterationCount);
			
			valid = protect != null && mac != null && java.security.MessageDigest.isEqual(protect, mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return valid;
	}
	
	/**
	 * Checks the protection bytes as a signature over the rebuilt block, using the RSA public key
	 * from the given certificate; any exception gives false.
	 */
	public boolean verifyWith(X509CertInfo x509) {
		boolean valid = false;
		try {
			byte[] signature = (byte[]) protection.getValue();
			byte[] encoded = buildSignedBlock();
			java.security.PublicKey key = new BtRsaPublicKey(x509.getPublicKeyEncoded());
			valid = CryptoHelper.verifySignature(key, encoded, signature);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return valid;
	}
	
	/**
	 * Reads the failInfo bits of the n-th status (tag 23 has a single status) as an int; tag 22
	 * and unlisted tags leave failStatus null, which, like any other failure, gives -1.
	 */
	public int getSerial(int n) {
		int value;
		try {
			PkiStatusInfo psi;
			BitString failStatus;
			if (tag == 1 || tag == 3 || tag == 8) {
				psi = ((CertResponse) ((Vector) signed.getResponse().getValue()).elementAt(n)).getStatus();
				failStatus = psi.getFailInfo();
			} else if (tag == 12) {
				psi = (PkiStatusInfo) ((Vector) error.getStatus().getValue()).elementAt(n);
				failStatus = psi.getFailInfo();
			} else if (tag == 22) {
				failStatus = null;
			} else if (tag == 23) {
				psi = enveloped.getPkiStatusInfo();
				failStatus = psi.getFailInfo();
			} else {
				failStatus = null;
			}
			// Signed big-endian: value bytes 01 00 give 256, and a first byte of 0x80 or more
			// gives a negative number.
			value = new BigInteger((byte[]) failStatus.getValue()).intValue();
		} catch (Exception e) {
			value = -1;
		}
		return value;
	}

	/**
	 * Returns the certificate from the first info entry whose type string differs from the literal
	 * below; rrp is null unless the tag was 22, and that NullPointerException is not caught.
	 */
	public X509CertInfo getEmptyIdCertificate() {
		X509CertInfo namedCertInfo = null;
		try {
   	   InfoTypeAndValue itv;
   	   Vector itvs = (Vector) rrp.getValue();
   	   byte[] namedCert = null;
   	   for (int i=0; i<itvs.size(); i++) {
				itv = (InfoTypeAndValue) itvs.elementAt(i);
				if (!((String)itv.getInfoType().getValue()).equals("")) 
				{
					namedCert = itv.getInfoValue().getEncoded();
					break;
				}
			}
   	   namedCertInfo = new X509CertInfo(namedCert);			
		} catch (CertDecodeException e) {
			e.printStackTrace();
		}
		return namedCertInfo;
	}

	public int getCertificateCount() {
		return ((Vector) signed.getResponse().getValue()).size();
	}

	/**
	 * First status text of the n-th status, converted by getEucKrValue; any failure, including tag
	 * 22 or no text, is swallowed and gives null.
	 */
	public String getName(int n) {
		String name = null;
		try {
			PkiStatusInfo psi;
			SequenceOf status;
			if (tag == 1 || tag == 3 || tag == 8) {
				psi = ((CertResponse) ((Vector) signed.getResponse().getValue()).elementAt(n)).getStatus();
				status = psi.getStatusString();
			} else if (tag == 12) {
				psi = (PkiStatusInfo) ((Vector) error.getStatus().getValue()).elementAt(n);
				status = psi.getStatusString();
			} else if (tag == 22) {
				status = null;
			} else if (tag == 23) {
				psi = enveloped.getPkiStatusInfo();
				status = psi.getStatusString();
			} else {
				status = null;
			}
			UTF8StringType utf8 = (UTF8StringType) ((Vector) status.getValue()).elementAt(0);
			name = (String) utf8.getEucKrValue();
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Returns the body choice tag read in the constructor.
	 */
	public int getVersion() {
		return tag;
	}

	/**
	 * Returns the n-th status integer; tag 22 and unlisted tags give -1, but unlike getSerial an
	 * out-of-range n or a missing status throws.
	 */
	public int getIntAt(int n) {
		PkiStatusInfo psi = null;
		if (tag == 1 || tag == 3 || tag == 8) {
			psi = ((CertResponse) ((Vector) signed.getResponse().getValue()).elementAt(n)).getStatus();
		} else if (tag == 12) {
			psi = (PkiStatusInfo) ((Vector) error.getStatus().getValue()).elementAt(n);
		} else if (tag == 23) {
			psi = enveloped.getPkiStatusInfo();
		} else {
			return -1;
		}

		BigInteger bi = (BigInteger) psi.getStatus().getValue();
		return bi.intValue();
	}

	/**
	 * Takes the first info entry whose type string equals the literal; with no match namedCert
	 * stays null and is passed on as is.
	 */
	public X509CertInfo getNamedCertificate() {
		X509CertInfo namedCertInfo = null;
		try {
   	   InfoTypeAndValue itv;
   	   Vector itvs = (Vector) rrp.getValue();
   	   byte[] namedCert = null;
   	   for (int i=0; i<itvs.size(); i++) {
				itv = (InfoTypeAndValue) itvs.elementAt(i);
				if (((String)itv.getInfoType().getValue()).equals("")) 
				{
					namedCert = itv.getInfoValue().getEncoded();
					break;
				}
			}
   	   namedCertInfo = new X509CertInfo(namedCert);
		} catch (CertDecodeException e) {
			e.printStackTrace();
		}
		return namedCertInfo;
	}

	public X509CertInfo getFirstCertificate() {
		return getCertificate(0);
	}

	/**
	 * Sender nonce from the header, or null when absent or of another type.
	 */
	public byte[] getPrimaryBytes() {
	   byte[] senderNonce = null;
		try {
			senderNonce = (byte[]) header.getSenderNonce().getValue();
		} catch (Exception e) {
		}
		return senderNonce;
	}
	
	public byte[] getSecondaryBytes() {
	   byte[] recipNonce = null;
		try {
			recipNonce = (byte[]) header.getRecipNonce().getValue();
		} catch (Exception e) {
		}
		return recipNonce;
	}
	
	/**
	 * First free-text entry of the header; null when the free text is absent or empty.
	 */
	public String getFirstString() {
		String freeText = null;
		try {
			UTF8StringType utf8 = (UTF8StringType) ((Vector) header.getFreeText().getValue()).elementAt(0);
			freeText = (String) utf8.getEucKrValue();
		} catch (Exception e) {
		}
		
		return freeText;
	}
	
	public int getFirstSerial() {
		return getSerial(0);
	}
	
	/**
	 * Returns the whole first element of the outer SEQUENCE (tag, length header, content); size is
	 * the index of its first length byte: 4 when data[1] is not 82, 5 when it is.
	 */
	public byte[] readTbsBytes() {
		byte[] bytes = null;
		int size;
		if (this.data[1] != (byte) 0x82)
			size = 4;
		else
			size = 5;

		if (this.data[size] == (byte) 0x82) {
			byte[] len = ByteArrays.copyRange(this.data, 6, 8);
			BigInteger ibi = new BigInteger(1, len);
			// These fixed offsets match size 5: tag at 4, length bytes at 6 and 7, so the element
			// ends at 8 + length.
			bytes = ByteArrays.copyRange(this.data, 4, 8+ibi.intValue());
		} else if (this.data[size] == (byte) 0x81) {
			byte[] len = ByteArrays.copyRange(this.data, size+1, size+2);
			BigInteger ibi = new BigInteger(1, len);
			// E.g. size 5 and length byte 0x40 copy bytes 4 up to 71: one tag byte, two length
			// bytes, 64 content bytes.
			bytes = ByteArrays.copyRange(this.data, size-1, size+1+ibi.intValue()+1);
		} else {
			byte[] len = ByteArrays.copyRange(this.data, size, size+1);
			BigInteger ibi = new BigInteger(1, len);
			// E.g. size 4 and length 0x20 copy bytes 3 up to 37: tag, length, 32 content bytes.
			bytes = ByteArrays.copyRange(this.data, size-1, size+1+ibi.intValue());
		}
		return bytes;
	}
	
	public int getFirstIntField() {
		return getIntAt(0);
	}
	
	public String getFirstName() {
		return getName(0);
	}
}

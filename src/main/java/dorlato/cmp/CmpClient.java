package dorlato.cmp;

import dorlato.cmp.message.CertId;
import dorlato.cmp.message.CertIdentifier;
import dorlato.cmp.message.CertReqMessage;
import dorlato.cmp.message.CertReqMessages;
import dorlato.cmp.message.CertReqMsg;
import dorlato.cmp.message.CertTemplate2;
import dorlato.cmp.message.CertifiedPublicKeyInfo;
import dorlato.cmp.message.Controls;
import dorlato.cmp.message.IdentifiedRandom;
import dorlato.cmp.message.InfoTypeAndValue;
import dorlato.cmp.message.InfoTypeAndValueSequence;
import dorlato.cmp.message.OobCertHashHolder;
import dorlato.cmp.message.PbmParameter;
import dorlato.cmp.message.PkiHeader;
import dorlato.cmp.message.PkiMessage2;
import dorlato.cmp.message.PkiMessageBody;
import dorlato.cmp.message.PkiOptions;
import dorlato.cmp.message.PopoChallengeResponse;
import dorlato.cmp.message.PopoMacProof;
import dorlato.cmp.message.PopoSigningKeyWrapper;
import dorlato.cmp.message.RandomNumber;
import dorlato.cmp.message.RdnEntry;
import dorlato.cmp.message.RevDetails;
import dorlato.cmp.message.RevDetailsSequence;
import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1Element;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.BitString;
import dorlato.asn1.ChoiceType;
import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.IA5String;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.PrintableStringType;
import dorlato.asn1.SequenceOf;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.AttributeType;
import dorlato.x509.AttributeTypeAndValue3;
import dorlato.x509.AttributeValue;
import dorlato.x509.DistinguishedName;
import dorlato.x509.GeneralName;
import dorlato.x509.KeyIdentifier;
import dorlato.x509.KeyUsage;
import dorlato.x509.SerialNumber;
import dorlato.x509.SubjectPublicKeyInfo;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.ByteArrays;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * A client for sending and receiving the EssCMP packets.
 * <p>
 *	This class is used to pack an EssCMP request packet or to unpack a received response.
 * </p>
 * <p>
 *	The main methods for creating and sending a message are:
 *	<ul>
 * 	<li>{@link #configure configure()} - set up client parameters. This method can be used many times with different messages</li>
 *	<li>{@link #setProtectionKey setProtectionKey()} or {@link #setPbmParameters setPbmParameters()} - set up protecting credentials
 *		depending on parameters of a PKI header we set up.
 *	<li>{@link #setSenderCert setSenderCert()} - set up a sender client's certificate</li>
 *	<li>{@link #setEvidence setEvidence()} - set up identification evidence for authentication of the sender</li>
 *	<li>{@link #setSigningKeys setSignigKeys()} - set up primary signing keys</li>
 *	<li>{@link #setAltSigningKeys setAltSigningKeys()} - set up additional signing keys (optional)</li>
 *	<li>{@link #addGeneralInfo addGeneralInfo()} - add some general info that cotains the body of the message</li>
 *	<li>{@link #setFailInfo setFailInfo()} - set up the revocation reason put into a revocation request</li>
 *	<li>{@link #sendRequest sendRequest()} - send a request to the server</li>
 *	</ul>
 * </p>
 */
public class CmpClient {
	int requestType;
	byte[] receiverKid;
	byte[] senderKid;
	OctetStringType senderNonce;

	PbmParameter pbmParameter;

	X509CertInfo senderCert;
	X509CertInfo recipientCert;
	PkiOptions evidence;
	PrivateKey signingKey;
	PrivateKey altSigningKey;
	PrivateKey protectionKey;
	PublicKey publicKey;
	PublicKey altPublicKey;

	Vector generalInfo;
	byte[] salt;
	int iterationCount;
	KeyUsage failInfo;
	GeneralizedTime messageTime;

	InputStream in;
	OutputStream out;
	/**
	 * Constructs a new CmpClient.
	 *
	 * @param requestType type of a request
	 */
	public CmpClient(int requestType) {
		this.requestType = requestType;
	}

	public CmpClient(int requestType, byte[] senderKid, byte[] receiverKid) {

		this(requestType);
		this.senderKid = senderKid;
		this.receiverKid = receiverKid;
	}


	private SubjectPublicKeyInfo createKeyInfo(byte[] publicKey) {
		SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo("");

		keyInfo.setAlgorithm(AlgorithmIdentifier.createWithNullParams("pubalg",""));

		BitString bits = new BitString("");

		bits.setValue(publicKey);
		keyInfo.setSubjectPublicKey(bits);
		return keyInfo;
	}

	private KeyIdentifier createSenderKid() {
		KeyIdentifier keyId = new KeyIdentifier("senderKID");
		keyId.setValue(senderKid);
		keyId.getEncoded();
		return keyId;
	}
	/**
	 * Creates a message header for a given request type
	 *
	 * @param recipNonce nonce put into the header of a type 19 request
	 * @param transactionId when not null, a recipient nonce is put into the header of a type 19 request
	 * @return new header instance
	 */
	private PkiHeader createPkiHeader(byte[] recipNonce, byte[] transactionId) {
		PkiHeader header = new PkiHeader("header");

		header.setPvno(new IntegerType("", "0"));
		GeneralizedTime time = new GeneralizedTime("messageTime");
				time.setDate(new Date());
		header.setMessageTime(time);

		IA5String ia5s = new IA5String("");
		byte[] sender = {0x20};
		String s = new String(sender);
		ia5s.setValue(s);
		ia5s.getEncoded();
		GeneralName name = new GeneralName("sender");
		name.setSelected(ia5s);

		IA5String ia5s1 = new IA5String("");
		ia5s1.setValue("");
		ia5s1.getEncoded();
		GeneralName recipient = new GeneralName("recpt");
		recipient.setSelected(ia5s1);

		switch (requestType) {
			case 0:
			case 2:
			case 4:
				AlgorithmIdentifier alg = new AlgorithmIdentifier("protectionAlg");

				Asn1ObjectIdentifier obId = new Asn1ObjectIdentifier("algorithm");
					obId.setValue("");
					alg.setAlgorithm(obId);

				Asn1Any palg = new Asn1Any("pbmParameter");
				byte[] aa = createPbmParameter().getEncoded();
				palg.setValue(aa);
				alg.setParameters(palg);

				senderNonce = new OctetStringType("senderNonce");
				Random rand = new SecureRandom();
				byte[] nonce = new byte[16];
				rand.nextBytes(nonce);
				senderNonce.setValue(nonce);

				header.setSender(name, 1);
				header.setRecipient(recipient, 1);
				header.setSenderKID(createSenderKid());
				header.setSenderNonce(senderNonce);
				header.setProtectionAlg(alg);
				time.setDate(new Date());
				header.setMessageTime(time);

				break;
			case 11:
				IA5String ia5s2 = new IA5String("");
				String s3 = "REVOKE";
				ia5s2.setValue(s3);
				ia5s2.getEncoded();
				GeneralName name3 = new GeneralName("sender");
				name3.setSelected(ia5s2);

				header.setSender(name3, 1);
				header.setRecipient(recipient, 1);
				senderNonce = new OctetStringType("senderNonce");
				Random rand2 = new SecureRandom();
				byte[] sn2 = new byte[16];
				rand2.nextBytes(sn2);
				senderNonce.setValue(sn2);
				header.setSenderNonce(senderNonce);
				break;
			case 7:
			{
				AlgorithmIdentifier alg2 = new AlgorithmIdentifier("protectionAlg");
				Asn1ObjectIdentifier obId2 = new Asn1ObjectIdentifier("algorithm");
					obId2.setValue("");
					alg2.setAlgorithm(obId2);
				senderNonce = new OctetStringType("senderNonce");
				Random rand3 = new SecureRandom();
				byte[] sn3 = new byte[16];
				rand3.nextBytes(sn3);
				senderNonce.setValue(sn3);

				 ia5s2 = new IA5String("");
				 s3 = "UPDATE";
				 ia5s2.setValue(s3);
				ia5s2.getEncoded();
				name3 = new GeneralName("sender");
				name3.setSelected(ia5s2);

				header.setSender(name3, 1);
				header.setRecipient(recipient, 1);
				header.setSenderKID(createSenderKid());
				header.setSenderNonce(senderNonce);
				header.setProtectionAlg(alg2);
			}
				 break;
			case 19:
			case 21:
			{
				OctetStringType sn3;
				header.setSender(name, 1);
				header.setRecipient(recipient, 1);

				if (recipNonce != null) {
					senderNonce = new OctetStringType("senderNonce");
						senderNonce.setValue(recipNonce);
					header.setSenderNonce(senderNonce);
				}
				if (transactionId != null) {
					sn3 = new OctetStringType("senderNonce");
					sn3.setValue(recipNonce);
					header.setRecipNonce(sn3);
				}
				if (senderKid != null) header.setSenderKID(createSenderKid());
			}
				break;
			case 211:
				{
				ia5s2 = new IA5String("");
				 s3 = "UPDATE";
				 ia5s2.setValue(s3);
				ia5s2.getEncoded();
				 name3 = new GeneralName("sender");
				name3.setSelected(ia5s2);

				header.setSender(name3, 1);
				header.setRecipient(recipient, 1);
				if (senderKid != null) header.setSenderKID(createSenderKid());
				}
			break;
			default:
		}
		return header;
	}

	/*************************************************************
	 * Create a certificate request message with a certificate template
	 *
	 * @param certReqId identifier of the certificate request
	 * @param keyType 0 to use the primary public key, otherwise the alternative one
	 */
	private CertReqMessage createCertTemplate(int certReqId, int keyType) {
		CertTemplate2 certTemp = new CertTemplate2("certTemplate");

		DistinguishedName issuer = new DistinguishedName();		// a distiguished name of a CA that will be put into certificate
		issuer.parse("");
		byte[] enc = issuer.getRdnSequence().getEncoded();
		byte[] issu = ByteArrays.concat(new byte[]{(byte) 0xa3}, ByteArrays.concat(derLength(enc.length), enc));
		Asn1Any issuer1 = new Asn1Any("");
		issuer1.setValue(issu);
		certTemp.setIssuer(issuer1);

		DistinguishedName subject = new DistinguishedName();		// a distiguished name of a new client
		subject.parse("");
		enc = subject.getRdnSequence().getEncoded();
		byte[] subj = ByteArrays.concat(new byte[]{(byte) 0xa5}, ByteArrays.concat(derLength(enc.length), enc));
		Asn1Any subject1 = new Asn1Any("");
		subject1.setValue(subj);
		certTemp.setSubject(subject1);

		SubjectPublicKeyInfo certReq;
		if (keyType == 0) certReq = createKeyInfo(publicKey.getEncoded());
		else certReq = createKeyInfo(altPublicKey.getEncoded());

		certTemp.setPublicKey(certReq);

		CertReqMessage ccrm = new CertReqMessage("");
		ccrm.setCertReqId(new IntegerType("", new StringBuffer().append(certReqId).toString()));
		ccrm.setCertTemplate(certTemp);
		if (senderCert != null) {
			IntegerType s_number = new IntegerType("", senderCert.getSerialNumber());
			AttributeType att = new AttributeType("");
			att.setValue("");
			String iss = senderCert.getIssuerName();
			issuer = new DistinguishedName("");
			issuer.parse(iss);
			enc = issuer.getRdnSequence().getEncoded();
			byte[] n = ByteArrays.concat(new byte[]{(byte) 0xa4}, ByteArrays.concat(derLength(enc.length), enc));
			Asn1Any struct = new Asn1Any("");
			struct.setValue(n);
			CertId certId = new CertId("");
			certId.setIssuer(struct);
			certId.setSerialNumber(s_number);
			AttributeValue value = new AttributeValue("");
			value.setValue(certId.getEncoded());
			AttributeTypeAndValue3 atndv = new AttributeTypeAndValue3("atav");
			atndv.setAttributeType(att);
			atndv.setAttributeValue(value);
			Controls controls = new Controls("");
			controls.addElement(atndv);
			ccrm.setControls(controls);
		}
		return ccrm;
	}

	private dorlato.cmp.message.KeyUsage createPop(PrivateKey key, SubjectPublicKeyInfo keyInfo) {
		IA5String ia5s = new IA5String("");
		byte[] sender = {0x20};
		String s = new String(sender);
		ia5s.setValue(s);
		ia5s.getEncoded();
		ChoiceType name = new GeneralName("sender");
		name.setSelected(ia5s);
		name.getEncoded();
		PopoMacProof sahf = new PopoMacProof("");
			sahf.setSender(name);

		CertifiedPublicKeyInfo info = new CertifiedPublicKeyInfo("pski");
			info.setAuthInfo(sahf);
			info.setPublicKey(keyInfo);
		PopoSigningKeyWrapper pskwe = new PopoSigningKeyWrapper("");
			pskwe.setPoposkInput(info);
			pskwe.setAlgorithmIdentifier(AlgorithmIdentifier.createWithNullParams("",""));
		BitString signatureBits = new BitString("");

		byte[] signature = CryptoHelper.sign(key, info.getEncoded());
		signatureBits.setValue(signature);
		pskwe.setSignature(signatureBits);

		dorlato.cmp.message.KeyUsage pop = new dorlato.cmp.message.KeyUsage("pop");
		pskwe.getEncoded();
		pop.setSelected(pskwe);
		pop.setTagNumber2(1);
		return pop;
	}

	/******************************************************************************************
	 *	Mac or sign the message and put it into PKIProtection field
	 * @param header message header that has been already created
	 * @param body message body that has been already created
	 * @param key MAC key, or null to sign with the protection key
	 */
	private byte[] protectMessage(PkiHeader header, PkiMessageBody body, byte[] key) {
		PkiMessage2 protectedPart = new PkiMessage2("protectedPart");
		protectedPart.setHeader(header);
		if (requestType == 211)
			protectedPart.setBody(body, 21);
		else protectedPart.setBody(body, requestType);

		byte[] data = protectedPart.getEncoded();

		if ((requestType != 21) && (requestType != 211)) {

			byte[] protection;
			if (key != null) protection = CryptoHelper.desMac(data, key, salt, iterationCount);
			else protection = CryptoHelper.sign(protectionKey, data);
			RandomNumber prot = new RandomNumber("protection");
			prot.setValue(protection);
			byte[] protEnc = prot.getEncoded();
			int len = protEnc.length;
			BigInteger number = new BigInteger("" + len);
			byte[] enc = number.toByteArray();
			if (enc[0] == 0 ) enc[0]=-127;
			else if(enc.length > 1) enc = ByteArrays.concat(new byte[]{-126},enc);

			// append PROTECTION_TAG, its length and the protection to the encoding
			data = ByteArrays.concat(data, ByteArrays.concat(ByteArrays.concat(DerTags.PROTECTION_TAG,enc),protEnc));
			int p = data[1];
			int remove = 0;

			if (p == -127) remove = 3;
			else if (p == -126 ) remove = 4;
			else remove = 2;

			data = ByteArrays.dropPrefix(data, remove);		// remove tag and tag number
			byte [] encLen = new BigInteger("" + data.length).toByteArray();
			if (encLen[0] == 0) encLen = ByteArrays.dropPrefix(encLen, 1);
			if (data.length < 256) data = ByteArrays.concat( ByteArrays.concat(DerTags.SHORT_PROTECTION_TAG,encLen), data);
			else data = ByteArrays.concat( ByteArrays.concat(DerTags.LONG_PROTECTION_TAG,encLen), data);
		}

		return data;
	}

	/**
	 *  Read a response from the server
	 *
	 * @return array of bytes that contains the body of the response
	 * @exception IOException when cannot read a response
	 */
	private byte[] readResponse(InputStream in) throws IOException {
		byte[] lengthArray = new byte[4];
		int length;
		int retry = 0;
		byte[] responseMessage;

		if (in.read(lengthArray) == 4) {
			length = lengthArray[0] & 0xFF;
			length = (length << 8) | (lengthArray[1] & 0xFF);
			length = (length << 8) | (lengthArray[2] & 0xFF);
			length = (length << 8) | (lengthArray[3] & 0xFF);
		} else {
			throw new IOException("EssCMP[001]: Connection closed -1");
		}

		responseMessage = new byte[length];
		int readCount = 0;
		int offset = 0;
		int numberInUse = length;

		while (offset != length) {
			readCount = in.read(responseMessage, offset, numberInUse);
			if (readCount < 0) {
				throw new IOException("EssCMP[001]: Connection closed -1");
			}
			if ( readCount == 0) {
				if (retry > 300) {
					throw new IOException("SSO[002]: Read timeout");
				} else {
					try {
						Thread.sleep(100L);
						retry += 100;
					} catch (InterruptedException e) {
					} //Ignore
				}
			} else retry = 0;
			offset += readCount;
			numberInUse -= readCount;
		}
		if (responseMessage[0] == (byte) 0x06) {
			byte[] encoding = ByteArrays.dropPrefix(responseMessage, 1);
			throw new IOException("" + new String(encoding));
		}
		responseMessage = ByteArrays.dropPrefix(responseMessage, 1);		// drop the leading type byte
		return responseMessage;
	}

	/************************************************
	 *	Create a PkiMessageBody for some requestTypes
	 *
	 */
	private PkiMessageBody createPkiBody() {
		Asn1Element obj = null;
		PkiMessageBody body = null;
		switch (requestType) {
			case 0:
			case 2:
			case 7:
			{

				CertReqMessages messages = new CertReqMessages("");
				obj = messages;
				CertReqMsg certReqMessage1 = new CertReqMsg("");
				CertReqMessage certReqMessage = createCertTemplate(0, 0);
				certReqMessage1.setCertReq(certReqMessage);
				if (evidence != null) {
					AttributeTypeAndValue3 atv = new AttributeTypeAndValue3("atav");
					AttributeType att = new AttributeType("");
					att.setValue("");
					AttributeValue attval = new AttributeValue("");
					attval.setValue(evidence.getEncoded());
					atv.setAttributeType(att);
					atv.setAttributeValue(attval);
					SequenceOf info = new SequenceOf("",new AttributeTypeAndValue3(""));
					info.addElement(atv);
					certReqMessage1.setRegInfo(info);
				}
				certReqMessage1.setPop(createPop(signingKey, createKeyInfo(publicKey.getEncoded())));
				messages.addElement(certReqMessage1);
				if (altPublicKey != null) {
					certReqMessage1 = new CertReqMsg("");
					certReqMessage = createCertTemplate(1, 1);
					certReqMessage1.setCertReq(certReqMessage);
					certReqMessage1.setPop(createPop(altSigningKey, createKeyInfo(altPublicKey.getEncoded())));
					messages.addElement(certReqMessage1);
				}
				messages.getEncoded();
			}
				break;
			case 19:
				obj = new RdnEntry("");
					((RdnEntry)obj).getEncoded();

				break;
			case 11: {

				CertTemplate2 templates = new CertTemplate2("certTemplate");
				IntegerType serialNumber = new IntegerType("", senderCert.getSerialNumber());
				templates.setSerialNumber(serialNumber);
				RevDetails revDetails = new RevDetails("");
					revDetails.setCertDetails(templates);
					if (failInfo != null) revDetails.setRevocationReason(failInfo);
					if (messageTime != null) revDetails.setBadSinceDate(messageTime);
				RevDetailsSequence sequence = new RevDetailsSequence("");
					sequence.addElement(revDetails);
				sequence.getEncoded();
				obj = sequence;
			}
				break;
			case 21:
			case 211:

				InfoTypeAndValueSequence generalMessage = new InfoTypeAndValueSequence("genm");
				generalMessage.setValue(generalInfo);
				generalMessage.getEncoded();
				obj = generalMessage;
				break;
		}
		body = new PkiMessageBody("");
		body.setSelected(obj);
		return body;
	}

	/** Adds the length code in front of a message.
	 *
	 * @param data
	 * @return - an ASN.1 encoded message with the length
	 */
	private static byte [] frameMessage(byte[] data) {
		byte[] length = new BigInteger(""+ (data.length + 1)).toByteArray();

		switch (length.length) {
			case 1:
				length = ByteArrays.concat(DerTags.LENGTH_1_TAG,length);
				break;
			case 2:
				length = ByteArrays.concat(DerTags.LENGTH_2_TAG,length);
				break;
			case 3:
				length = ByteArrays.concat(DerTags.SEQUENCE_TAG,length);
				break;
			default:
		}
		data = ByteArrays.concat(ByteArrays.concat(length, DerTags.SEQUENCE_TAG), data);

		return data;
	}

	/** The DER length octets of len: one byte below 128, else 0x80 plus the count of the bytes that follow. */
	private static byte[] derLength(int len) {
		if (len < 0x80) return new byte[]{(byte) len};
		byte[] enc = new BigInteger("" + len).toByteArray();
		if (enc[0] == 0) enc = ByteArrays.dropPrefix(enc, 1);
		return ByteArrays.concat(new byte[]{(byte) (0x80 | enc.length)}, enc);
	}

	private PkiHeader createDefaultHeader() {
		return createPkiHeader(null, null);
	}

	private PbmParameter createPbmParameter() {
		pbmParameter = new PbmParameter("pbmParameter");
		OctetStringType ost = new OctetStringType("salt");

		ost.setValue(salt);

		IntegerType it = new IntegerType("iteraionCount", new StringBuffer().append(iterationCount).toString());

		AlgorithmIdentifier owf = AlgorithmIdentifier.createWithNullParams("","");

		AlgorithmIdentifier mac = AlgorithmIdentifier.createWithNullParams("mac","");

		pbmParameter.setSalt(ost);
		pbmParameter.setOwf(owf);
		pbmParameter.setIterationCount(it);
		pbmParameter.setMac(mac);

		return pbmParameter;
	}

	/**
	 * Sets the revocation reason put into a revocation request
	 *
	 * @param reason
	 */
	public void setFailInfo(int reason) {
		failInfo = new KeyUsage("reason");

		switch (reason) {
			case 1:
				failInfo.setEncoded(new byte[]{});
				break;
			case 2:
				failInfo.setEncoded(new byte[]{});
				break;
			case 3:
				failInfo.setEncoded(new byte[]{});
				break;
			case 4:
				failInfo.setEncoded(new byte[]{});
				break;
			case 5:
				failInfo.setEncoded(new byte[]{});
				break;
			case 6:
				failInfo.setEncoded(new byte[]{});
				break;
			case 7:
				byte[] enc = new byte[]{0x3, 0x2, 0x00, 0x1};
				failInfo.setEncoded(enc);
				break;
			case 8:
				byte[] encoding = new byte[]{0x3, 0x3, 0x7, 0x00, (byte) 0x80};
				failInfo.setEncoded(encoding);
				break;
			default:
		}

	}

	/**
	 * sets a SSO request configuration
	 *
	 * @param requestType a type of the request
	 * @param senderKid key identifier of the sender
	 * @param receiverKid key used for MAC protection of the message
	 */
	public void configure(int requestType, byte[] senderKid, byte[] receiverKid) {
		this.requestType = requestType;
		this.senderKid = senderKid;
		this.receiverKid = receiverKid;
	}

	public void sendAndClose(CertificateParser cert) throws IOException {
		requestType = 19;
		PkiHeader header = createPkiHeader(cert.getSecondaryBytes(), cert.getPrimaryBytes());
		PkiMessageBody body = createPkiBody();

		byte[] data = protectMessage(header, body, receiverKid);
		data[data.length-31] = (byte)0xb3;

		out.write(frameMessage(data));
		out.flush();
		out.close();
		in.close();

	}

	public void setSenderCert(X509CertInfo cert) {
		senderCert = cert;
	}

	/**
	 * Sets up cert and password used for an enrollment
	 * @param cert recipient certificate
	 * @param password identifier hashed into the virtual ID, or null to use password1 as it is
	 * @param password1 random value of the evidence
	 */
	public void setEvidence(X509CertInfo cert, String password, byte[] password1) {
		OctetStringType evidenceText = new OctetStringType("");
		recipientCert = cert;

		if (password != null) {
			OobCertHashHolder hh = new OobCertHashHolder("");

			OctetStringType ost = new OctetStringType("virtualVID");

			AlgorithmIdentifier aai = AlgorithmIdentifier.createWithNullParams("","");
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA");
			} catch (NoSuchAlgorithmException e2) {
				e2.printStackTrace();
			}
			PrintableStringType pst = new PrintableStringType("", password);
			IdentifiedRandom randomSig = new IdentifiedRandom("HashContent");
			randomSig.setIdn(pst);
			BitString rand = new BitString("",password1);
			randomSig.setRandomNum(rand);

			byte[] vid = md.digest(md.digest(randomSig.getEncoded()));
			ost.setValue(vid);

			hh.setHashAlg(aai);
			hh.setVirtualID(ost);

			PopoChallengeResponse pcm = new PopoChallengeResponse("");
				pcm.setVid(hh);
				pcm.setRandomNum(rand);
			password1 = pcm.getEncoded();
		}

		evidenceText.setValue(password1);

		byte[] publicEnc = recipientCert.getPublicKeyEncoded();

		BtRsaPublicKey rsaKey = new BtRsaPublicKey(publicEnc);

		byte[] cipherText = CryptoHelper.encryptRsa(rsaKey, password1);

		evidence = new PkiOptions("evid");
		byte[] aai1 = AlgorithmIdentifier.createWithNullParams("", "").getEncoded();
		byte[] aai = ByteArrays.concat(new byte[]{(byte) 0xa1, (byte) aai1.length},aai1);
		Asn1Any struct = new Asn1Any("");
		struct.setValue(aai);
		evidence.setVidHashAlg(struct);
		byte[] aaj1 = AlgorithmIdentifier.createWithNullParams("", "").getEncoded();
		byte[] aaj = ByteArrays.concat(new byte[]{(byte) 0xa2, (byte) aaj1.length},aaj1);
		Asn1Any struct1 = new Asn1Any("");
		struct1.setValue(aaj);
		evidence.setVidEncAlg(struct1);
		String iss = recipientCert.getIssuerName();
		DistinguishedName issuer = new DistinguishedName("");
		issuer.parse(iss);
			CertIdentifier ci = new CertIdentifier("");
			ci.setIssuer(issuer.getRdnSequence());
			SerialNumber sn = new SerialNumber("", recipientCert.getSerialNumber());
			ci.setSerialNumber(sn);
		byte[] ae1 = ci.getEncoded();
		byte[] ae = ByteArrays.concat(new byte[]{(byte) 0xa3}, ByteArrays.concat(derLength(ae1.length), ae1));
		Asn1Any struct2 = new Asn1Any("");
		struct2.setValue(ae);
		evidence.setCertId(struct2);
		evidence.setEncryptedVid(new OctetStringType("", cipherText));
	}

	/**
	 * Adds some general info that will be put into a body of the message
	 *
	 * @param oid  OID of the field
	 * @param data data to put in the field
	 */
	public void addGeneralInfo(String oid, byte[] data) {
		Asn1ObjectIdentifier oid1 = new Asn1ObjectIdentifier("");
		oid1.setValue(oid);
		InfoTypeAndValue ia = new InfoTypeAndValue("itav");
		ia.setInfoType(oid1);
		if (data != null) {
			Asn1Any asAny = new Asn1Any("");
			asAny.setValue(data);
			ia.setInfoValue(asAny);
		}
		if (generalInfo == null) {
			generalInfo = new Vector();
		}
		generalInfo.add(ia);
	}

	/**
	 * Sets a key used for message protection
	 *
	 * @param pr private key used for message protection
	 */
	public void setProtectionKey(PrivateKey pr) {
		protectionKey = pr;
	}

	/**
	 * Sets credentials used for signing
	 *
	 * @param signingKey PrivateKey of the client
	 * @param pubKey PublicKey of the client
	 */
	public void setSigningKeys(PrivateKey signingKey, PublicKey pubKey) {
		this.signingKey = signingKey;
		publicKey = pubKey;
	}

	public void setMessageTime(Date date) {
		messageTime = new GeneralizedTime("");
		messageTime.setValue(date);
	}

	/**
	 * Set parameters for PBM protection algorithm
	 *
	 * @param salt
	 * @param iterationCount
	 */
	public void setPbmParameters(byte[] salt, int iterationCount) {
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	/**
	 *   Public method to send a request to the server and to get the response
	 *
	 * @param host host of the server
	 * @param port port of the server
	 * @param message message to send
	 * @return response from the server
	 * @throws IOException
	 */
	public byte[] sendRequest(String host, int port, byte[] message) throws IOException {
		if (in == null || out == null) {
			Socket sock = new Socket(host, port);
			out = new BufferedOutputStream(sock.getOutputStream());
			in = new BufferedInputStream(sock.getInputStream());
		}
		byte[] frame = frameMessage(message);
		out.write(frame);
		out.flush();
		return readResponse(in);
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	public void setAltSigningKeys(PrivateKey altSigningKey, PublicKey altPublicKey) {
		this.altSigningKey = altSigningKey;
		this.altPublicKey = altPublicKey;
	}

	public void setSenderKid(byte[] senderKid) {
		this.senderKid = senderKid;
	}

	public byte[] buildMessage() {
		PkiHeader header = createDefaultHeader();
		PkiMessageBody body = createPkiBody();

		byte[] message = protectMessage(header, body, receiverKid);
		return message;
	}
}

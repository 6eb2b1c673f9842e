/*
 * Decodes a ContentInfo, rejects any content type other than signed data, and decodes its content
 * as signed data. It returns the encapsulated content together with the signature of the first
 * signer; any later signers are ignored.
 */
package dorlato.pkcs7;

import dorlato.cms.ContentInfo;
import dorlato.cms.SignedDataWithoutCrls;
import dorlato.cms.SignerInfo;

import java.util.Vector;

/**
 * Reads a PKCS#7 signed-data (as SignatureBuilder makes it).
 */
public class SignatureParser {

	/**
	 * @return [0] the signed content (null when detached), [1] the first signer's signature value
	 */
	public static Object[] parse(byte[] signedData) {
		ContentInfo ci = new ContentInfo("contentInfo");
		ci.decode(signedData);
		String contentType = (String) ci.getContentType().getValue();
		if (!contentType.equals("1.2.840.113549.1.7.2"))
			throw new IllegalArgumentException("content-type should be 'id-signedData' : " + contentType);
		SignedDataWithoutCrls sd = new SignedDataWithoutCrls("signedData");
		// The inner content is taken as the raw DER bytes of the signed data.
		sd.decode((byte[]) ci.getContent().getValue());
		Vector signers = (Vector) sd.getSis().getValue();
		if (signers.isEmpty())
			throw new IllegalArgumentException("no signer-info");
		SignerInfo si = (SignerInfo) signers.elementAt(0);
		return new Object[] {sd.getEncapContentInfo().getEContent().getValue(), si.getSignature().getValue()};
	}
}

/*
 * Builds DER byte structures in the inherited output stream. One builds a short wrapper around
 * encrypted content. The other builds a larger signed structure holding a serial number, digest,
 * certificate, issuer, attributes and signature. Each method first computes every nested length
 * from the innermost parts outward, then writes tags, lengths and bytes from the outside in,
 * because DER puts each definite length ahead of its contents. Both return the stream's
 * toByteArray() at the end.
 */
package dorlato.asn12;

import java.io.IOException;

public class SeedDerEncoder extends DerOutputStream {
   /**
    * These instance fields point at inherited constant arrays and are what encodeFull writes in
    * their place. Field initialisers run top to bottom, so ATTRIBUTE_ALGORITHM_PARAMS takes the
    * value ALGORITHM_PARAMS already holds.
    */
   private byte[] VERSION_BYTES = DATA_OID;
   private byte[] ALGORITHM_OID = SEED_CBC_ALGID;
   private byte[] ALGORITHM_PARAMS = SHA1_WITH_RSA_ALGID;
   private byte[] ATTRIBUTE_ALGORITHM_PARAMS = ALGORITHM_PARAMS;
   // algorithmids of message digest set ;;
   private byte[] MD_ALGORITHM_SET = SHA1_ALGID_SET;

   public SeedDerEncoder() {
   }

   public SeedDerEncoder(int size) {
      super(size);
   }

   /**
    * Writes an outer SEQUENCE with ENCRYPTED_DATA_OID and an explicit [0] wrapper. Inside is a
    * SEQUENCE starting with INTEGER_PREFIX, then a content SEQUENCE of DATA_OID, the algorithm
    * identifier, the IV bytes and the content under tag 0x80.
    */
   public byte[] encodeWithAlgorithm(byte[] content, String algoName, byte[] contentIVBytes) throws IOException {
      byte[] algoBytes = new byte[0];
      // Only the exact name seedCBC selects an identifier. Any other name leaves algoBytes empty,
      // so nothing is written for it and it adds zero to the lengths. A null name throws
      // NullPointerException before anything is written.
      if (algoName.equals("seedCBC")) {
         algoBytes = SEED_CBC_ALGID;
      }

      int contentLength = content.length;
      int algoBytesLength = algoBytes.length;
      // Lengths are built inside out: each level adds its own fixed bytes to encodedLengthSize of
      // the level below. All of them must therefore be known before the first tag is written.
      int contentIVLength = DATA_OID.length + algoBytesLength + contentIVBytes.length + encodedLengthSize(contentLength);
      int tagged0Length = INTEGER_PREFIX.length + encodedLengthSize(contentIVLength);
      int tagged0EncodedLength = encodedLengthSize(tagged0Length);
      int encapContentInfoLength = ENCRYPTED_DATA_OID.length + encodedLengthSize(tagged0EncodedLength);

      encodedLengthSize(encapContentInfoLength);
      // Writing runs from the outermost SEQUENCE (0x30) inward, each tag followed by its
      // precomputed length. 0xA0 is the context-specific constructed [0] tag.
      writeTagAndLength(0x30, encapContentInfoLength);
      write(ENCRYPTED_DATA_OID);
      writeTagAndLength((byte) 0xA0, tagged0EncodedLength);
      writeTagAndLength(0x30, tagged0Length);
      write(INTEGER_PREFIX);

      // contentInfo
      writeTagAndLength(0x30, contentIVLength);
      write(DATA_OID);
      write(algoBytes);
      write(contentIVBytes);
      // 0x80 is the context-specific primitive [0] tag, so the raw content follows its length with
      // no further wrapping.
      writeTagAndLength((byte) 0x80, contentLength);
      write(content);

      return toByteArray();
   }

   /**
    * Writes a SEQUENCE of SIGNED_ENVELOPED_OID and an explicit [0] holding a SEQUENCE of: the
    * version; a SET with one SEQUENCE of serial number, ALGORITHM_PARAMS and digest; the digest
    * algorithm set; a SEQUENCE of VERSION_BYTES, ALGORITHM_OID and issuer; the certificate under
    * [0] primitive; the attributes under [0] constructed; and a SET holding version, signed
    * attributes, algorithm set, parameters and signature.
    */
   public byte[] encodeFull(byte[] serialNumber, byte[] digest, byte[] encodedCert,
                            byte[] encodedIssuer, byte[] authenticatedAttributes,
                            byte[] signedAttsBytes, byte[] signature) throws IOException {
      // As in encodeWithAlgorithm, the innermost pieces are sized first. Fixed prefixes count by
      // their array length, while each wrapped element counts through encodedLengthSize of its
      // content length.
      int encryptedContentLength = VERSION_ONE_ENCODED.length + signedAttsBytes.length +
            MD_ALGORITHM_SET.length + ATTRIBUTE_ALGORITHM_PARAMS.length +
            encodedLengthSize(signature.length);
      int taggedEncryptedContentLength = encodedLengthSize(encryptedContentLength);

      int signerLength = DATA_OID.length + ALGORITHM_OID.length + encodedIssuer.length +
            encodedLengthSize(encodedCert.length);
      int signerSequenceLength = INTEGER_PREFIX.length + serialNumber.length + ALGORITHM_PARAMS.length +
            encodedLengthSize(digest.length);
      int signerSequenceEncodedLength = encodedLengthSize(signerSequenceLength);
      int signerSequenceContentLength = VERSION_ONE_ENCODED.length +
            encodedLengthSize(signerSequenceEncodedLength) + MD_ALGORITHM_SET.length +
            encodedLengthSize(signerLength) + encodedLengthSize(authenticatedAttributes.length) +
            encodedLengthSize(taggedEncryptedContentLength);
      int signerSequenceContentEncodedLength = encodedLengthSize(signerSequenceContentLength);
      int signerSequenceEncodedLength2 = encodedLengthSize(signerSequenceContentEncodedLength);
      int signerSequenceMasterLength = SIGNED_ENVELOPED_OID.length + signerSequenceEncodedLength2;

      writeTagAndLength(0x30, signerSequenceMasterLength);
      write(SIGNED_ENVELOPED_OID);
      writeTagAndLength((byte) 0xA0, signerSequenceContentEncodedLength);
      writeTagAndLength(0x30, signerSequenceContentLength);
      write(VERSION_ONE_ENCODED);
      writeTagAndLength(0x31, signerSequenceEncodedLength);
      writeTagAndLength(0x30, signerSequenceLength);
      write(INTEGER_PREFIX);
      write(serialNumber);
      write(ALGORITHM_PARAMS);
      // 0x04 is the OCTET STRING tag, so the digest here and the signature at the end are written
      // as raw bytes after their lengths.
      writeTagAndLength(0x04, digest.length);
      write(digest);
      write(MD_ALGORITHM_SET);

      writeTagAndLength(0x30, signerLength);
      write(VERSION_BYTES);
      write(ALGORITHM_OID);
      write(encodedIssuer);

      writeTagAndLength((byte) 0x80, encodedCert.length);
      write(encodedCert);

      writeTagAndLength((byte) 0xA0, authenticatedAttributes.length);
      write(authenticatedAttributes);
      writeTagAndLength(0x31, taggedEncryptedContentLength);
      writeTagAndLength(0x30, encryptedContentLength);
      write(VERSION_ONE_ENCODED);
      write(signedAttsBytes);
      write(MD_ALGORITHM_SET);
      write(ATTRIBUTE_ALGORITHM_PARAMS);
      writeTagAndLength(0x04, signature.length);
      write(signature);

      return toByteArray();
   }


}

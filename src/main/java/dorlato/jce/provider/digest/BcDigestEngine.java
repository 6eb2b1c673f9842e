/*
 * Wraps one BouncyCastle Digest behind MessageDigestEngine. forName picks the algorithm, the
 * update methods feed the digest, and digestInto or digest finish it. Each finish goes through
 * doFinal, which also resets the BouncyCastle digest for the next message.
 */
package dorlato.jce.provider.digest;

import dorlato.xcrypto.MessageDigestEngine;

import java.security.DigestException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.Memoable;

/**
 * Digest engine handing on to a BouncyCastle digest (MD2, MD5, SHA-1, SHA-256, SHA-384, SHA-512).
 */
public class BcDigestEngine extends MessageDigestEngine {

  private final Digest digest;

  private BcDigestEngine(Digest digest) {
    this.digest = digest;
  }

  /** Returns the engine for a standard name, or null when the name is not one of these. */
  public static BcDigestEngine forName(String name) {
    // Case and hyphens are ignored, so "sha-256" becomes "SHA256"; "SHA" on its own is taken as
    // SHA-1.
    String n = name.toUpperCase().replace("-", "");
    if (n.equals("MD2")) return new BcDigestEngine(new MD2Digest());
    if (n.equals("MD5")) return new BcDigestEngine(new MD5Digest());
    if (n.equals("SHA1") || n.equals("SHA")) return new BcDigestEngine(new SHA1Digest());
    if (n.equals("SHA256")) return new BcDigestEngine(new SHA256Digest());
    if (n.equals("SHA384")) return new BcDigestEngine(new SHA384Digest());
    if (n.equals("SHA512")) return new BcDigestEngine(new SHA512Digest());
    return null;
  }

  @Override
  protected void reset() {
    digest.reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Copies the running state through Memoable, so the clone and this engine carry on separately
    // from the same point.
    return new BcDigestEngine((Digest) ((Memoable) digest).copy());
  }

  @Override
  protected void updateByte(byte input) {
    digest.update(input);
  }

  @Override
  protected void updateBytes(byte[] input, int offset, int len) {
    digest.update(input, offset, len);
  }

  @Override
  protected int digestInto(byte[] buffer, int bufOfs, int len) throws DigestException {
    // The length check comes before doFinal, which writes the full digest size starting at bufOfs.
    if (len < digest.getDigestSize()) {
      throw new DigestException("output buffer too small");
    }
    return digest.doFinal(buffer, bufOfs);
  }

  @Override
  protected byte[] digest() {
    // Sized to the algorithm's output, for example 32 bytes for SHA-256.
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }

  @Override
  protected int getDigestLength() {
    return digest.getDigestSize();
  }
}

/*
 * Abstract digest back end: updateByte and updateBytes feed data, digest or digestInto yields the
 * hash, reset clears the state, and getDigestLength gives the output size.
 */
package dorlato.xcrypto;

import java.security.DigestException;

/**
 * engine of a message digest
 */
public abstract class MessageDigestEngine {


  protected abstract void reset();


  @Override
  public abstract Object clone() throws CloneNotSupportedException;


  protected abstract void updateByte(byte input);


  protected abstract void updateBytes(byte[] input, int offset, int len);


  protected abstract int digestInto(byte[] buffer, int bufOfs, int len) throws DigestException;


  protected abstract byte[] digest();


  protected abstract int getDigestLength();


}

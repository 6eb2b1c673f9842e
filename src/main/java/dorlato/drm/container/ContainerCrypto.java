/*
 * Provides static helpers for the container format: string and key wrapping, HMACs, password-based
 * encryption, random keys and IVs, and decryption of an encrypted ZIP container back into a plain
 * ZIP stream. Each wrap helper prepends a fixed type prefix to the caller's key, so a value can
 * only be unwrapped by the helper that uses the same prefix. Each wrap result is Base64 text, and
 * failures are rethrown as RuntimeException. decryptArchive reads the container strictly in stream
 * order: header, encrypted header map, then each encrypted ZIP header interleaved with copied file
 * data.
 */
package dorlato.drm.container;

import dorlato.crypto.engine.CryptoHelper;
import dorlato.util.Base642;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static and build on the inherited CryptoHelper primitives, so no instance state
 * exists apart from the shared verbose flag.
 */
public class ContainerCrypto extends CryptoHelper {

  // ZIP signatures: local file header, central directory header,
  // end of central directory record
  public static byte[] LOCAL_HEADER_SIG = new byte[]{0x50, 0x4b, 0x03, 0x04};
  public static byte[] CENTRAL_HEADER_SIG = new byte[]{0x50, 0x4b, 0x01, 0x02};
  public static byte[] END_RECORD_SIG = new byte[]{0x50, 0x4b, 0x05, 0x06};

  /**
   * When set, decryptArchive prints progress to standard output, including the IV, the decrypted
   * header map and hex dumps of each decrypted header.
   */
  public static boolean verbose;

  /**
   * Decrypts with SEED for the algorithm numbers 1 and 5, with AES for 2, 4, 6 and 7.
   * Any other number fails.
   */
  private static byte[] decryptContent(int ceAlgNum, byte[] ceKeyBytes, byte[] ceIvBytes,
                                       byte[] encryptBs, int encBsOfs, int encBsLen) {

    byte[] decryptB = null;

    try {

      // The algorithm number comes from decryptArchive's header, so a header character '2' selects
      // AES and '5' selects SEED.
      switch (ceAlgNum) {
        case 1:
        case 5:
          decryptB = CryptoHelper._seed_decrypt(ceKeyBytes, ceIvBytes, encryptBs, encBsOfs, encBsLen);
          break;
        case 2:
        case 4:
        case 6:
        case 7:
          decryptB = CryptoHelper._aes_decrypt(ceKeyBytes, ceIvBytes, encryptBs, encBsOfs, encBsLen);
          break;
        default:
          throw new IllegalArgumentException("invalid ce-alg: " + ceAlgNum);
      }
    }
    catch (Exception e) {
      // This also catches the IllegalArgumentException thrown for an unknown number, so callers
      // only ever see IllegalStateException from this method.
      throw new IllegalStateException("content decryption failed : " + e);
    }

    return decryptB;
  }

  // one header-map line: index:offset,length
  private static class HeaderEntry {
    /**
     * Parsed from the map line but not read by decryptArchive.
     */
    int index;
    /**
     * Absolute position of this entry's encrypted block in the container stream, counted from its
     * first byte including the 10-byte header.
     */
    int offset;
    /**
     * Size in bytes of this entry's encrypted block.
     */
    int length;
  }

  /**
   * Inverse of encryptFtkSkey: both use the same type prefix, so only a value wrapped with the
   * same encryptKey decrypts.
   */
  public static String decryptFtkSkey(String encryptKey, String base64EncryptedFtkSkey) {
    String encryptType = "BTW::IDS::FTK-SKEY::";
    String ftkSkey = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedFtkSkey);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);

      // Uses the platform default charset, which must match the one used by getBytes when the
      // value was wrapped.
      ftkSkey = new String(decryptBs);
    }
    catch (Exception e) {
      // The wrapped exception carries only the original exception's string form as its message.
      throw new RuntimeException("" + e);
    }
    return ftkSkey;
  }

  /**
   * Wraps cekInfo under the CEK-INFO prefix and is reversed by decryptCekInfo.
   */
  public static String encryptCekInfo(String encryptKey, String cekInfo) {
    String encryptType = "BTW::IDS::CEK-INFO::";
    String base64EncryptedCek = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, cekInfo.getBytes());
      base64EncryptedCek = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedCek;
  }

  /**
   * The MAC key is the prefix joined with encryptKey, and the message is encryptContent's
   * default-charset bytes.
   */
  public static String hmacPasswd(String encryptKey, String encryptContent) {
    String encryptType = "BTW::IDS::HMAC-PASSWD::";
    String base64Hmac = null;

    try {
      byte[] macBs = _mac((encryptType + encryptKey).getBytes(), encryptContent.getBytes());
      base64Hmac = Base642.encode(macBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64Hmac;
  }
  /**
   * Wraps a resource id under the RESID prefix and is reversed by decryptResId.
   */
  public static String encryptResId(String encryptKey, String resId) {
    String encryptType = "BTW::IDS::RESID::";
    String base64EncryptedResId = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, resId.getBytes());
      base64EncryptedResId = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedResId;
  }

  /**
   * Inverse of encryptIdexSkey, using the same IDEX-SKEY prefix.
   */
  public static String decryptIdexSkey(String encryptKey, String base64EncryptedIdexSkey) {
    String encryptType = "BTW::IDS::IDEX-SKEY::";
    String idexSkey = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedIdexSkey);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);

      idexSkey = new String(decryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return idexSkey;
  }

  /**
   * Builds a random string by Base64-encoding maxCharCount random bytes and keeping only the
   * leading characters.
   */
  public static String randomString(int maxCharCount, boolean isUrlFriendly) {
    byte[] randomBs = _prngNextBytes(maxCharCount);
    String base64Rv = Base642.encode(randomBs);
    // Keeps exactly maxCharCount characters, so the returned length never depends on the encoder's
    // padding.
    String rv = base64Rv.substring(0, maxCharCount);

    if (isUrlFriendly) {
      // Maps '+' to 'X' and '/' to 'O', so a URL-friendly result holds only letters and digits
      // apart from any '=' that survives the cut.
      rv = rv.replaceAll("\\+", "X").replaceAll("/", "O");
    }
    return rv;
  }

  /**
   * Counterpart of decryptFtkSkey, sharing its FTK-SKEY prefix.
   */
  public static String encryptFtkSkey(String encryptKey, String ftkSkey) {
    String encryptType = "BTW::IDS::FTK-SKEY::";
    String base64EncryptedFtkSkey = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, ftkSkey.getBytes());
      base64EncryptedFtkSkey = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedFtkSkey;
  }

  /**
   * The key material joins encryptKey and idexSkey with "::", so both must match to reverse the
   * value.
   */
  public static String encryptIdexAckVc(String encryptKey, String idexSkey, String ftkSkey) {
    String encryptType = "BTW::IDS::IDEX-ACK-VC::";
    String base64EncryptedAckVc = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey + "::" + idexSkey, ftkSkey.getBytes());
      base64EncryptedAckVc = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedAckVc;
  }

  /**
   * The passphrase is param, policy and key joined with "::", and pbeDecryptBytes must rebuild it
   * with the same three values in the same order.
   */
  public static String pbeEncryptString(String protectParam, String protectPolicy, String protectKey, byte[] toEncrypt) {
    try {
      return Base642.encode(_pbeEncrypt(protectParam + "::" + protectPolicy  + "::" + protectKey , toEncrypt));
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException("" + e);
    }

  }

  /**
   * Takes raw key bytes rather than a string, and decryptKekPriv returns bytes, so no charset
   * conversion is involved.
   */
  public static String encryptKekPriv(String encryptKey, byte[] keyPkcs8Bytes) {
    String encryptType = "BTW::IDS::KEK-PRIV::";
    String base64EncryptedKekPriv = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, keyPkcs8Bytes);
      base64EncryptedKekPriv = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedKekPriv;
  }

  /**
   * The MAC key combines the prefix, authNumber and ftToken, so changing either of the last two
   * changes the result.
   */
  public static String hmacFt(byte[] encryptBytes, String authNumber, String ftToken) {
    String encryptType = "BTW::IDS::HMAC-FT::";
    String base64Hmac = null;

    try {
      byte[] macBs = _mac((encryptType + authNumber + "::" + ftToken) .getBytes(), encryptBytes);
      base64Hmac = Base642.encode(macBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64Hmac;
  }

  /**
   * Decrypts a container stream into a plain ZIP stream.
   * The stream starts with a 10-byte header: a 6-byte mark whose fifth character is the
   * content-encryption algorithm number, followed by the big-endian length of the encrypted
   * header map. The decrypted header map holds one "index:offset,length" line per encrypted
   * ZIP header; the file data between the headers is copied as is.
   */
  public static void decryptArchive(InputStream encryptEntryStream
          , byte[] ceKeyBytes, byte[] ceIvBytes, OutputStream outputStream) throws IOException {

    // Length of the mark, which is followed by a 4-byte map length, giving a 10-byte header.
    final int mLEN = 6;
    byte[] headerBs = readFully(encryptEntryStream, (mLEN + 4));

    // Only the single character at position 4 is parsed, so the algorithm number is always one
    // decimal digit, and a non-digit throws NumberFormatException.
    int ceAlgNum = Integer.parseInt(new String(headerBs, 4/*offset*/, 1));

    // Big-endian assembly: map-length bytes 00 00 01 20 give 288.
    int mapInfoMaxlen = (headerBs[mLEN] & 0xff) << 24 | (headerBs[mLEN + 1] & 0xff) << 16
            | (headerBs[mLEN + 2] & 0xff) << 8 | headerBs[mLEN + 3] & 0xff;

    if(verbose) {
      System.out.println("[*] header-mark-info : " + new String(headerBs, 0, mLEN) + ", len=" + mapInfoMaxlen + "");
    }

    byte[] encMapInfoBs = readFully(encryptEntryStream, mapInfoMaxlen);
    // Tracks the absolute stream position in step with every read, so it can be compared with the
    // map offsets. With a 288-byte map it starts at 298.
    int nextEntryStreamOfs = headerBs.length + mapInfoMaxlen;
    byte[] decMapInfoBs = decryptContent(ceAlgNum, ceKeyBytes, ceIvBytes,
            encMapInfoBs, 0, encMapInfoBs.length);

    if(verbose) {
      System.out.println("[*] decryption CEKEY : " + ceKeyBytes.length + " bytes");
      System.out.println("[*] decryption CEIV  : " + HexCodec.toHex(ceIvBytes));
      System.out.println("[*] decryption decMap: " + HexCodec.toHex(decMapInfoBs));
      System.out.println("[*] decryption header-map-info : -->\n" + new String(decMapInfoBs).trim() + "\n<--\n");
    }


    // Each line reads "index:offset,length". For example, "3:1346,48" gives index 3, offset 1346
    // and length 48.
    BufferedReader headerItems = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decMapInfoBs)));
    String headerItem = null;;
    List<HeaderEntry> headerEntries = new ArrayList<>();

    // A blank line ends the map, so any text after it is ignored.
    while((headerItem = headerItems.readLine()) != null) {
      if(headerItem.trim().length() == 0) {
        break;
      }
      String[] spl = headerItem.split(":");
      // A first field of "null0" is read as index 0.
      if(spl[0].equals("null0")) {
        spl[0] = "0";
      }
      String[] spl2 = spl[1].split(",");

      HeaderEntry headerEntry = new HeaderEntry();
      headerEntry.index = Integer.parseInt(spl[0].trim());
      headerEntry.offset = Integer.parseInt(spl2[0].trim());
      headerEntry.length = Integer.parseInt(spl2[1].trim());

      headerEntries.add(headerEntry);
    }


    for(int i = 0 ; i < headerEntries.size() ; i++) {
      HeaderEntry curEntry = headerEntries.get(i);
      String logg = "[*] decrypt content(" + i + "/" + headerEntries.size() + ").. ";

      // local-file-header
      byte[] encryptLfh = readFully(encryptEntryStream, curEntry.length);
      // Example: after a 48-byte header read at position 298, this becomes 346.
      nextEntryStreamOfs += curEntry.length;
      if(verbose) {
        System.out.println(logg + "read LFH, offset: " + curEntry.offset + ", length: " + curEntry.length);
      }

      byte[] cematBs = decryptContent(ceAlgNum, ceKeyBytes, ceIvBytes, encryptLfh, 0 /*offset*/, encryptLfh.length);
      if(verbose) {
        System.out.println(logg + " --> decrypt LFH : " + HexCodec.toHexDump(cematBs));
      }

      byte[] headSigBs = ByteArrays.subArray(cematBs, 0, 4);
      if(Arrays.equals(headSigBs, LOCAL_HEADER_SIG)) {
        // Bit 3 is checked on the decrypted header, because the data descriptor was encrypted
        // together with it as one block.
        boolean hasDd = hasDataDescriptor(cematBs);
        if(verbose)
          System.out.println(logg + " --> has DD: " + hasDd);
        byte[] ddBs = null;

        if (hasDd) {
          byte[][] splVectors = splitTrailer(cematBs);
          cematBs = splVectors[0];  //  local-file-header
          ddBs = splVectors[1];   //  data descriptor
        }
        // Writes the header without its descriptor, so the output keeps ZIP order: header, file
        // data, then descriptor.
        outputStream.write(cematBs);

        HeaderEntry nextHeaderEntry = headerEntries.get(i + 1);
        // The file data fills the gap up to the next entry's offset. With the position at 346 and
        // a next offset of 1346, 1000 bytes are copied unchanged.
        int encryptFileDataLen = nextHeaderEntry.offset - nextEntryStreamOfs;
        byte[] encryptFileData = readFully(encryptEntryStream, encryptFileDataLen);
        nextEntryStreamOfs += encryptFileDataLen;
        outputStream.write(encryptFileData);
        if(verbose) {
          System.out.println(logg + " --> fileData: " + encryptFileDataLen + " bytes");
        }

        if (hasDd) {
          // Written after the file data, where a ZIP reader expects a data descriptor.
          outputStream.write(ddBs);
          if(verbose) {
            System.out.println(logg + " --> DD: " + HexCodec.toHexDump(ddBs));
          }
        }
      }
      else if(Arrays.equals(headSigBs, CENTRAL_HEADER_SIG)) {
        outputStream.write(cematBs);
        if(verbose) {
          System.out.println(logg + "CD has handled !");
        }
      }
      else if(Arrays.equals(headSigBs, END_RECORD_SIG)) {
        outputStream.write(cematBs);

        if(verbose) {
          System.out.println(logg + "EOCDR has handled !");
        }
      }
      else {
        // Any decrypted block that does not start with one of the three signatures stops the whole
        // decryption.
        throw new IllegalArgumentException("invalid LFH (" + i + ") : " + HexCodec.toHexDump(headSigBs));
      }
    }
  }

  /**
   * Thin wrapper that returns length bytes from the inherited random generator.
   */
  public static byte[] randomBytes(int length) {
    return _prngNextBytes(length);
  }

  /**
  Reads exactly 'length' bytes from 'inputStream' and returns them as a new byte array.
  Throws {@link EOFException} if the stream ends before that.
   */
  private static byte[] readFully(InputStream inputStream, int length) throws IOException {
    if (length < 0) {
      throw new IOException("invalid length (" + length + ")");
    }

    // the buffer grows with the bytes actually read, not with the requested length
    final int chunkSize = 8192;
    // Starts at most 8192 bytes large, so a huge length read from a corrupt header does not
    // allocate up front.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, chunkSize));
    byte[] chunk = new byte[chunkSize];
    int offset = 0;

    // a single read may return fewer bytes than requested
    int numRead = 0;
    // Example: a length of 20000 reads at most 8192, 8192, then 3616 bytes. A return of -1 ends
    // the loop early.
    while(offset < length && (numRead = inputStream.read(chunk, 0, Math.min(chunk.length, length - offset))) >= 0) {
      bytes.write(chunk, 0, numRead);
      offset += numRead;
    }

    // Reached when the stream ended first, and offset then reports how many bytes did arrive.
    if (offset < length) {
      throw new EOFException("invalid eof reached (" + offset + ")");
    }

    return bytes.toByteArray();
  }

  /**
   * Each SEED or AES128 name yields 16 random bytes and each AES256 name yields 32. The
   * "-ZIP-HEADER" variants produce the same key sizes as their plain forms.
   */
  public static byte[] generateKey(String ceAlg) {
    byte[] ceKeyBs = null;

    // seed-128
    if (ceAlg.equalsIgnoreCase("SEED-CBC") || ceAlg.equalsIgnoreCase("SEED-CBC-ZIP-HEADER")) {
      ceKeyBs = _prngNextBytes(16);
    }
    // aes-128
    else if (ceAlg.equalsIgnoreCase("AES128-CBC") || ceAlg.equalsIgnoreCase("AES128-CBC-ZIP-HEADER")) {
      ceKeyBs = _prngNextBytes(16); // 16 == 128bits
    }
    // aes-256
    else if (ceAlg.equalsIgnoreCase("AES256-CBC") || ceAlg.equalsIgnoreCase("AES256-CBC-ZIP-HEADER")) {
      ceKeyBs = _prngNextBytes(32); // 32 == 256bits
    }
    else {
      throw new IllegalArgumentException("invalid ce-alg: " + ceAlg);
    }

    return ceKeyBs;
  }

  /**
   * Rebuilds the passphrase exactly as pbeEncryptString does and returns the first element of the
   * inherited decryption result.
   */
  public static byte[] pbeDecryptBytes(String protectParam, String protectPolicy, String protectKey, String cipherText) {
    try {

      Object[] arrays = _pbeDecrypt(protectParam + "::" + protectPolicy  + "::" + protectKey , Base642.decode(cipherText));
      // Only the first array element is used, so any other values returned by _pbeDecrypt are
      // dropped.
      return (byte[]) arrays[0];
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException("" + e);
    }
  }

  /**
  Splits a decrypted local-file-header block into the header and its trailing 16-byte data descriptor.

  @param lfhAll local-file-header followed by the data descriptor.
  @return the header bytes and the data descriptor bytes.
   */
  private static byte[][] splitTrailer(byte[] lfhAll) {
    // Assumes the descriptor is the last 16 bytes. A 62-byte block splits into a 46-byte header
    // and a 16-byte descriptor.
    byte[] dd = ByteArrays.subArrayFrom(lfhAll, lfhAll.length - 16);
    byte[] _lfhAll = ByteArrays.subArray(lfhAll, 0, lfhAll.length - 16);

    return new byte[][] { _lfhAll, dd };
  }

  /**
   * Always uses the URL-friendly replacement, so '+' and '/' never appear.
   */
  public static String randomAlphanumeric(int maxCharCount) {
    return randomString(maxCharCount, true);
  }

  /**
   * Counterpart of decryptIdexSkey, sharing its IDEX-SKEY prefix.
   */
  public static String encryptIdexSkey(String encryptKey, String idexSkey) {
    String encryptType = "BTW::IDS::IDEX-SKEY::";
    String base64EncryptedIdexSkey = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, idexSkey.getBytes());
      base64EncryptedIdexSkey = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedIdexSkey;
  }

  /**
   * Checks bit 3 of the local file header's general purpose bit flag, which marks
   * a data descriptor following the file data.
   */
  private static boolean hasDataDescriptor(byte[] lfhAll) {
    final int offset = 6;
    // In a ZIP local file header, byte 6 is the low byte of the general purpose bit flag. A value
    // of 0x08 returns true and 0x00 returns false.
    byte b6 = lfhAll[offset];

    // general purpose bit flag, low byte
    // bitmask : 0000_1000 == 0x08
    int b = (b6 & 0x08) ;
    return b != 0;
  }

  /**
   * All six accepted names get a 16-byte IV, the block size of both SEED and AES. Any other name
   * throws.
   */
  public static byte[] generateIv(String ceAlg) {
    byte[] ceIvBs = null;

    if (ceAlg.equalsIgnoreCase("SEED-CBC")
            || ceAlg.equalsIgnoreCase("AES128-CBC")
            || ceAlg.equalsIgnoreCase("AES256-CBC")
            || ceAlg.equalsIgnoreCase("SEED-CBC-ZIP-HEADER")
            || ceAlg.equalsIgnoreCase("AES128-CBC-ZIP-HEADER")
            || ceAlg.equalsIgnoreCase("AES256-CBC-ZIP-HEADER")) {
      ceIvBs = _prngNextBytes(16);
    }
    else {
      throw new IllegalArgumentException("invalid ce-alg: " + ceAlg);
    }
    return ceIvBs;
  }

  /**
   * Same scheme as hmacPasswd but with its own prefix, so the two never produce the same MAC for
   * equal inputs.
   */
  public static String hmacSysinfo(String encryptKey, String encryptContent) {
    String encryptType = "BTW::IDS::HMAC-SYSINFO::";
    String base64Hmac = null;

    try {
      byte[] macBs = _mac((encryptType + encryptKey).getBytes(), encryptContent.getBytes());
      base64Hmac = Base642.encode(macBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64Hmac;
  }

  /**
   * Inverse of encryptKekPriv. Unlike most helpers here, it prints the stack trace before
   * rethrowing.
   */
  public static byte[] decryptKekPriv(String encryptKey, String base64EncryptedKek) {
    String encryptType = "BTW::IDS::KEK-PRIV::";
    byte[] keyPkcs8Bytes = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedKek);
      keyPkcs8Bytes = _decrypt(encryptType, encryptKey, encryptBs);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("" + e);
    }
    return keyPkcs8Bytes;
  }

  /**
   * Reversed by decryptPasswd. It is distinct from encryptKsPasswd because the two prefixes
   * differ.
   */
  public static String encryptPasswd(String encryptKey, String passwd) {
    String encryptType = "BTW::IDS::PASSWD::";
    String encryptedPasswd = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, passwd.getBytes());
      encryptedPasswd = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return encryptedPasswd;
  }
  /**
   * Wraps vbKey under the IDEX-SCK-VB prefix. It has no shown inverse in this class.
   */
  public static String encryptIdexSckVb(String encryptKey, String vbKey) {
    String encryptType = "BTW::IDS::IDEX-SCK-VB::";
    String encryptIdexSckVb = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, vbKey.getBytes());
      encryptIdexSckVb = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return encryptIdexSckVb;
  }
  /**
   * Reversed only by decryptKsPasswd, which uses the same KS-PASSWD prefix.
   */
  public static String encryptKsPasswd(String encryptKey, String userInputPasswd) {
    String encryptType = "BTW::IDS::KS-PASSWD::";
    String base64EncryptedPasswd = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, userInputPasswd.getBytes());
      base64EncryptedPasswd = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return base64EncryptedPasswd;
  }

  public static String decryptPasswd(String encryptKey, String base64EncryptedPasswd) {
    String encryptType = "BTW::IDS::PASSWD::";
    String passwd = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedPasswd);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);
      passwd = new String(decryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return passwd;
  }

  /**
   * Same scheme as encryptIdexSckVb but under the IDEX-SCK-VH prefix.
   */
  public static String encryptIdexSckVh(String encryptKey, String vhKey) {
    String encryptType = "BTW::IDS::IDEX-SCK-VH::";
    String encryptIdexSckVh = null;

    try {
      byte[] encryptBs = _encrypt(encryptType, encryptKey, vhKey.getBytes());
      encryptIdexSckVh = Base642.encode(encryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return encryptIdexSckVh;
  }

  /**
   * Inverse of encryptResId, decoding the value with the platform default charset.
   */
  public static String decryptResId(String encryptKey, String base64EncryptedResId) {
    String encryptType = "BTW::IDS::RESID::";
    String resId = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedResId);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);
      resId = new String(decryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return resId;
  }
  /**
   * Inverse of encryptCekInfo, using the CEK-INFO prefix.
   */
  public static String decryptCekInfo(String encryptKey, String base64EncryptedCekInfo) {
    String encryptType = "BTW::IDS::CEK-INFO::";
    String cekInfo = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedCekInfo);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);
      cekInfo = new String(decryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return cekInfo;
  }

  /**
   * Inverse of encryptKsPasswd. A value from encryptPasswd will not decrypt here because the
   * prefixes differ.
   */
  public static String decryptKsPasswd(String encryptKey, String base64EncryptedPasswd) {
    String encryptType = "BTW::IDS::KS-PASSWD::";
    String passwd = null;

    try {
      byte[] encryptBs = Base642.decode(base64EncryptedPasswd);
      byte[] decryptBs = _decrypt(encryptType, encryptKey, encryptBs);
      passwd = new String(decryptBs);
    }
    catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    return passwd;
  }
}

/*
 * Checks that a crypto-module jar is intact and signed. It finds the jar either as a file or as a
 * stream returned by a static method called by reflection. It reads three META-INF entries: a
 * to-be-signed listing of entry names and Base64 SHA-1 digests, a signature, and a certificate.
 * Every other file entry is hashed and matched against that listing. Only after every entry
 * matches does it check the signature over the listing, using the RSA key taken from the
 * certificate. The archive is read twice: once to pull out the three entries, and once to walk
 * every entry.
 */
package dorlato.signing;

import dorlato.x509.Certificate3;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.xcrypto.ModuleStatus;
import dorlato.xcrypto.Signer;
import dorlato.util.Base642;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xutil.ZipUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class JarVerifier implements ModuleLocator {
  /**
   * Selects how verify and the readers interpret their Object argument: FILE_TYPE expects a File,
   * and RESOURCE_TYPE expects a String[] of class name and method name.
   */
  public static final int FILE_TYPE = 0x01;
  public static final int RESOURCE_TYPE = 0x02;
  
  /**
   * Has the public static no-argument shape that invokeResourceStream calls, so it can be named as
   * a resource method; FileInputStream throws FileNotFoundException when the file is absent.
   */
  public static InputStream openDevJar() throws Exception {

    System.out.println(" - [*] getResourceInMyEnv() invoked..");    
    File f = new File("e:/work/eclipse_ws/BTW-Crypto/release/jar/dorlato4jce-kcmv.jar");
    System.out.println(" - [*] getResourceInMyEnv() exists ? : " + f.exists());
    return new FileInputStream(f);
  }
  
  /**
   * Calls a public static no-argument method of the named class and casts its result; any
   * reflection or cast failure becomes a RuntimeException carrying only the exception's text.
   */
  private InputStream invokeResourceStream(String cname, String mname) {
    InputStream result = null;
    try {
      Class klass = Class.forName(cname);
      Method method = klass.getMethod(mname, null);
      result = (InputStream) method.invoke(null, null);
    } catch (Exception e) {
      throw new RuntimeException("" + e);
    }
    
    return result;    
  }

  /**
   * Returns every archive item for the full digest walk in verify; for RESOURCE_TYPE the stream is
   * closed in finally, and errors from close are swallowed.
   */
  private List readEntries(int mtype, Object p) throws IOException {
    
    if (mtype == FILE_TYPE) {
      File f = (File) p;
      if (!f.exists()) {
        throw new FileNotFoundException("crypto-module is not found : dorlato4jce-kcmv.jar");      
      }
      return ZipUtil.readZipFile(f);   
      
    } else if (mtype == RESOURCE_TYPE) {  
      String[] vs = (String[]) p;
      String cname = vs[0];
      String mname = vs[1];
      
      InputStream istm = null;
      try {
        istm = invokeResourceStream(cname, mname);        
        if (istm == null) {
          String message = "crypto-module-resource is invalid : " + cname + " - " + mname + "()";
          throw new IllegalArgumentException(message);          
        }
        return ZipUtil.readZipItems(istm);
      } finally {
        try {
          if (istm != null)
            istm.close();
        } catch (Exception ign) {
        }          
      }
      
    } else {
      String message = "invalid rsc-type : "+ mtype;
      throw new IllegalArgumentException(message);
    }    
  }
  
  /**
   * Same source selection and stream handling as readEntries, but fills the caller's map instead
   * of returning a list.
   */
  private void readEntriesInto(int mtype, Object p, Map map) throws IOException {
    if (mtype == FILE_TYPE) {
      File f = (File) p;
      if (!f.exists()) {
        throw new FileNotFoundException("crypto-module is not found : dorlato4jce-kcmv.jar");      
      }
      ZipUtil.readZipToMap(f, map);   
      
    } else if (mtype == RESOURCE_TYPE) {  
      String[] vs = (String[]) p;
      String cname = vs[0];
      String mname = vs[1];
      
      InputStream istm = null;
      try {
        istm = invokeResourceStream(cname, mname);        
        if (istm == null) {
          String message = "crypto-module-resource is invalid : " + cname + " - " + mname + "()";
          throw new IllegalArgumentException(message);          
        }
        ZipUtil.readZipStreamToMap(istm, map);
        
      } finally {
        try {
          if (istm != null)
            istm.close();
        } catch (Exception ign) {
        }          
      }
      
    } else {
      String message = "invalid rsc-type : "+ mtype;
      throw new IllegalArgumentException(message);
    }
    
  }
  
  /**
   * The argument "ext", in any case, runs the default lookup; anything else is taken as a jar
   * path. No arguments prints usage and exits with status 0.
   */
  public static void main(String[] args) throws Exception {
    
    if (args.length == 0) {
      System.out.println("* usage: java dorlato.test.cs.CodeVerifier EXT|JAR_FILE");
      System.out.println("     eg. java dorlato.test.cs.CodeVerifier EXT");
      System.out.println("     eg. java dorlato.test.cs.CodeVerifier release/jar/dorlato4jce-kcmv.jar");
      System.exit(0);
    }
    ModuleStatus.getInstance().setMode(true);
    
    boolean result;
    if (args[0].equalsIgnoreCase("ext")) {
      result = new JarVerifier().verifyDefault();
      
    } else {
      File f = new File(args[0]);
      result = new JarVerifier().verify(FILE_TYPE, f);
    }
    
    System.out.println(" -> verification result : " + result);
    
  }

  /**
   * Tries three sources in order: a directory from a system property, a reflection target from
   * another property, then each directory of the module search path. The first jar found wins.
   */
  public boolean verifyDefault() throws FileNotFoundException, IOException,
      IllegalArgumentException, InvalidKeyException, SignatureException {
    
    String jarpath = System.getProperty("btwcrypto.jar.path");
    if (jarpath != null) {
      File f = new File(jarpath, "dorlato4jce-kcmv.jar");
      // If the property is set but the jar is not in that directory, the lookup falls through to
      // the next source rather than failing.
      if (f.exists()) {
        return verify(FILE_TYPE, f);          
      }
    }
    
    String resra = System.getProperty("btwcrypto.jar.resource-by-reflection");
    if (resra != null) {
      // The property names class and method split at the last dot, so "a.b.Res.open" gives class
      // "a.b.Res" and method "open"; no dot, or a leading dot, is rejected.
      int dot = resra.lastIndexOf(".");
      if (dot <= 0) {
        throw new IllegalArgumentException("illegal resource for reflection: " + resra);          
      }
      return verify(RESOURCE_TYPE, new String[] {
          resra.substring(0, dot), resra.substring(dot + 1)
      });
    }
    
    StringTokenizer stz = new StringTokenizer(ModuleLocator.MODULE_SEARCH_PATH , File.pathSeparator);
    String fp;
    while (stz.hasMoreTokens()) {
      fp = stz.nextToken();
      File f = new File(fp, "dorlato4jce-kcmv.jar");
      if (f.exists()) {          
        return verify(FILE_TYPE, f);          
      }
    }
    throw new FileNotFoundException("crypto-module is not found : dorlato4jce-kcmv.jar");
  }

  public boolean verify(int mtype, Object p) throws FileNotFoundException, IOException,
      IllegalArgumentException, InvalidKeyException, SignatureException {
    
    // The three keys are seeded with null, so any entry that the read leaves null trips one of the
    // required-entry checks below.
    Map entryMap = new HashMap();    
    // META-INF/
    entryMap.put("META-INF/BTW-CRYPTO.TBS", null);
    entryMap.put("META-INF/BTW-CRYPTO.SIG", null);
    entryMap.put("META-INF/BTW-CRYPTO.CERT", null);
    
    readEntriesInto(mtype, p, entryMap);
    
    byte[] tbs = (byte[]) entryMap.get("META-INF/BTW-CRYPTO.TBS");
    byte[] sig = (byte[]) entryMap.get("META-INF/BTW-CRYPTO.SIG");
    byte[] cert = (byte[]) entryMap.get("META-INF/BTW-CRYPTO.CERT");

    if (tbs == null)
      throw new IllegalArgumentException("jar-entry required: META-INF/BTW-CRYPTO.TBS");
    if (sig == null)
      throw new IllegalArgumentException("jar-entry required: META-INF/BTW-CRYPTO.SIG");
    if (cert == null)
      throw new IllegalArgumentException("jar-entry required: META-INF/BTW-CRYPTO.CERT");
    
    BufferedReader errdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(tbs)));
    String line;
    Map keysha1ToName = new Hashtable();
    
    // A line starting with "Name: " gives an entry name, and the next line must hold a colon whose
    // trimmed remainder is that entry's expected digest; all other lines are skipped. The map is
    // keyed by name, not by digest.
    while ((line = errdr.readLine()) != null) {
      if (line.startsWith("Name: ")) {
        String classname = line.substring(line.indexOf(":") + 1).trim();
        line = errdr.readLine();
        if (line == null || line.indexOf(":") < 0l) 
          throw new IllegalArgumentException("illegal format: META-INF/BTW-CRYPTO.TBS");
        keysha1ToName.put(classname, line.substring(line.indexOf(":") + 1).trim());
        
      }      
    }    
    
    errdr.close();
    
    if (keysha1ToName.isEmpty())
      throw new IllegalArgumentException("illegal format: META-INF/BTW-CRYPTO.TBS");
    
    
    List zentries = readEntries(mtype, p);
    Iterator itr = zentries.iterator();
    // Directories and META-INF entries are skipped. Each remaining entry must be listed and must
    // match, and it is removed once matched. An entry name that appears twice therefore fails as
    // non-registered on its second occurrence.
    while (itr.hasNext()) {      
      ZipUtil.ZipItem item =(ZipUtil.ZipItem) itr.next();
      if (item.directory || item.name.startsWith("META-INF/"))
        continue;
      
      byte[] ba = CryptoDigest.create("SHA-1").digest(item.data);
      String bstr = Base642.encode(ba);
      
      String expectedSha1 = (String) keysha1ToName.get(item.name);
      if (expectedSha1 == null)
        throw new SignatureException("non-registered class: " + item.name);
      if (!expectedSha1.equals(bstr))
        throw new SignatureException("invalid class: " + item.name);     
      
      keysha1ToName.remove(item.name);
    }
    
    
    // Names still left were listed in the signed data but missing from the archive.
    if (!keysha1ToName.isEmpty()) {
      throw new SignatureException("removed class(es): " + keysha1ToName);
    }
    
    Certificate3 jcrt = new Certificate3("signerCert");
    jcrt.decode(cert);
    // The raw subject-public-key bytes from the certificate are handed directly to the RSA key
    // constructor.
    byte[] pko = (byte[]) jcrt.getTbsCertificate().getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
    
    
    BtRsaPublicKey signerKey = new BtRsaPublicKey(pko);
    
    Signer signer = Signer.create("SHA1withRSAandMGF1");
    signer.initVerify(signerKey);
    signer.update(tbs);
    // A bad signature yields false here, while digest mismatches above throw SignatureException.
    boolean isvalid = signer.verify(sig);
    return isvalid;
  }
  
}

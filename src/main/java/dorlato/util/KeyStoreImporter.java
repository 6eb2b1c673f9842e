/*
 * Command-line tool that adds a private key and its certificate to a JKS keystore file under an
 * alias. It registers a provider class by reflection and loads the keystore, starting empty if the
 * file cannot be opened. It then wraps the raw key bytes in a PKCS#8 PrivateKeyInfo marked as RSA,
 * decodes them with the RSA KeyFactory, and reads the X.509 certificate. It stores the key as one
 * entry with a one-certificate chain and writes the keystore back over the same file.
 */
package dorlato.util;

import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.x509.AlgorithmIdentifier;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

public class KeyStoreImporter
{
	public static final String keystoreType = "JKS";
	public static String	password		= "111111";
	public static String	keystoreFile	= "file.jks";
	public static String	keyFile;
	public static String	certFile;
	public static String	alias;
	
	public static void main(String[] args)
	{
		try
		{
			// five arguments are read below
			if(args.length < 5)
			{
				System.out
						.println("Usage: dorlato.util.ImportKeyStore jks_file password key_file cert_file alias");
				System.exit(1);
			}
			
			Security.addProvider((Provider)Class.forName("dorlato.jce.provider.DorlaToProvider").newInstance());
			
			int argidx = 0;
			keystoreFile = args[argidx++];
			password = args[argidx++];
			keyFile = args[argidx++];
			certFile = args[argidx++];
			alias = args[argidx++];
			
			KeyStore keyStore = KeyStore.getInstance(keystoreType);
			
			// A null, empty or blank password becomes null, and that same array is passed to load,
			// setKeyEntry and store.
			char[] passwordCharArray = password == null || password.trim().equals("") ? null : password.toCharArray();
			
			FileInputStream inStream = null;
			try
			{
				inStream = new FileInputStream(keystoreFile);
			}
			catch(Exception e)
			{
				System.out.println("Make new KeyStore: " + keystoreFile);
			}
			
			try
			{
				// When inStream is null, load creates an empty keystore, which is how a missing
				// file becomes a new one.
				keyStore.load(inStream, passwordCharArray);
			}
			finally
			{
				if(inStream != null)
				{
					inStream.close();
				}
			}
			System.out.println(" Load KeyStore from File: " + keystoreFile);
			
			FileInputStream keyStream = new FileInputStream(keyFile);
			byte[] buf;
			try
			{
				// The buffer is sized by available() and filled by a single read call.
				buf = new byte[keyStream.available()];
				keyStream.read(buf);
			}
			finally
			{
				keyStream.close();
			}
			
			// In PKCS#8 the privateKey octet string carries the algorithm-specific key, so the key
			// file must hold a DER RSAPrivateKey for the RSA decode to succeed.
			PrivateKeyInfo pki = new PrivateKeyInfo("pki");
			
			pki.setVersion(new IntegerType("ver", "0"));
			
			// 1.2.840.113549.1.1.1 is the rsaEncryption OID, given NULL parameters to match the
			// RSA KeyFactory used below.
			pki.setAlgorithm(AlgorithmIdentifier.createWithNullParams("pkAlg", "1.2.840.113549.1.1.1"));
			pki.setPrivateKey(new OctetStringType("pk", buf));
			
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pki.getEncoded());
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			
			System.out.println(" Load Key from File: " + keyFile);
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			FileInputStream certStream = new FileInputStream(certFile);
			X509Certificate cert;
			try
			{
				cert = (X509Certificate)certFactory.generateCertificate(certStream);
			}
			finally
			{
				certStream.close();
			}
			
			System.out.println(" Load Certificate from File: " + certFile);
			
			Certificate[] certChain = new Certificate[1];
			certChain[0] = (Certificate)cert;
			
			keyStore.setKeyEntry(alias, privateKey, passwordCharArray, certChain);
			
			System.out.println(" Set Key Entry : " + alias);
			
			// Save KeyStore
			FileOutputStream outStream = new FileOutputStream(keystoreFile);
			keyStore.store(outStream, passwordCharArray);
			outStream.close();
			System.out.println(" Save KetStore File: " + keystoreFile);
		}
		catch(Exception e)
		{
			// Failures are printed and the process exits with a failure status.
			e.printStackTrace();
			System.exit(1);
		}
	}
}

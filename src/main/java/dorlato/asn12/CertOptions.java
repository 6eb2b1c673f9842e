/*
 * Holds certificate options in package-visible fields; the constructor marks each one unset with
 * false, null, or -1 for the key-usage and path-length integers.
 */
package dorlato.asn12;

public class CertOptions
{
	boolean enabled;
	String alias;
	String subject;
	String issuer;
	int keyUsage;
	byte[] encoded;
	boolean critical;
	byte[] signatureBytes;
	int pathLength;
	byte[] extension;

	public CertOptions()
	{
		this.enabled = false;
		this.alias = null;
		this.subject = null;
		this.issuer = null;
		this.keyUsage = -1;
		this.encoded = null;
		this.critical = false;
		this.signatureBytes = null;
		this.pathLength = -1;
		this.extension = null;
	}
}

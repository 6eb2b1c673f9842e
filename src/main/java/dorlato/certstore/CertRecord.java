/*
 * Holds the data for one certificate entry of a CertManager: the certificate info, its root, the
 * owning manager, display fields, and the key bytes and file paths for the signing and
 * key-management keys. Each value is stored and returned unchanged through a setter and getter.
 * CertManager and ProviderDirectories read the certificate info to sign, look up, sort and filter
 * records.
 */
package dorlato.certstore;

public class CertRecord {
	/**
	 * Back reference to the owning manager; nothing in this class fills it in.
	 */
	private CertManager		manager;
	/**
	 * CertManager reads the subject name, algorithm and encoding from this, and
	 * ProviderDirectories reads the issuer and expiry, so those calls throw NullPointerException
	 * while it is unset.
	 */
	private dorlato.security.cert.X509CertInfo		certInfo;
	private String			name;
	private Object			value;
	private String			label;
	
	private dorlato.security.cert.X509CertInfo		rootCertInfo;
	private String 			tag;
	private Object 			extra;
	private String			type;

	// the files of the record in the store: the PBE-encrypted private keys and their paths
	private byte[]			signPrivateKey;
	private String			signPrivateKeyPath;
	private String			signCertPath;
	private dorlato.security.cert.X509CertInfo		kmCertInfo;
	private String			kmCertPath;
	private byte[]			kmPrivateKey;
	private String			kmPrivateKeyPath;

	/**
	 * Returns the stored array itself, so a caller's changes show through to the record.
	 */
	public byte[] getSignPrivateKey() {
		return signPrivateKey;
	}
	public void setSignPrivateKey(byte[] signPrivateKey) {
		this.signPrivateKey = signPrivateKey;
	}
	public String getSignPrivateKeyPath() {
		return signPrivateKeyPath;
	}
	public void setSignPrivateKeyPath(String signPrivateKeyPath) {
		this.signPrivateKeyPath = signPrivateKeyPath;
	}
	public String getSignCertPath() {
		return signCertPath;
	}
	public void setSignCertPath(String signCertPath) {
		this.signCertPath = signCertPath;
	}
	public dorlato.security.cert.X509CertInfo getKmCert() {
		return kmCertInfo;
	}
	public void setKmCert(dorlato.security.cert.X509CertInfo kmCertInfo) {
		this.kmCertInfo = kmCertInfo;
	}
	public void setKmCertPath(String kmCertPath) {
		this.kmCertPath = kmCertPath;
	}
	public byte[] getKmPrivateKey() {
		return kmPrivateKey;
	}
	public void setKmPrivateKey(byte[] kmPrivateKey) {
		this.kmPrivateKey = kmPrivateKey;
	}
	public String getKmPrivateKeyPath() {
		return kmPrivateKeyPath;
	}
	public void setKmPrivateKeyPath(String kmPrivateKeyPath) {
		this.kmPrivateKeyPath = kmPrivateKeyPath;
	}
	
	public Object getExtra() {
		return extra;
	}
	public void setManager(CertManager manager) {
		this.manager = manager;
	}
	public void setCertInfo(dorlato.security.cert.X509CertInfo certInfo) {
		this.certInfo = certInfo;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public void setRootCertInfo(dorlato.security.cert.X509CertInfo rootCertInfo) {
		this.rootCertInfo = rootCertInfo;
	}
	public void setExtra(Object extra) {
		this.extra = extra;
	}
	/**
	 * Stores its argument in tag; the type field changes only through setType.
	 */
	public void setTag(String type) {
		this.tag = type;
	}
	public CertManager getManager() {
		return manager;
	}
	public void setName(String name) {
		this.name = name;
	}
	public dorlato.security.cert.X509CertInfo getRootCertInfo() {
		return rootCertInfo;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	public String getTag() {
		return tag;
	}
	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
	public dorlato.security.cert.X509CertInfo getCertInfo() {
		return certInfo;
	}
}

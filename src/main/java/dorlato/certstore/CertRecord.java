package dorlato.certstore;

public class CertRecord {
	private CertManager		manager;
	private dorlato.security.cert.X509CertInfo		certInfo;
	private String			name;
	private Object			value;
	private String			label;
	
	private dorlato.security.cert.X509CertInfo		rootCertInfo;
	private String 			tag;
	private Object 			extra;
	private String			type;
	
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

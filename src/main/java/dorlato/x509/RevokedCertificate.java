/*
 * Holds a revoked-certificate entry as a sequence of a serial number, a UTC revocation date and an
 * extensions field marked indefinite. getEncoded caches its bytes in encoded. It rebuilds the
 * component list only after setUserCertificate has set modified.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.asn1.UtcTimeType;

public class RevokedCertificate extends Sequence {
    //            RevokeCertificate              ::=        SEQUENCE {
    //                userCertificate                       SerialNumber,
    //                revocationDate                        Time,
    //                crlEntryExtensions                     Extensions --OPTIONAL
    //            }

    private IntegerType userCertificate = new SerialNumber("userCertificate");
    private UtcTimeType revocationDate = new UtcTimeType("revocationDate");
    private Extensions crlEntryExtensions = new Extensions("crlEntryExtensions");
    private byte[] encoded;
    /**
     * Set only by setUserCertificate and never reset. While it is false, getEncoded encodes the
     * list registered at construction, so objects given only to setRevocationDate or
     * setCrlEntryExtensions are not encoded.
     */
    boolean modified;

    /**
     * The named constructor has already registered its own field objects. These fields are
     * replaced with new ones, and the list is cleared first so that only the new objects are
     * registered.
     */
    public RevokedCertificate() {
        this("RevokeCertificate");
        userCertificate = new SerialNumber("userCertificate");
        revocationDate = new UtcTimeType("revocationDate");
        crlEntryExtensions = new Extensions("crlEntryExtensions");
        super.clearComponents();
        initDefaults();
    }

    public RevokedCertificate(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setRevocationDate(UtcTimeType revocationDate) {
        this.revocationDate = revocationDate;
    }

    public void setCrlEntryExtensions(Extensions crlEntryExtensions) {
        this.crlEntryExtensions = crlEntryExtensions;
    }

    public void setUserCertificate(IntegerType userCertificate)
    {
    	this.modified	= true;
		this.userCertificate = userCertificate;
	}

	public Extensions getCrlEntryExtensions() {
        return crlEntryExtensions;
    }

    public UtcTimeType getRevocationDate() {
        return revocationDate;
    }

    public IntegerType getUserCertificate() {
        return userCertificate;
    }

    protected void initDefaults() {
        super.addComponent(userCertificate);
        super.addComponent(revocationDate);
        super.addComponent(crlEntryExtensions);
        crlEntryExtensions.setIndefinite(true);

        // Cleanup decoder enhancements
        encoded	= null;
    }

    /**
     * Once encoded is non-null, it is returned on every later call, since no setter clears it.
     */
    @Override
    public byte[] getEncoded()
    {
        // Enhancements for decoder
    	if	( encoded != null )
    		return encoded;
    	
    	// If modified after decoding
    	if ( modified )
    	{
          // Initialize for decoding
          super.clearComponents();
          initDefaults();
    	}
    	encoded	= super.getEncoded();
        return encoded;
    }
}

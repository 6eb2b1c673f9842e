/*
 * Groups two GeneralName parts and an octet string in a sequence, none of them tagged. The
 * components are rebuilt on each getEncoded, so setter replacements are encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.x509.GeneralName;

public class ServiceAuthInfo extends Sequence {
    private GeneralName service = new GeneralName("service");
    private GeneralName ident = new GeneralName("ident");
    private OctetStringType authInfo = new OctetStringType("authInfo");

    public ServiceAuthInfo(String id) {
        super(id);
        addFields();
    }

    public void setIdent(GeneralName ident) {
        this.ident = ident;
    }

    public void setService(GeneralName service) {
        this.service = service;
    }

    public void setAuthInfo(OctetStringType authInfo) {
        this.authInfo = authInfo;
    }

    public OctetStringType getAuthInfo() {
        return authInfo;
    }

    public GeneralName getService() {
        return service;
    }

    protected void addFields() {
        super.addComponent(service);
        super.addComponent(ident);
        super.addComponent(authInfo);
        // Only the octet string gets the indefinite flag. Setting it on every rebuild means a
        // replacement passed to setAuthInfo is flagged too.
        authInfo.setIndefinite(true);
    }

    public GeneralName getIdent() {
        return ident;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}

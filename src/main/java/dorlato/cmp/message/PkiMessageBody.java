/*
 * Defines the body of a message as a choice among twenty-four alternatives, from ir to error. Each
 * alternative is created in the constructor and registered by initFields with a context tag number
 * equal to its position, 0 through 23. Several alternatives share a type: CertReqMessages backs
 * ir, cr, kur, krr and ccr, and CertSeqField backs ip, cp, kup and ccp. In an encoding, only the
 * tag number separates an ir body from a kur body. With no setters and no getEncoded override, the
 * alternatives stay the objects built at construction.
 */
package dorlato.cmp.message;

import dorlato.asn1.ChoiceType;
import dorlato.cmp.pkcs.pkcs10.CertificationRequest;

public class PkiMessageBody extends ChoiceType {

    /**
     * Request alternatives and their tags: ir 0, cr 2, kur 7, krr 9, ccr 13.
     */
    private CertReqMessages ir;
    /**
     * Response lists and their tags: ip 1, cp 3, kup 8, ccp 14. Each is a CertSeqField built under
     * its own name rather than the default crm.
     */
    private CertSeqField ip;
    private CertReqMessages cr;
    private CertSeqField cp;
    /**
     * p10cr is the only alternative whose type comes from the pkcs10 package, and it takes tag 4.
     */
    private CertificationRequest p10cr;
    private Challenge popdecc;
    private IntegerAttribute popdecr;
    private CertReqMessages kur;
    private CertSeqField kup;
    private CertReqMessages krr;
    private KeyRecoveryBody krp;
    private RevDetailsSequence rr;
    private RevRepContent rp;
    private CertReqMessages ccr;
    private CertSeqField ccp;
    private CertReRecord ckuann;
    private CertName cann;
    private RevRepContent2 rann;
    private CertificateListSequence crlann;
    private RdnEntry conf;
    private IntegerField nested;
    private InfoTypeAndValueSequence genm;
    private InfoTypeField genp;
    private ErrorMsgContent error;

    /**
     * Each alternative is named with the same string as its field.
     */
    public PkiMessageBody(String name) {
        super(name);
        ir = new CertReqMessages("ir");
        ip = new CertSeqField("ip");
        cr = new CertReqMessages("cr");
        cp = new CertSeqField("cp");
        p10cr = new CertificationRequest("p10cr");
        popdecc = new Challenge("popdecc");
        popdecr = new IntegerAttribute("popdecr");
        kur = new CertReqMessages("kur");
        kup = new CertSeqField("kup");
        krr = new CertReqMessages("krr");
        krp = new KeyRecoveryBody("krp");
        rr = new RevDetailsSequence("rr");
        rp = new RevRepContent("rp");
        ccr = new CertReqMessages("ccr");
        ccp = new CertSeqField("ccp");
        ckuann = new CertReRecord("ckuann");
        cann = new CertName("cann");
        rann = new RevRepContent2("rann");
        crlann = new CertificateListSequence("crlann");
        conf = new RdnEntry("conf");
        nested = new IntegerField("nested");
        genm = new InfoTypeAndValueSequence("genm");
        genp = new InfoTypeField("genp");
        error = new ErrorMsgContent("error");
        initFields();
    }

    /**
     * Alternatives are added in tag order, each with form 1 and tag class byte -128; none is
     * marked indefinite.
     */
    protected void initFields() {
        super.addComponent(ir);
        ir.setForm(1);
        ir.setTagClass((byte) -128);
        ir.setTagNumber(0);
        super.addComponent(ip);
        ip.setForm(1);
        ip.setTagClass((byte) -128);
        ip.setTagNumber(1);
        super.addComponent(cr);
        cr.setForm(1);
        cr.setTagClass((byte) -128);
        cr.setTagNumber(2);
        super.addComponent(cp);
        cp.setForm(1);
        cp.setTagClass((byte) -128);
        cp.setTagNumber(3);
        super.addComponent(p10cr);
        p10cr.setForm(1);
        p10cr.setTagClass((byte) -128);
        p10cr.setTagNumber(4);
        super.addComponent(popdecc);
        popdecc.setForm(1);
        popdecc.setTagClass((byte) -128);
        popdecc.setTagNumber(5);
        super.addComponent(popdecr);
        popdecr.setForm(1);
        popdecr.setTagClass((byte) -128);
        popdecr.setTagNumber(6);
        super.addComponent(kur);
        kur.setForm(1);
        kur.setTagClass((byte) -128);
        kur.setTagNumber(7);
        super.addComponent(kup);
        kup.setForm(1);
        kup.setTagClass((byte) -128);
        kup.setTagNumber(8);
        super.addComponent(krr);
        krr.setForm(1);
        krr.setTagClass((byte) -128);
        krr.setTagNumber(9);
        super.addComponent(krp);
        krp.setForm(1);
        krp.setTagClass((byte) -128);
        krp.setTagNumber(10);
        super.addComponent(rr);
        rr.setForm(1);
        rr.setTagClass((byte) -128);
        rr.setTagNumber(11);
        super.addComponent(rp);
        rp.setForm(1);
        rp.setTagClass((byte) -128);
        rp.setTagNumber(12);
        super.addComponent(ccr);
        ccr.setForm(1);
        ccr.setTagClass((byte) -128);
        ccr.setTagNumber(13);
        super.addComponent(ccp);
        ccp.setForm(1);
        ccp.setTagClass((byte) -128);
        ccp.setTagNumber(14);
        super.addComponent(ckuann);
        ckuann.setForm(1);
        ckuann.setTagClass((byte) -128);
        ckuann.setTagNumber(15);
        // cann is a CertName, which is a Certificate3 subtype, and it is tagged 16.
        super.addComponent(cann);
        cann.setForm(1);
        cann.setTagClass((byte) -128);
        cann.setTagNumber(16);
        super.addComponent(rann);
        rann.setForm(1);
        rann.setTagClass((byte) -128);
        rann.setTagNumber(17);
        super.addComponent(crlann);
        crlann.setForm(1);
        crlann.setTagClass((byte) -128);
        crlann.setTagNumber(18);
        super.addComponent(conf);
        conf.setForm(1);
        conf.setTagClass((byte) -128);
        conf.setTagNumber(19);
        // nested, an IntegerField, takes tag 20, between conf at 19 and genm at 21.
        super.addComponent(nested);
        nested.setForm(1);
        nested.setTagClass((byte) -128);
        nested.setTagNumber(20);
        super.addComponent(genm);
        genm.setForm(1);
        genm.setTagClass((byte) -128);
        genm.setTagNumber(21);
        super.addComponent(genp);
        genp.setForm(1);
        genp.setTagClass((byte) -128);
        genp.setTagNumber(22);
        // error closes the list at tag 23; any added alternative needs a number not already used
        // in 0 to 23.
        super.addComponent(error);
        error.setForm(1);
        error.setTagClass((byte) -128);
        error.setTagNumber(23);
    }
}

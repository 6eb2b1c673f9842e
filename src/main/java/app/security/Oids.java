/*
 * Gathers ASN.1 object identifiers as dotted-decimal strings: X.520 name attributes, X.509
 * certificate and CRL extensions, PKCS #5, #7, #9 and #12 types, digest, cipher and signature
 * algorithms, and the KR_ identifiers. Each field is a static final String literal, so it is a
 * compile-time constant that the compiler copies into code that uses it, and every user must be
 * recompiled after a value changes. Being constants, they also work as case labels in a switch on
 * a String. Declaration order mixes the groups and has no meaning.
 */
package app.security;

// Constants prefixed KR_ are object identifiers under the 1.2.410 (Korea) arc.
public class Oids {
    public static final String TST_INFO = "1.2.840.113549.1.9.16.1.4";
    public static final String PBKDF2 = "1.2.840.113549.1.5.12";
    /**
     * The 2.5.4 arc holds X.520 attribute types used in certificate subject and issuer names; here
     * those are country, locality, state, organization, unit, common name and surname.
     */
    public static final String COUNTRY_NAME = "2.5.4.6";
    public static final String PBES2 = "1.2.840.113549.1.5.13";
    public static final String LOCALITY_NAME = "2.5.4.7";
    /**
     * HMAC_WITH_SHA1 and HMAC_SHA1 further down are different strings under different arcs, so a
     * check against one will not match an identifier in the other form.
     */
    public static final String HMAC_WITH_SHA1 = "1.2.840.113549.2.7";
    public static final String STATE_OR_PROVINCE_NAME = "2.5.4.8";
    /**
     * Each KR_ name spells the arcs after 1.2.410 with underscores for dots, so KR_200004_1_4_2 is
     * 1.2.410.200004.1.4.2, a child of KR_200004_1_4.
     */
    public static final String KR_200004_1_4_2 = "1.2.410.200004.1.4.2";
    public static final String ORGANIZATION_NAME = "2.5.4.10";
    public static final String PBE_SHA1_3DES = "1.2.840.113549.1.12.1.3";
    public static final String ORGANIZATIONAL_UNIT_NAME = "2.5.4.11";
    public static final String PBE_SHA1_RC2_128 = "1.2.840.113549.1.12.1.5";
    public static final String COMMON_NAME = "2.5.4.3";
    public static final String PBE_SHA1_RC2_40 = "1.2.840.113549.1.12.1.6";
    public static final String SURNAME = "2.5.4.4";
    public static final String POLICY_QUALIFIER_CPS = "1.3.6.1.5.5.7.2.1";
    public static final String SUBJECT_DIRECTORY_ATTRIBUTES = "2.5.29.9";
    public static final String POLICY_QUALIFIER_USER_NOTICE = "1.3.6.1.5.5.7.2.2";
    public static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
    public static final String KR_200004_5_1_1_5 = "1.2.410.200004.5.1.1.5";
    public static final String KEY_USAGE = "2.5.29.15";
    public static final String KR_200004_5_1_1_7 = "1.2.410.200004.5.1.1.7";
    public static final String SUBJECT_ALTERNATIVE_NAME = "2.5.29.17";
    public static final String KR_200004_5_2_1_1 = "1.2.410.200004.5.2.1.1";
    public static final String ISSUER_ALTERNATIVE_NAME = "2.5.29.18";
    public static final String KR_200004_5_2_1_2 = "1.2.410.200004.5.2.1.2";
    public static final String BASIC_CONSTRAINTS = "2.5.29.19";
    public static final String KR_200004_5_3_1_1 = "1.2.410.200004.5.3.1.1";
    public static final String CRL_NUMBER = "2.5.29.20";
    public static final String KR_200004_5_3_1_2 = "1.2.410.200004.5.3.1.2";
    public static final String REASON_CODE = "2.5.29.21";
    public static final String KR_200004_5_3_1_9 = "1.2.410.200004.5.3.1.9";
    /**
     * HOLD_INSTRUCTION_CODE is the CRL entry extension, while the 1.2.840.10040.2.x constants
     * below are values it can carry.
     */
    public static final String HOLD_INSTRUCTION_CODE = "2.5.29.23";
    public static final String KR_200004_5_4_1_1 = "1.2.410.200004.5.4.1.1";
    public static final String INVALIDITY_DATE = "2.5.29.24";
    public static final String KR_200004_5_4_1_2 = "1.2.410.200004.5.4.1.2";
    public static final String DELTA_CRL_INDICATOR = "2.5.29.27";
    public static final String KR_200005_1_1_1 = "1.2.410.200005.1.1.1";
    public static final String ISSUING_DISTRIBUTION_POINT = "2.5.29.28";
    public static final String KR_200005_1_1_5 = "1.2.410.200005.1.1.5";
    public static final String NAME_CONSTRAINTS = "2.5.29.30";
    public static final String KR_200012_1_1_1 = "1.2.410.200012.1.1.1";
    public static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";
    public static final String KR_200012_1_1_3 = "1.2.410.200012.1.1.3";
    public static final String CERTIFICATE_POLICIES = "2.5.29.32";
    public static final String POLICY_MAPPINGS = "2.5.29.33";
    public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
    public static final String POLICY_CONSTRAINTS = "2.5.29.36";
    public static final String HMAC_SHA1 = "1.3.6.1.5.5.8.1.2";
    public static final String EXTENDED_KEY_USAGE = "2.5.29.37";
    public static final String SHA1_OID = "1.3.14.3.2.26";
    public static final String INHIBIT_ANY_POLICY = "2.5.29.54";
    public static final String MD5 = "1.2.840.113549.2.5";
    /**
     * The trailing dot makes a startsWith test match only children such as HOLD_INSTRUCTION_NONE,
     * CALL_ISSUER and REJECT. It does not match the parent arc 1.2.840.10040.2 itself or a sibling
     * such as 1.2.840.10040.20.
     */
    public static final String HOLD_INSTRUCTION_PREFIX = "1.2.840.10040.2.";
    /**
     * A string prefix is not an arc prefix. "1.2.410.200004.1.2" is a leading substring of
     * KR_200004_1_21 and KR_200004_1_22 even though those are its siblings, so test for
     * descendants with a trailing dot, as HOLD_INSTRUCTION_PREFIX does.
     */
    public static final String KR_200004_1_2 = "1.2.410.200004.1.2";
    public static final String HOLD_INSTRUCTION_NONE = "1.2.840.10040.2.1";
    public static final String SHA256_NIST = "2.16.840.1.101.3.4.2.1";
    public static final String HOLD_INSTRUCTION_CALL_ISSUER = "1.2.840.10040.2.2";
    public static final String SHA384_NIST = "2.16.840.1.101.3.4.2.2";
    public static final String HOLD_INSTRUCTION_REJECT = "1.2.840.10040.2.3";
    public static final String SHA512_NIST = "2.16.840.1.101.3.4.2.3";
    public static final String AUTHORITY_INFO_ACCESS_ID = "1.3.6.1.5.5.7.1.1";
    public static final String PASSWORD_BASED_MAC = "1.2.840.113533.7.66.13";
    public static final String REG_CTRL_REG_TOKEN = "1.3.6.1.5.5.7.5.1.1";
    /**
     * In the PKCS #1 arc, 1.1.1 is the RSA key algorithm, while 1.1.2 onward pair a digest with
     * RSA for signatures. The last arc is 11, 12 or 13 for SHA-256, 384 or 512, which does not
     * continue from MD5's 4 and SHA-1's 5.
     */
    public static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
    public static final String REG_CTRL_OLD_CERT_ID = "1.3.6.1.5.5.7.5.1.5";
    public static final String MD2_WITH_RSA = "1.2.840.113549.1.1.2";
    public static final String KR_200004_10_1_1 = "1.2.410.200004.10.1.1";
    public static final String MD4_WITH_RSA = "1.2.840.113549.1.1.3";
    public static final String KR_200004_10_1_1_1 = "1.2.410.200004.10.1.1.1";
    public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
    public static final String KR_200004_10_1_1_2 = "1.2.410.200004.10.1.1.2";
    public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
    public static final String KR_200004_10_1_1_3 = "1.2.410.200004.10.1.1.3";
    public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    public static final String KR_200004_1_3 = "1.2.410.200004.1.3";
    public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
    public static final String KR_200004_1_4 = "1.2.410.200004.1.4";
    public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    public static final String KR_200004_1_5 = "1.2.410.200004.1.5";
    public static final String KR_200004_1_21 = "1.2.410.200004.1.21";
    public static final String KR_200004_1_6 = "1.2.410.200004.1.6";
    public static final String KR_200004_1_22 = "1.2.410.200004.1.22";
    public static final String RC2_CBC = "1.2.840.113549.3.2";
    public static final String KR_200004_1_23 = "1.2.410.200004.1.23";
    public static final String DES_EDE3_CBC_ID = "1.2.840.113549.3.7";
    public static final String PKCS7_DATA = "1.2.840.113549.1.7.1";
    public static final String DES_CBC = "1.3.14.3.2.7";
    public static final String PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
    public static final String CA_PROT_ENC_CERT = "1.3.6.1.5.5.7.4.1";
    public static final String PKCS7_ENVELOPED_DATA = "1.2.840.113549.1.7.3";
    public static final String KR_200005_1_10_1 = "1.2.410.200005.1.10.1";
    public static final String PKCS7_ENCRYPTED_DATA = "1.2.840.113549.1.7.6";
    /**
     * OCSP_BASIC_RESPONSE_ID extends OCSP_ACCESS_METHOD by one arc, so the access method is also a
     * string prefix of the response type.
     */
    public static final String OCSP_ACCESS_METHOD = "1.3.6.1.5.5.7.48.1";
    public static final String PKCS9_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    public static final String OCSP_BASIC_RESPONSE_ID = "1.3.6.1.5.5.7.48.1.1";
    public static final String PKCS9_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    public static final String PBE_MD5_DES = "1.2.840.113549.1.5.3";
    public static final String PKCS9_SIGNING_TIME = "1.2.840.113549.1.9.5";
    public static final String KR_200004_1_15 = "1.2.410.200004.1.15";
}

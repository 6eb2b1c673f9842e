/*
 * Static tables and helpers that order certificate records by issuing provider. filterProviders
 * reads a policy string of single-character codes and maps each code to a provider name through
 * providersByCode. It then regroups the records by the provider parameter that getParameter finds
 * in each issuer name. sortByDate orders records by expiry, and CertManager runs it before
 * filterProviders so that each group stays newest first.
 */
package dorlato.certstore;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ProviderDirectories {
	
	public static String PROVIDER_KISA          = "KISA";
	public static String PROVIDER_KICA          = "KICA";
	public static String PROVIDER_SIGN_KOREA    = "SignKorea";
	
	public static final String PROVIDER_YESSIGN = "yessign";
	public static final String PROVIDER_EMPTY = "";
	public static final String PROVIDER_CROSS_CERT = "CrossCert";
	public static final String PROVIDER_TRADE_SIGN = "TradeSign";
	
	public static Hashtable providersByName = null;
	public static Hashtable providersByLowerName = null;
	static {
		providersByName = new Hashtable();
		providersByName.put(PROVIDER_KICA, PROVIDER_EMPTY);
		providersByName.put(PROVIDER_SIGN_KOREA, PROVIDER_EMPTY);
		providersByName.put(PROVIDER_YESSIGN, PROVIDER_EMPTY);
		providersByName.put(PROVIDER_EMPTY, PROVIDER_EMPTY);
		providersByName.put(PROVIDER_CROSS_CERT, PROVIDER_EMPTY);
		providersByName.put(PROVIDER_TRADE_SIGN, PROVIDER_EMPTY);
		
		providersByLowerName = null;
		providersByLowerName = new Hashtable();
		providersByLowerName.put(PROVIDER_KICA.toLowerCase(), PROVIDER_EMPTY);
		providersByLowerName.put(PROVIDER_SIGN_KOREA.toLowerCase(), PROVIDER_EMPTY);
		providersByLowerName.put(PROVIDER_YESSIGN.toLowerCase(), PROVIDER_EMPTY);
		providersByLowerName.put(PROVIDER_EMPTY.toLowerCase(), PROVIDER_EMPTY);
		providersByLowerName.put(PROVIDER_CROSS_CERT.toLowerCase(), PROVIDER_EMPTY);
		providersByLowerName.put(PROVIDER_TRADE_SIGN.toLowerCase(), PROVIDER_EMPTY);
	}
	
	public static Hashtable providersByCode = null;
	static {
		providersByCode = null;
		providersByCode = new Hashtable();
		// Codes are the characters "0" to "5"; filterProviders looks up each policy character
		// here.
		providersByCode.put("0", PROVIDER_KICA);
		providersByCode.put("1", PROVIDER_SIGN_KOREA);
		providersByCode.put("2", PROVIDER_YESSIGN); 
		providersByCode.put("3", PROVIDER_EMPTY); 
		providersByCode.put("4", PROVIDER_CROSS_CERT);
		providersByCode.put("5", PROVIDER_TRADE_SIGN);
	}

	/**
	 * 쉼표로 구분된 문자열에서 key=value 형태의 값을 읽어온다.
	 */
	public static String getParameter(String policy, String key) {
		// For example, with "cn=abc, o=Foo, c=KR" and key "o", the loop drops "cn=abc", the
		// remainder starts with "o=", its next comma is at index 5, and substring(2, 5) gives
		// "Foo".
		policy = policy.trim();
		// The key matches only in all-lower or all-upper case, so a mixed-case entry is never
		// found; a null policy throws.
		String key1 = key + "=", key2 = key + "=";
		key1 = key1.toLowerCase();
		key2 = key2.toUpperCase();
		while( !(policy.startsWith(key1) || policy.startsWith(key2)) ) {
			int x = policy.indexOf(",");
			if( x < 0 ) {
				return null;
			}
			policy = policy.substring(x + 1).trim();
		}
		int x = policy.indexOf(",");
		int keyLen = (key + "=").length();
		
		String value = null;
		if( x < 0 ) {
			value = policy.substring(keyLen);
		}
		else {
			value = policy.substring(keyLen, x);
		}
		
		// An empty value gives an empty string, not null.
		return value.trim();
	}
	
	public static List filterProviders(String policy, List records) {
		List list = new Vector();
		boolean wild = false;
		// Each policy character is one code, and characters not in providersByCode are skipped.
		for( int ii = 0 ; ii < policy.length() ; ii++ ) {
			String key = policy.substring(ii, ii+1);
			if( !providersByCode.containsKey(key) ) {
				if( key.equals(PROVIDER_EMPTY) ) {
					wild = true;
				}
				continue;
			}
			String provider = (String)providersByCode.get(key);
			List resta = new Vector();
			for( int i = 0 ; i < records.size() ; i++ ) {
				CertRecord rec = (CertRecord)records.get(i);
				String issuerName = rec.getCertInfo().getIssuerName();
				String p = getParameter(issuerName, PROVIDER_EMPTY);
				if( provider.equals(p) ){
					list.add(rec);
				}
				else{
					resta.add(rec);
				}
			}
			// Once every record has matched, later codes cannot add anything, so the scan stops.
			if( resta.isEmpty() ) {
				records = resta;
				break;
			}
			records = resta;
			// next provider
		}
		
		// Unmatched records go last: policy "20" with A (code-2 provider), B (code-0 provider) and
		// C (neither) gives A, B, C.
		if( !wild ) {
			for( int i = 0 ; i < records.size() ; i++ ) {
				CertRecord rec = (CertRecord)records.get(i);
				list.add(rec);
			}
		}
		
		return list;
	}
	
	public static List sortByDate(List records) {
		// Works on a copy, so the caller's list keeps its order.
		List list = new Vector();
		for( int i = 0 ; i < records.size() ; i++ ) {
			CertRecord rec = (CertRecord)records.get(i);
			list.add(rec);
		}
		for( int i = 0 ; i < list.size() - 1 ; i++ ) {
			CertRecord exp = (CertRecord)list.get(i);
			Date date = exp.getCertInfo().getNotAfter();
			for( int j = i + 1 ; j < list.size() ; j++ ) {
				CertRecord rec = (CertRecord)list.get(j);
				Date rdate = rec.getCertInfo().getNotAfter();
				// Swaps whenever a later record expires later, leaving the latest expiry at i, and
				// equal expiries never swap; expiries ranked 1, 3, 2 become 3, 1, 2 and then 3, 2,
				// 1.
				if( date.before(rdate) ) {
					list.set(j, exp);
					list.set(i, rec);
					exp = rec;
					date = rdate;
				}
			}
			
		}
		return list;
	}

}

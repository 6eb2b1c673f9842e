/*
 * Looks up package information through PackageManager. It returns each package's
 * signing-certificate hashes as lowercase hex, and lists the packages that belong to a uid.
 */
package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SignatureUtils {

    private SignatureUtils() {}

    /**
     * 패키지명의 서명값 해시 가져오기
     *
     * @param context 컨텍스트
     * @param pkgName 패키지 명
     * @return 서명값 해시 목록. 인증서가 복수의 경우 여러개의 값 반환됨
     */
    public static List<String> getSignatureHashes(Context context, String pkgName)  {
        List<String> signatures = new ArrayList<>();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                // Each certificate's encoded bytes get a fresh SHA-1 digest, producing 20 bytes
                // and therefore a 40-character hex string.
                final MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());

                final String currentSignature = HexUtils.bytesToHex(md.digest());
                signatures.add(currentSignature);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return signatures;
    }

    public static List<String> getPackageNamesForUid(Context context, int uid) {
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        // An unknown uid yields null from PackageManager and is turned into an empty list, so
        // callers can loop without a null check.
        if (packages == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(packages);
    }
}

/*
 * Decides whether a uid is allowed by listing the packages that share it, hashing each package's
 * signing certificates, and comparing each hash with the allowed strings by exact equality. The
 * first match caches the uid so that later checks skip the package lookups.
 */
package signature;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SignatureChecker implements UidVerifier {

    private final Context context;
    private final List<String> allowedSignatures;

    /**
     * Only one uid is remembered, and a match for a different uid replaces it. Failed checks are
     * never cached.
     */
    private boolean matched = false;
    private int matchedUid = -1;

    public SignatureChecker(Context context, List<String> allowedHashes) {
        this.context = context;
        // Copied, so later edits to the caller's list do not change this checker.
        this.allowedSignatures = new ArrayList<>(allowedHashes);
    }

    private boolean isCachedUid(int uid) {
        return matched && matchedUid == uid;
    }

    private void cacheUid(int uid) {
        matched = true;
        this.matchedUid = uid;
    }

    @Override
    public boolean isAllowed(int uid) {
        if (isCachedUid(uid)) {
            return true;
        }

        List<String> pkgNames = SignatureUtils.getPackageNamesForUid(context, uid);
        for (String pkg : pkgNames) {
            List<String> hashes = SignatureUtils.getSignatureHashes(context, pkg);

            // This local flag shadows the cache field and tracks only the current package.
            boolean matched = false;

            for (String hash : hashes) {
                for (String allowTarget : allowedSignatures) {
                    if (allowTarget.equals(hash)) {
                        matched = true;
                        break;
                    }
                }

                if (matched) {
                    break;
                }
            }

            if (matched) {
                cacheUid(uid);
                return matched;
            }
        }

        return false;
    }
}

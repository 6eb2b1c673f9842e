package signature;

/**
 * Answers whether a caller, identified by its uid, is allowed.
 */
public interface UidVerifier {

    boolean isAllowed(int uid);
}

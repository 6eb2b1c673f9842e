/*
 * Parses a list of files into a native Document through SbmlEngine, passing the version, delegate,
 * defaults and environment variables. The delegate supplies each file's text through its callback,
 * and a zero handle gives null.
 */
package net.jalsavo.papyrus.sbml;

public class Parser {

    public interface Delegate {
        String getTextWithContentsOfFileNamed(Parser parser, String filePath);
    }

    /*
     * INSTANCE VARIABLES
     */

    private final Delegate mDelegate;
    private final float mSbmlVersion;

    /*
     * CONSTRUCTOR
     */

    public Parser(Delegate delegate, float sbmlVersion) {
        mDelegate = delegate;
        mSbmlVersion = sbmlVersion;
    }

    public Document parseFiles(String[] filePaths, PropMap defaults, PropMap envVariables) {
        long nativeDocument = nativeParseFiles(mSbmlVersion, mDelegate, defaults, envVariables, filePaths);
        if (nativeDocument != 0) {
            return new Document(nativeDocument);
        }

        return null;
    }

    /*
     * NATIVE METHODS
     */

    private long nativeParseFiles(float sbmlVersion, Delegate delegate, PropMap defaults, PropMap envVariables, String[] filePaths) { return SbmlEngine.parserParseFiles(this, sbmlVersion, delegate, defaults, envVariables, filePaths); }
}

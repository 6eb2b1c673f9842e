package net.jalsavo.papyrus.sbml;

public class Sbml {
    /**
     * Version of the SBML language the engine understands, sent to the servers with each request.
     */
    public static final String VERSION = "1.0";

    public static String getSbmlVersion() {
        return VERSION;
    }
}

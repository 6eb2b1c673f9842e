/*
 * Reads the manifest entry of a jar or zip file as text, through ZipUtil.readZipToMap with the
 * entry name preset as the only key, so no other entry is loaded. readManifest returns just the
 * main section, and main prints it for the file named on the command line.
 */
package dorlato.xutil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ManifestReader {
    public static final String lineSeparator = System.getProperty("line.separator");

    public static String manifestName = "META-INF/MANIFEST.MF";

    public static String productName = "dorlato4jce";

    public static String readManifest(String jarFileName) throws IOException {
        return readManifestLines(jarFileName, true);
    }

    /**
     * Returns null when the archive has no such entry. With segment true every line is trimmed
     * before it is stored; with segment false lines are kept exactly as read. Bytes are decoded
     * with the platform's default charset, and each stored line ends with the platform line
     * separator.
     */
    public static String readManifestLines(String jarFileName, boolean segment) throws IOException {
        Map testMap = new HashMap();
        testMap.put(manifestName, null);
        ZipUtil.readZipToMap(new File(jarFileName), testMap);
        byte[] buf = (byte[]) testMap.get(manifestName);
        if (buf == null) {
            return null;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));
        String line;
        StringBuffer result = new StringBuffer();
        while (true) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            if (segment) {
                // stop at the first blank line (end of the main section)
                if (((line = line.trim()).length() == 0)) {
                    break;
                }
            }
            result.append(line).append(lineSeparator);
        }
        br.close();
        return result.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("* usage: java dorlato.xutil.MetaInfoUtil JARFILE");
            System.out.println("     eg. java -jar ./dorlato4jce.jar ./dorlato4jce.jar");
            System.exit(0);
        }

        System.out.println("******************* " + manifestName + " *******************");
        System.out.print(readManifest(args[0]));
        System.out.println("************************************************************");

    }
}

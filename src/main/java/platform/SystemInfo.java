package platform;

/**
 * System information of a desktop host (device type 99), read from the JVM's system properties.
 */
public class SystemInfo {

	public static String sysInfo = System.getProperty("os.name") + ";" + System.getProperty("os.arch") + ";"
			+ System.getProperty("os.version") + ";" + System.getProperty("user.name");
}

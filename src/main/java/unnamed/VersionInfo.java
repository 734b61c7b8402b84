/*
 * Holds a build version string and a tag as mutable public static fields.
 */
package unnamed;

/**
 * VersionInfo
 * 
 */
public class VersionInfo {
	public static String version = "dlm.R07.337";
	public static String tag = "bd";

	public VersionInfo() {
	}

}

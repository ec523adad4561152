package abt.packaging.desktop;

/**
 * Stand-in for the maker's private library class, written from this project's callers: the kind of application that
 * is installed.
 */
public class PackageDesktopConstants {

	public enum ApplicationType {
		BOTH
	}
}

package abtinstaller;

import abt.packaging.desktop.PackageDesktopConstants;

/**
 * Stand-in for the maker's private library class, written from this project's callers: what the installer installs.
 */
public class InstallationData {

	public enum Type {
		RESOURCE
	}

	public Type type;
	public String moduleName;
	public String version;
	public PackageDesktopConstants.ApplicationType applicationType;
	/** The classpath resource holding the zip to unpack. */
	public String resourceName;
	public String mainJarFileNameWithPathPrefix;
	public boolean launchAfterInstall;
	public String compiledBy;
}

package arcommon.persistens;

import java.io.Serializable;

import arcommon.Util;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a setting with one value
 * for each operating system.
 */
public class PlatformDependentString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String windows;
	private String linux;
	private String mac;

	public PlatformDependentString() {
	}

	public PlatformDependentString(String windows, String linux, String mac) {
		this.windows = windows;
		this.linux = linux;
		this.mac = mac;
	}

	public String getString() {
		switch (Util.getOSType()) {
		case WINDOWS:
			return windows;
		case MAC:
			return mac;
		default:
			return linux;
		}
	}

	public void setString(String value) {
		switch (Util.getOSType()) {
		case WINDOWS:
			windows = value;
			break;
		case MAC:
			mac = value;
			break;
		default:
			linux = value;
		}
	}
}

package com.cyretra.mutils;

/**
 * The MUtilsVersionHelper class, class gives information about the  MUtils java library
 *
 */
public final class MUtilsVersionHelper {

	/**
	 * The name of the Project 
	 */
	public static final String PROJECT_NAME = "MUtils";

	/**
	 * The MUtils version string for this version in the format MajorVersion.MinorVersion
	 */
	public static final String VERSION = "1.11";

	/**
	 * The major version. Output in the format "a"
	 */
	public static final String MAJOR_VERSION = "1";

	/**
	 * The minor version. Output in the format "a"
	 */
	public static final String MINORVERSION_VERSION = "11";

	/**
	 * The Incremental version. Output in the format "a"
	 */
	public static final String INCREMENTALVERSION_VERSION = "0";

	/**
	 * The qualifier for the incremental version. Output in the format "QUALIFIER"
	 */
	public static final String QUALIFIER_VERSION = "";

	/**
	 * The build number for this version Output in the format "b"
	 */
	public static final String BUILDNUMBER_VERSION = "0";

	/**
	 * The copyright information 
	 */
	public static final String COPYRIGHT = "2018-2021, 2023";

	/**
	 * Company name
	 */
	public static final String COMPANY = ">Acme Labs<";

	/**
	 * tag in source control manager
	 */
	public static final String SCM_TAG = "HEAD";

	/**
	 * Build timestamp
	 */
	public static final String BUILD_TIME = "12.01.2024 08:36:11";

	/**
	 * welcome message
	 */
	public static final String WELCOME_MESSAGE = PROJECT_NAME + "  Version " + VERSION + "  Copyright (c) " + COPYRIGHT + " "+COMPANY;

	/**
	 * returns the MUtils library version 
	 */
	public static String getVersion() {
		// The fields are compile-time constants, which the Java compiler copies into classes that
		// read them directly, so such classes keep an old value until they are recompiled; calling
		// these getters reads the value from this class at run time instead.
		return VERSION;
	}


	/**
	 * returns the MUtils library's copyright info
	 */
	public static String getCopyright() {
		return COPYRIGHT;
	}


	/**
	 * returns the Company
	 */
	public static String getCompany() {
		return COMPANY;
	}


	/**
	 * returns the date and time, the library was built
	 */
	public static String getBuildTime() {
		return BUILD_TIME;
	}

	// private constructor
	private MUtilsVersionHelper() {
	}	
}

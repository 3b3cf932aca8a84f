package com.cyretra.mforwarder;

public final class MForwarderVersionHelper {

	public static final String PROJECT_NAME = "MForwarder";
	public static final String VERSION = "1.11";
	public static final String MAJOR_VERSION = "1";
	public static final String MINORVERSION_VERSION = "11";
	public static final String INCREMENTALVERSION_VERSION = "0";
	public static final String QUALIFIER_VERSION = "";
	public static final String BUILDNUMBER_VERSION = "0";
	public static final String COPYRIGHT = "2014, 2019-2021, 2023";
	public static final String COMPANY = ">Example Corp<";
	public static final String SCM_TAG = "HEAD";
	public static final String BUILD_TIME = "12.01.2024 09:36:36";
	public static final String WELCOME_MESSAGE = "MForwarder  Version 1.11  Copyright (c) 2014, 2019-2021, 2023 >Example Corp<";

	public static String getVersion() {
		return VERSION;
	}
	public static String getCopyright() {
		return COPYRIGHT;
	}
	public static String getCompany() {
		return COMPANY;
	}
	public static String getBuildTime() {
		return BUILD_TIME;
	}

	/**
	 * Only static members, so the class is not meant to be instantiated.
	 */
	private MForwarderVersionHelper() {
	}

}

package com.cyretra.mlogger;

public final class MLoggerVersionHelper {
  
  public static final String PROJECT_NAME = "MLogger" ;
  public static final String VERSION = "1.41" ;
  public static final String MAJOR_VERSION = "1" ;
  public static final String MINORVERSION_VERSION = "41" ;
  public static final String INCREMENTALVERSION_VERSION = "0" ;
  public static final String QUALIFIER_VERSION = "" ;
  public static final String BUILDNUMBER_VERSION = "0" ;
  public static final String COPYRIGHT = "2002-2014, 2017-2021, 2023" ;
  public static final String COMPANY   = ">Acme Works<" ;
  public static final String SCM_TAG = "HEAD" ;
  public static final String BUILD_TIME = "12.01.2024 08:45:01" ;
  public static final String WELCOME_MESSAGE = PROJECT_NAME + "  Version " + VERSION + "  Copyright (c) " + COPYRIGHT + " " + COMPANY ; 

  public static String getVersion() { return VERSION; }
  public static String getCopyright() { return COPYRIGHT ; }
  public static String getCompany() { return COMPANY ; }
  public static String getBuildTime() { return BUILD_TIME ; } ;

  /**
   * Private constructor: only the static members are meant to be used.
   */
  private MLoggerVersionHelper() { } ;

}

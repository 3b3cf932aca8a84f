/*
 * Defers String.format until getMessage is called, with an optional locale; without one the
 * default locale applies, so the cost is paid only when a log entry actually outputs the message.
 */
package com.cyretra.mlogger;

import java.util.Locale;

public class MMessageFormater implements IMessageBuilder {

  private Locale   myLocale = null ;
  private String   myFormat ;
  private Object[] myObjects ;
  
  public MMessageFormater(String pFormat, Object... pObjects) {
    myFormat    = pFormat ;
    myObjects   = pObjects ;
  }
  
  public MMessageFormater(Locale pLocale, String pFormat, Object... pObjects) {
    myLocale    = pLocale ;
    myFormat    = pFormat ;
    myObjects   = pObjects ;
  }
  
  public String getMessage() { 
    // Each call formats again; MLogger wraps this builder in MMessageBuilder to cache the result.
    return (myLocale != null 
            ? String.format(myLocale, myFormat, myObjects)
            : String.format(myFormat, myObjects)) ; 
  }

}

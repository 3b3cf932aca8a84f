/*
 * Wraps another message builder and caches its text, so the wrapped getMessage runs at most once
 * however many log entries ask for it.
 */
package com.cyretra.mlogger;

public class MMessageBuilder implements IMessageBuilder {

  private IMessageBuilder myMessageBuilder  ;
  private String          myMessage         = null ;
  private boolean         myMessageBuilt    = false ; 
  
  public MMessageBuilder(IMessageBuilder pMessageBuilder) { myMessageBuilder = pMessageBuilder ; }
  
  public String getMessage() { 
    // The flag, not a null check, marks the cache, so a null message is also built only once.
    if (!myMessageBuilt) {
      myMessage = myMessageBuilder.getMessage() ;
      myMessageBuilt = true ;
    }
    return myMessage ; 
  }

}

/*
 * Keeps a map of named values for each thread, keyed by the thread's name, in one shared static
 * table. Reads and removals do nothing or return null when the thread has no map, while putValue
 * creates the map on first use. Threads that share a name share one map, and a map stays until
 * removeThreadContext is called.
 */
package com.cyretra.mlogger;

import java.util.Hashtable;

public class MThreadContext {
  
  private static Hashtable<Object, Hashtable<String, Object>> statThreadMaps = new Hashtable<Object, Hashtable<String, Object>>() ;
  
  /**
   * The thread name is the key, so a reused or duplicate name sees the values stored earlier.
   */
  private static Object getKey4CurrentThread() { return Thread.currentThread().getName() ; }

  public static Hashtable<String, Object> getThreadContext() {
    // Returns null when nothing has been stored for this thread yet.
    return statThreadMaps.get(getKey4CurrentThread()) ; 
  }
  
  /**
   * Creates and registers an empty map on first use, so the result is never null.
   */
  public static Hashtable<String, Object> chkThreadContext() {
    Object key = getKey4CurrentThread() ;
    Hashtable<String, Object> ctx = statThreadMaps.get(key) ;
    if (ctx == null) {
      ctx = new Hashtable<String, Object>() ;
      statThreadMaps.put(key, ctx) ;
    }
    return ctx ;
  }
  
  /**
   * Drops the whole map for this thread name; unlike removeAllValues, a later get returns null
   * instead of an empty map.
   */
  public static void removeThreadContext() {
    statThreadMaps.remove(getKey4CurrentThread()) ;
  }
  
  public static Object getValue(String key) {
    Hashtable<String, Object> ctx = getThreadContext() ;
    return (ctx != null ? ctx.get(key) : null) ;
  }
  
  public static void putValue(String key, Object value) {
    Hashtable<String, Object> ctx = chkThreadContext() ;
    ctx.put(key, value) ;
  }
  
  public static void removeValue(String key) {
    Hashtable<String, Object> ctx = getThreadContext() ;
    if (ctx != null) ctx.remove(key) ;
  }
  
  /**
   * A null value removes the key, because Hashtable.put rejects null values with a
   * NullPointerException.
   */
  public static void setValue(String key, Object value) { if (value != null) putValue(key, value) ; else removeValue(key) ; }
  
  public static void removeAllValues() {
    Hashtable<String, Object> ctx = getThreadContext() ;
    // Empties the map but keeps it registered for this thread name.
    if (ctx != null) ctx.clear() ;
  }

  /**
   * Protected constructor: all members are static.
   */
  protected MThreadContext() { } ;

}

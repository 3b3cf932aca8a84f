/*
 * Reads and writes fields and calls methods through reflection, regardless of their declared
 * access. Each operation looks up the member, switches accessibility on if it was off, performs
 * the get, set or call, then switches it back. The static field helpers look only in the given
 * class and let checked exceptions through. The instance helpers and invokeStaticMethod walk from
 * the starting class up through its superclasses and wrap any final failure in a RuntimeException.
 */
package com.cyretra.mutils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Class for access to private members
 * 
 */
public final class PrivateAccess {

	/**
	 * get value of a static field
	 * @param cls  the class from where getting static field
	 * @param name name of the filed to be returned
	 * @return the field value
	 */
	public static Object getStaticFieldValue(Class<?> cls, String name) throws Exception {
	    Field field = cls.getDeclaredField(name);
	    boolean wasAccessible = field.isAccessible();       // remember wasAccessible state
		if (!wasAccessible) field.setAccessible(true);      // set accessible
		// For a static field the object argument to get is ignored, so passing cls here does not
		// affect which value is read.
		Object res = field.get(cls);
		if (!wasAccessible) field.setAccessible(false);     // restore wasAccessible state
		return res;
	}


	/**
	 * set value of a static field
	 * @param cls   the class from where setting static field
	 * @param name  name of the filed to be set
	 * @param value of the field to be set
	 */
	public static void setStaticFieldValue(Class<?> cls, String name, Object value) throws Exception {
	    Field field = cls.getDeclaredField(name);
	    boolean wasAccessible = field.isAccessible();     // remember wasAccessible state
		if (!wasAccessible) field.setAccessible(true);    // set accessible
		field.set(cls,value);                             // set Value
		if (!wasAccessible) field.setAccessible(false);   // restore wasAccessible state
	}


	/** get field of instance 
	 * @param obj       instance
	 * @param fieldname name
	 * @return          field of instance
	 */
	public static Object getFieldValue(Object obj, String fieldname) {

		// obj must not be null: getClass runs outside the try, so a NullPointerException here is
		// not wrapped.
		Class cls = obj.getClass();
		try {  
			while (cls!=null) {
				try {
					Field field = cls.getDeclaredField(fieldname);
					boolean wasAccessible = field.isAccessible();       // remember wasAccessible state
					if (!wasAccessible) field.setAccessible(true);      // set accessible
					Object res = field.get(obj);
					if (!wasAccessible) field.setAccessible(false);     // restore wasAccessible state
					return res;
				} catch (Exception ex) {
					// Any exception from lookup or access moves the search to the superclass, so a
					// field declared in a subclass wins over one of the same name higher up.
					cls = cls.getSuperclass();	
				}
			}
			// Reached once getSuperclass returns null past Object; this exception is caught just
			// below and rethrown wrapped in a RuntimeException.
			throw new Exception("Field "+fieldname+" not found.");
		} catch (Exception ex) {
			throw new RuntimeException("Field "+fieldname+" not found or can't get value.", ex);
		}

	}


	/** set field value of instance 
	 * @param obj       instance
	 * @param fieldname name
	 */
	public static void setFieldValue(Object obj, String fieldname, Object value) {

		Class cls = obj.getClass();
		try {  
			while (cls!=null) {
				try {
					Field field = cls.getDeclaredField(fieldname);
					boolean wasAccessible = field.isAccessible();       // remember wasAccessible state
					if (!wasAccessible) field.setAccessible(true);      // set accessible
					field.set(obj,value);
					if (!wasAccessible) field.setAccessible(false);     // restore wasAccessible state
					return;
				} catch (Exception ex) {
					cls = cls.getSuperclass();	
				}
			}
			throw new Exception("Field "+fieldname+" not found.");
		} catch (Exception ex) {
			throw new RuntimeException("Field "+fieldname+" not found or can't set value.", ex);
		}

	}


	/**
	 * invoke a method of an instance
	 * @param obj        the object from where invoking method
	 * @param methodname name of the method to be invoked
	 * @param paramtypes array with parameters' types (requested by java.lang.reflect.Method.invoke(Object obj, Object... args))
	 * @param params     array with parameters values (requested by java.lang.reflect.Method.invoke(Object obj, Object... args))
	 * @return the result of the method
	 */
	public static Object invokeMethod(Object obj, String methodname, Class[] paramtypes, Object[] params) {

		Class cls = obj.getClass();
		try {  
			while (cls!=null) {
				try {
					// getDeclaredMethod matches parameter types exactly; e.g. a method taking int
					// needs int.class, not Integer.class, in paramtypes.
					Method  method = cls.getDeclaredMethod(methodname, paramtypes);
					boolean wasAccessible = method.isAccessible();
					if (!wasAccessible) method.setAccessible(true);
					Object res = method.invoke(obj, params);
					if (!wasAccessible) method.setAccessible(false);
					return res;
				} catch (NoSuchMethodException ex) {
					// Only a missing method moves the search to the superclass. An exception thrown
					// inside the invoked method comes wrapped in InvocationTargetException and
					// becomes the cause of the RuntimeException below.
					cls = cls.getSuperclass();	
				}
			}
			throw new Exception("Method "+methodname+" not found.");
		} catch (Exception ex) {
			throw new RuntimeException("Method "+methodname+" not found or can't call it.", ex);
		}

	}


	/**
	 * invoke a static method of a class
	 * @param cls        the class from where invoking method
	 * @param methodname name of the static method to be invoked
	 * @param paramtypes array with parameters' types (requested by java.lang.reflect.Method.invoke(Object obj, Object... args))
	 * @param params     array with parameters values (requested by java.lang.reflect.Method.invoke(Object obj, Object... args))
	 * @return the result of the method
	 */
	public static Object invokeStaticMethod(Class cls, String methodname, Class[] paramtypes, Object[] params) {

		try {  
			while (cls!=null) {
				try {
					Method  method = cls.getDeclaredMethod(methodname, paramtypes);
					boolean wasAccessible = method.isAccessible();
					if (!wasAccessible) method.setAccessible(true);
					// A null target is passed because the method is looked up as static; the
					// search starts at cls itself and continues through its superclasses.
					Object res = method.invoke(null, params);
					if (!wasAccessible) method.setAccessible(false);
					return res;
				} catch (NoSuchMethodException ex) {
					cls = cls.getSuperclass();	
				}
			}
			throw new Exception("Method "+methodname+" not found.");
		} catch (Exception ex) {
			throw new RuntimeException("Method "+methodname+" not found or can't call it.", ex);
		}

	}


	// hidden constructor
	private PrivateAccess() {
	}
}

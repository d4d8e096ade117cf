/*
 * Static equality checks for primitives and objects; each overload returns true when both
 * arguments match, comparing floating values by bit pattern and objects by a null check, then
 * equals.
 */
package org.jaudiotagger.utils;

public final class EqualsUtil {

  public static boolean areEqual(boolean aThis, boolean aThat){
    if ( aThis == aThat ){
      return true;
    }
    return false;
  }

  public static boolean areEqual(char aThis, char aThat ){
    if ( aThis == aThat ){
      return true;
    }
    return false;
  }

  public static boolean areEqual(long aThis, long aThat) {
    if ( aThis == aThat ){
      return true;
    }
    return false;
  }

  /**
   * Comparing bits makes NaN equal to NaN and keeps 0.0f and -0.0f unequal, unlike ==.
   */
  public static boolean areEqual(float aThis, float aThat){
    if ( Float.floatToIntBits( aThis ) == Float.floatToIntBits( aThat ) ){
      return true;
    }
    return false;
  }
  public static boolean areEqual(double aThis, double aThat) {
    if ( Double.doubleToLongBits( aThis ) == Double.doubleToLongBits( aThat ) ){
      return true;
    }
    return false;
  }
  /**
   * Two nulls are equal; a null first argument never reaches equals.
   */
  public static boolean areEqual(Object aThis, Object aThat) {
    if ( aThis == null ) {
      return ( aThat == null );
    }
    return aThis.equals( aThat );
  }
}

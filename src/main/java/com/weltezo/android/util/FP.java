/*
 * Null-safe emptiness checks for collections and SparseArray, plus generic one- and two-argument
 * function interfaces.
 */
package com.weltezo.android.util;

import android.util.SparseArray;

import java.util.Collection;

public class FP {

  public static boolean isEmpty(Collection<?> list) {
    return (list == null || list.isEmpty());
  }

  /**
   * Function of one argument.
   */
  public interface UnaryFunc<R, A> {
    R apply(A a);
  }

  /**
   * Function of two arguments.
   */
  public interface BinaryFunc<R, A, B> {
    R apply(A a, B b);
  }

  /**
   * A null array counts as empty, like a null collection above.
   */
  public static boolean isEmpty(SparseArray<?> array) {
    return array == null || array.size() == 0;
  }
}

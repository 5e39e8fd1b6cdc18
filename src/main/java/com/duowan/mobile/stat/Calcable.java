/*
 * Arithmetic hooks that let Average keep a running sum of samples.
 */
package com.duowan.mobile.stat;

public interface Calcable<T> {

	void reset();
	void sumTo(T m);
	void minusFrom(T m);
	void divide(int divisor, T ret);

}

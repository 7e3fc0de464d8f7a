/*
 * Callbacks reported when a spring animation starts and when it stops.
 */
package com.garvevik.lib.springylib;

public interface SpringyListener {
	public void onSpringStart();

	public void onSpringStop();
}

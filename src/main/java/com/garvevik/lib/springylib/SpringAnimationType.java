/*
 * Lists the kinds of view property a spring animation can drive.
 */
package com.garvevik.lib.springylib;

public enum SpringAnimationType {
	TRANSLATEX,
	TRANSLATEY,
	ROTATEX,
	ROTATEY,
	SCALEXY,
	SCALEX,
	SCALEY,
	ALPHA,
	ROTATION,;
}

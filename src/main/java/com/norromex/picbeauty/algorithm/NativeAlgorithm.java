/*
 * Loads the native "picbeauty" library once, when the class is first used, and declares native
 * entry points that take a picture buffer, its size and bpp, whiten, smooth and hue settings, and
 * acne points.
 */
package com.norromex.picbeauty.algorithm;

public class NativeAlgorithm {

	static {
		System.loadLibrary("picbeauty");
	}
	
	public native void process(int whiten, int smooth,float hue);
	public native void setPicture(byte[] buf,int width,int height,int bpp);
	public native void getPicture(byte[] buf);
	public native void releasePicture();
	public native void addAcneAndProcess(int x, int y);
	public native void delLastAcneAndProcess();
}

/*
 * Holds package-wide static values; image dimensions start at zero.
 */
package com.norromex.picbeauty;

class Global {
	static int camera_interval = 1000;
	public static int img_width = 0;
	public static int img_height = 0;
}

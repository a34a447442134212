/*
 * Declares the app's single custom permission name as a string constant.
 */
package com.dralalia.xinwo;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.dralalia.xinwo.permission.JPUSH_MESSAGE";
	}
}

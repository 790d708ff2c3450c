/*
 * Holds fixed build metadata for the far-infrared model: whether it is enabled, its implementing
 * class name, build type, model number, version, author and product id.
 */
package com.ralvivan.support.farir.info;

public final class FarInfraredModelInfo {
	public static final boolean enabled = Boolean.parseBoolean("true");
	public static final String modelClassName = "com.ralvivan.support.iot.baselibrary.pkg.function.FarInfraredModel1";
	public static final String buildType = "debug";
	public static final int modelNumber = 1;
	public static final String versionName = "1.0";
	public static final String author = "example_author";
	public static final int productId = 7172;
}

package com.bridetra.platform.single.util;

public class Constants {
	/** Download folder of the platform's games, under external storage. */
	public static final String DOWNLOAD_DIR = "bridetra" + java.io.File.separator + "download";
}

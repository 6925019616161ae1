package com.galnovio.wonderfie.image;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

	/**
	 * Returns the asset's bytes decoded with the platform default charset, or null after logging
	 * when the file cannot be opened or read.
	 */
	public static String readAsset(String assetFileName) {
		try {
			InputStream inputStream = WFApp.getInstance().getAssets().open(assetFileName);
			ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
			int c;
			while ((c = inputStream.read()) != -1) {
				resultStream.write(c);
			}
			return resultStream.toString();
		} catch (IOException e) {
			Log.logWarning(AssetReader.class, "no file:"+assetFileName);
			return null;
		}
	}
}

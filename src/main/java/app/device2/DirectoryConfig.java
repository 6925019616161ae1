package app.device2;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class DirectoryConfig
{
	/// Root directory路徑.
    public static String rootDir;

	/// 錄影檔案的目錄.
    public static String videoDir;

	/// 錄影檔案截圖存放的目錄.
    public static String videoIconDir;

	/// 照片檔案的目錄.
    public static String imageDir;

	/// 照片檔案縮圖時所應用的目錄.
    public static String imageIconDir;

	/// 高速連拍照片檔案存放的目錄.
    public static String captureDir;
	
	/// Tiled images directory.
	public static String panoramaDir;

	
	public static String partyImageDir;  
	public static String partyVideoDir;
	//this method only works once, and prepares all the directories.
	
	/// Make sure the init method is only called once. It means all the paths are initial
	public static boolean initialized = false;


	public static void initDirectories(
		Activity activity, 
		String appRootPath, 
		String videoPath, 
		String videoIconPath, 
		String photoPath, 
		String photoIconPath, 
		String highShootPath, 
		String panoramaPath) 
	{
		if( !initialized )	
		{
			// Empty arguments fall back to paths under storageRoot/TorroDor, e.g.
			// "/storage/emulated/0/TorroDor/Video". A custom appRootPath does not move these
			// defaults or the Party directories, which always stay under TorroDor.
			File storageRoot = Environment.getExternalStorageDirectory( );
	
			// 記錄App使用的根目錄
			if( TextUtils.isEmpty(appRootPath) ) {
				rootDir = String.format("%s/%s", storageRoot, "TorroDor");
			} else {
				rootDir = appRootPath;
			}
			// The root is created first because createDirectory makes only the last path element.
			createDirectory(rootDir);
			createDirectory(String.format("%s/%s", storageRoot, "TorroDor"));
	
			// 記錄錄影的路徑
			if( TextUtils.isEmpty(videoPath) ) {
				videoDir = String.format("%s/%s/Video", storageRoot, "TorroDor");
			} else {
				videoDir = videoPath;
			}
			createDirectory(videoDir);
	
			// 記錄錄影相關的縮圖的路徑
			if( TextUtils.isEmpty(videoIconPath) )	{
				videoIconDir = String.format("%s/%s/VideoIcon", storageRoot, "TorroDor");		
			} else {
				videoIconDir = videoIconPath;
			} 
			createDirectory(videoIconDir);
	
			//記錄照片的路徑
			if( TextUtils.isEmpty(photoPath) ) {
				imageDir = String.format("%s/%s/Image", storageRoot, "TorroDor");
			} else {
				imageDir = photoPath;
			}
			createDirectory(imageDir);
	
			//記錄photo的縮圖的路徑
			if( TextUtils.isEmpty(photoIconPath) ) {
				imageIconDir = String.format("%s/%s/ImageIcon", storageRoot, "TorroDor");
			} else {
				imageIconDir = photoIconPath;
			}
			createDirectory(imageIconDir);
	
			//儲存高速連拍的路徑
			if( TextUtils.isEmpty(highShootPath) ) {
				captureDir = String.format("%s/%s/Capture", storageRoot, "TorroDor");
			} else {
				captureDir = highShootPath;
			}
			createDirectory(captureDir);
	   
		    //record Panorama mode image path
		    if( TextUtils.isEmpty(panoramaPath) ) {
			    panoramaDir = String.format("%s/%s/Panorama", storageRoot, "TorroDor");
		    } else {
			    panoramaDir = panoramaPath;
		    }
		    createDirectory(panoramaDir);
	        
		    // Create the Party directory and its Video and Image subdirectories
		    String GWPartyDir = String.format("%s/%s/Party",storageRoot,"TorroDor");
		    // Party must exist before its Video and Image subdirectories, for the same reason.
		    createDirectory(GWPartyDir);
		    partyVideoDir = String.format("%s/%s/Party/Video",storageRoot,"TorroDor");
		    createDirectory(partyVideoDir);
		    partyImageDir = String.format("%s/%s/Party/Image",storageRoot,"TorroDor");
		    createDirectory(partyImageDir);
		    
		    initialized = true;

		}
	}

	/**
	 * mkdir creates one level only, and its result is ignored, so a missing parent leaves the
	 * directory absent without error.
	 */
	private static void createDirectory(String dirString)
	{
		File file = new File( dirString );
		if( !file.exists( ))
		{
			file.mkdir( );
		}
	}
} // end of class

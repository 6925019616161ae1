/*
 * Builds a plain-text device report in device.txt under the TorroDor folder of external storage.
 * collectDeviceInfo first calls writeReport, which replaces any earlier file with build fields,
 * the OpenGL ES version and the library version. It then calls appendReport for the front camera,
 * the back camera and the raw /proc/cpuinfo text. Build values and report paths are fixed once, in
 * the static initializer, when the class loads. Every append rereads the whole file and writes it
 * back with the new text joined directly after it, with no separator.
 */
package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.blankj.utilcode.util.DeviceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;

/**
 * 產生device report的功能.
 */
public class DeviceReport {

    /**
     * Read from android.os.Build once at class load; public so other code can show the same
     * values.
     */
    public static final String brand;
    public static final String cpuAbi;
    public static final String manufacturer;
    public static final String model;
    public static final String androidVersion;

    private static final File storageRoot;
    private static final String appDirPath;
    private static final String reportPath;

    static {
        String board = Build.BOARD;
        brand = Build.BRAND;
        cpuAbi = Build.CPU_ABI;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String fingerprint = Build.FINGERPRINT;
        String host = Build.HOST;
        String id = Build.ID;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        String product = Build.PRODUCT;
        String tags = Build.TAGS;
        String type = Build.TYPE;
        String user = Build.USER;
        androidVersion = Build.VERSION.RELEASE;

        storageRoot = Environment.getExternalStorageDirectory();
        // storageRoot is already absolute, so the leading slash doubles it. For example,
        // "/storage/emulated/0" gives "//storage/emulated/0/TorroDor", and java.io.File
        // collapses the doubled separator.
        appDirPath = String.format("/%s/%s", storageRoot, "TorroDor");
        // For example, "//storage/emulated/0/TorroDor/device.txt" for the same root.
        reportPath = appDirPath + File.separator + "device.txt";
    }


    /**
     * 收集一些系統的資訊.
     *
     * @param activity
     */
    public static void collectDeviceInfo(Activity activity) {
        try {
            float cameraSize;
            NumberFormat numberFormat; //這是数字 格式化类
            String numberFormatString;
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(activity.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            int openglVersionNumber = configurationInfo.reqGlEsVersion;
            // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the
            // lower, so 0x00030002 prints as "30002", meaning ES 3.2.
            String openglVersionHex = Integer.toHexString(configurationInfo.reqGlEsVersion);
            String deviceInfo = "Brand:" + brand;
            deviceInfo += "\nModel:" + model;
            deviceInfo += "\nManufacturer:" + manufacturer;
            deviceInfo += "\nOpenGL ES :" + openglVersionHex;
            deviceInfo += "\nAndroid Version :" + androidVersion;
            deviceInfo += "\nCPU ABI :" + cpuAbi;
            deviceInfo += "\nLibrary Version :" + readLibraryVersion(activity);
            // writeReport must run first: it starts a new file, and the appends below keep adding
            // to it.
            writeReport(deviceInfo);

            cameraSize = DeviceHelper.getFrontCameraMegapixels();
            numberFormat = NumberFormat.getInstance(); //這是数字 格式化类
            // Caps the fraction at two digits, e.g. 4.916 formats as "4.92"; the separators follow
            // the default locale.
            numberFormat.setMaximumFractionDigits(2);
            numberFormatString = numberFormat.format(cameraSize);
            deviceInfo = "Front Camera :" + numberFormatString + " (Megapixel)";
            appendReport(deviceInfo);

            cameraSize = DeviceHelper.getBackCameraMegapixels();
            numberFormat = NumberFormat.getInstance(); //這是数字 格式化类
            numberFormat.setMaximumFractionDigits(2);
            numberFormatString = numberFormat.format(cameraSize);
            deviceInfo = "Back Camera :" + numberFormatString + " (Megapixel)";
            appendReport(deviceInfo);

        } catch (RuntimeException err) { //异常捕获
            err.printStackTrace();
        }


        //以下是用來產生cpu資訊.
        StringBuffer fileContent = new StringBuffer();
        // If /proc/cpuinfo is missing or a read fails, an empty or partial string is appended.
        if ((new File("/proc/cpuinfo")).exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String line;
                while ((line = br.readLine()) != null) {
                    fileContent.append(line + "\n");
                }
                //釋放資源
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        appendReport(fileContent.toString());
    }

    /**
     * Returns the text of the GW_Ver.txt asset with each "library" removed, e.g. "library 1.2"
     * becomes " 1.2\n", since every line keeps a trailing newline. If the asset cannot be opened,
     * fileContent stays null and the app's versionName is used instead, or "0" when the package
     * lookup fails. A read error after opening keeps whatever lines were already read.
     */
    public static String readLibraryVersion(Activity activity) {
        AssetManager am = activity.getAssets();
        InputStream inputStream;
        BufferedReader br;
        StringBuffer fileContent = null;

        try {
            inputStream = am.open("GW_Ver.txt");

            br = new BufferedReader(new InputStreamReader(inputStream));
            fileContent = new StringBuffer();

            String line;
            while ((line = br.readLine()) != null) {
                fileContent.append(line + "\n");
            }

            //釋放資源
            br.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        if (fileContent != null) {
            String libVer = fileContent.toString();
            libVer = libVer.replace("library", "");
            return libVer;
        } else {
            PackageManager manager = activity.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "0";
            }
        }
    }

    /**
     * Reads the file as UTF-8 line by line, ending each line with "\n". Any failure, including a
     * missing file, yields the text read so far, often "". If opening fails, reader is still null,
     * and the exception from the close attempt is caught in the finally block.
     */
    private static String readFileText(File fileSpec) {
        /** 读取文件内容到StringBuilder. */
        StringBuilder sb = new StringBuilder();
        /** 缓冲*/
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileSpec), "utf-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Exception x) {
            x.toString();
        } finally {
            try {
                reader.close();
            } catch (Exception xx) {
                xx.toString();
            }
        }

        return sb.toString();
    }

    /**
     * Deletes an existing report so the write starts from an empty file; otherwise it creates the
     * missing parent folders first. All exceptions are swallowed, so the caller cannot tell
     * whether the write happened.
     */
    private static void writeReport(String message) {
        try {
            File temp = new File(reportPath);
            if (temp.exists()) {
                temp.delete();
            } else {
                File parent = temp.getParentFile();
                parent.mkdirs();
                temp.createNewFile();
            }

            FileOutputStream os = new FileOutputStream(temp);
            try {
                OutputStreamWriter fout = new OutputStreamWriter(os);

                fout.append(message);
                fout.close();
            } finally {
                os.close();
            }

        } catch (IOException e) {
            e.toString();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Rewrites the whole file as the old text followed by message, so each call reads and writes
     * the full report. When the file does not exist, readFileText returns "" and the file ends up
     * holding only message.
     */
    public static void appendReport(String message) {
        try {
            File temp = new File(reportPath);
            String oldMessage = readFileText(temp);

            FileOutputStream os = new FileOutputStream(temp);
            OutputStreamWriter fout = new OutputStreamWriter(os);

            fout.append(oldMessage + message);
            fout.close();
            os.close();

        } catch (Exception e) {
            e.toString();
        }
    }
}

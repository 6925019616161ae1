/*
 * Builds the app's storage paths and provides file helpers for reading, writing, copying, moving,
 * deleting and downloading. Shared paths sit under the external DCIM root, using a main folder and
 * a prefix read from ConfigManager. Private working folders sit under the internal files
 * directory. Almost every directory getter passes its path through ensureDir, so asking for a path
 * also creates that directory. saveStream and downloadFile first write into "<path>.det" and then
 * rename it to the final path. The move and delete helpers also update the media index through
 * JsonUtils.scanMedia or MediaStore.
 */
package com.galnovio.wonderfie.image

import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.FileHelper
import com.galnovio.wonderfie.WFApp
import com.galnovio.wonderfie.log2.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

object FileStorage {

    private val separator: String = File.separator // "/"

    /** DCIM root + separator */
    @JvmStatic
    fun rootPath(): String = withSeparator(PathUtils.getExternalDcimPath())

    /**
     * Read once from section "File", key "main", when the object is first used. Later config
     * changes are not picked up.
     */
    private val mainDirName: String = ConfigManager.getInstance().getString("File", "main")

    @JvmStatic
    @JvmOverloads
    fun imageDir(trailingSeparator: Boolean = true): String {
        // For example, with a DCIM root of "/x/DCIM/", main "M" and prefix "P", this gives
        // "/x/DCIM/M/P_Image", plus "/" when trailingSeparator is true.
        var path = "${rootPath()}$mainDirName$separator${prefixName}_Image"
        if (trailingSeparator) path += separator
        // The path is returned as built, even if mkdirs could not create the directory.
        return ensureDir(path)
    }

    @JvmStatic
    fun isImagePath(p_path: String?): Boolean {
        // Null or empty input returns false before any directory is touched.
        if (p_path.isNullOrEmpty()) return false
        // This matches against imageDir() with its trailing separator, so sibling names such
        // as "<prefix>_Images" do not match. As a side effect, the call creates the image
        // directory.
        return p_path.startsWith(imageDir())
    }

    @JvmStatic
    fun externalCacheDir(): String = withSeparator(PathUtils.getExternalAppCachePath())

    @JvmStatic
    fun internalCacheDir(): String = withSeparator(PathUtils.getInternalAppCachePath())

    // ----- 内部目录工具 -----
    private fun internalSubDir(name: String): String = internalFilesDir() + name + separator

    /** internal files root + separator */
    @JvmStatic
    fun internalFilesDir(): String = withSeparator(PathUtils.getInternalAppFilesPath())

    @JvmStatic
    fun cameraDir(): String {
        // The photo folder depends on the device brand, compared case-insensitively. On meizu the
        // DCIM root itself is used. Unlike the app folders, no trailing separator is added.
        var path = PathUtils.getExternalDcimPath()
        path = when {
            Build.BRAND.equals("sony", ignoreCase = true) -> "$path$separator${"100ANDRO"}"
            Build.BRAND.equals("meizu", ignoreCase = true) -> path
            Build.BRAND.equals("SHARP", ignoreCase = true) -> "$path$separator${"101SHARP"}"
            else -> "$path$separator${"Camera"}"
        }
        return ensureDir(path)
    }

    @JvmStatic
    fun cameraVideoDir(): String {
        val root = PathUtils.getExternalDcimPath()
        // This differs from cameraDir only for meizu, whose videos go to DCIM/Video instead of the
        // DCIM root.
        val path = when {
            Build.BRAND.equals("sony", ignoreCase = true) -> "$root$separator${"100ANDRO"}"
            Build.BRAND.equals("meizu", ignoreCase = true) -> "$root$separator${"Video"}"
            Build.BRAND.equals("SHARP", ignoreCase = true) -> "$root$separator${"101SHARP"}"
            else -> "$root$separator${"Camera"}"
        }
        return ensureDir(path)
    }

    /**
     * albumDir, exploreDir, magazineDir and attachDir all share the internal "book" parent folder
     * and end with a separator.
     */
    @JvmStatic
    fun albumDir(): String = ensureDir(internalSubDir("book${separator}album"))

    @JvmStatic
    fun exploreDir(): String = ensureDir(internalSubDir("book${separator}explore"))

    @JvmStatic
    fun magTempDir(): String = ensureDir(internalSubDir("mag_temp"))

    @JvmStatic
    fun starTempDir(): String = ensureDir(internalSubDir("star_temp"))

    @JvmStatic
    fun magazineDir(): String = ensureDir(internalSubDir("book${separator}magazine"))

    @JvmStatic
    fun portraitTempDir(): String = ensureDir(internalSubDir("portrait_temp"))

    /**
     * Unlike the other book and temp folders, portraits are stored on the shared DCIM root, next
     * to imageDir.
     */
    @JvmStatic
    fun portraitDir(): String = ensureDir("${rootPath()}$mainDirName$separator${prefixName}_Portrait$separator")

    @JvmStatic
    fun attachDir(): String = ensureDir(internalSubDir("book${separator}attach"))

    @JvmStatic
    fun fontDir(): String = ensureDir(internalSubDir("font"))

    @JvmStatic
    fun userDir(): String = ensureDir(internalSubDir("user"))

    @JvmStatic
    fun logDir(): String = ensureDir(internalSubDir("log"))

    @JvmStatic
    fun dockDir(): String = ensureDir(internalSubDir("dock"))

    @JvmStatic
    @JvmOverloads
    fun videoDir(trailingSeparator: Boolean): String {
        // Both forms of the path name the same directory. The flag only changes whether the
        // returned string ends in a separator.
        var path = "${rootPath()}$mainDirName$separator${prefixName}_Video"
        if (trailingSeparator) path += separator
        return ensureDir(path)
    }

    @JvmStatic
    @JvmOverloads
    fun videoIconDir(trailingSeparator: Boolean): String {
        var path = "${rootPath()}$mainDirName$separator${prefixName}_VideoIcon"
        if (trailingSeparator) path += separator
        return ensureDir(path)
    }

    @JvmStatic
    fun getExternalStorage(): File? = Environment.getExternalStorageDirectory()

    /**
     * 将旧位置的 Fiedora 目录迁移到 rootPath()/Fiedora。
     */
    @JvmStatic
    fun migrateFiedoraDir() {
        // The source is the old folder at the external storage root. moveDir returns false when it
        // is missing, so repeat calls after a successful migration do nothing.
        val oldDir = "${PathUtils.getExternalStoragePath()}/Fiedora"
        val newDir = "${rootPath()}Fiedora"
        moveDir(oldDir, newDir)
    }

    /**
     * Read once, like mainDirName. It is used as the name prefix of every shared DCIM folder.
     */
    private val prefixName: String = ConfigManager.getInstance().getString("File", "prefix")

    @JvmStatic
    fun getUrlCachePath(basePath: String, url: String): String =
        basePath + JsonUtils.md5Hex(url.toByteArray(Charsets.UTF_8))

    @JvmStatic
    @JvmOverloads
    fun readFile(filePath: String, p_deleteNextLine: Boolean): String {
        val stringBuilder = StringBuilder()
        runCatching {
            // If the file is missing or a read fails, the lines read so far are returned, and an
            // empty string if none were read.
            BufferedReader(FileReader(File(filePath))).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    // With p_deleteNextLine false, "a\r\nb" comes back as "a\nb\n". With true, it
                    // comes back as "ab".
                    if (!p_deleteNextLine) stringBuilder.append("\n")
                    line = reader.readLine()
                }
            }
        }.onFailure { th -> logMessage("read file failure:${th.message}") }
            .onSuccess { logMessage("read file success") }

        return stringBuilder.toString()
    }

    @JvmStatic
    fun saveStream(input: InputStream, filePath: String): Boolean {
        // If the parent directory can't be created, false is returned without reading the input
        // stream.
        if (FileHelper.createOrExistsParentDir(filePath)) {
            val detFile = File("$filePath.det")
            var lengthDownTotal = 0L // Kotlin Long
            val tempBuffer = ByteArray(1024)
            // Opened before the try block, so failing to open the part file throws out of
            // saveStream instead of returning false.
            val ramDetFile = RandomAccessFile("$filePath.det", "rw")
            val reader = BufferedInputStream(input)
            runCatching {
                // Closing the buffered reader also closes the caller's input stream.
                reader.use {
                    var lengthofTempBufferRead: Int = reader.read(tempBuffer)
                    while (lengthofTempBufferRead > 0) {
                        synchronized(ramDetFile) {
                            ramDetFile.seek(lengthDownTotal)
                            ramDetFile.write(tempBuffer, 0, lengthofTempBufferRead)
                        }
                        lengthDownTotal += lengthofTempBufferRead.toLong()
                        lengthofTempBufferRead = reader.read(tempBuffer)
                    }
                    // Truncates bytes left over from an older, longer .det file, so the part file
                    // holds exactly this stream.
                    ramDetFile.setLength(lengthDownTotal)
                    ramDetFile.close()
                }
            }.onFailure { th ->
                runCatching { ramDetFile.close() }
                logMessage("save file failure:${th.message}")
            }
                .onSuccess {
                    // If the rename fails, the complete .det file is left behind and false is
                    // returned.
                    if (!detFile.renameTo(File(filePath))) {
                        logMessage("rename failed")
                        return false
                    }
                    logMessage("save file success")
                    // onSuccess is inline, so this return leaves saveStream with true; every other
                    // path gives false.
                    return true
                }
        }
        return false
    }

    @JvmStatic
    fun downloadFile(p_url: String, filePath: String): Boolean {
        // Stays false on every path except a finished transfer that ends with the final file in
        // place.
        var isSuccess = false
        if (FileHelper.createOrExistsParentDir(filePath)) {
            logMessage("start save file:$p_url")
            val file = File("$filePath.det")
            // The resume offset is the current length of the ".det" part file (0 if it is
            // missing). It is sent as "bytes=N-", so 5000 existing bytes request "bytes=5000-". N
            // is also the first write position in the .det file, unless the server answers 200
            // with the whole body, which is then written from 0.
            var lengthDownTotal = if (file.exists()) file.length() else 0L
            val tempBuffer = ByteArray(1024)

            // Both timeouts are 10 seconds. A stall raises an exception, which is handled by
            // onFailure.
            val urlConnection = (URL(p_url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Range", "bytes=$lengthDownTotal-")
                allowUserInteraction = true
            }
            val ramDetFile = RandomAccessFile("$filePath.det", "rw")
            runCatching {
                // A 200 reply means the server ignored the Range header and sent the whole body.
                // The offset and part file are reset to 0 so bytes are not appended after stale
                // data. A 206 reply keeps the resume offset.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    lengthDownTotal = 0L
                    ramDetFile.setLength(0L)
                }
                // Reading the body of an error reply throws here. The .det file is kept, so a
                // later call resumes from its length.
                val reader = BufferedInputStream(urlConnection.inputStream)
                reader.use {
                    var lengthofTempBufferRead: Int = reader.read(tempBuffer)
                    while (lengthofTempBufferRead > 0) {
                        synchronized(ramDetFile) {
                            ramDetFile.seek(lengthDownTotal)
                            ramDetFile.write(tempBuffer, 0, lengthofTempBufferRead)
                        }
                        lengthDownTotal += lengthofTempBufferRead.toLong()
                        lengthofTempBufferRead = reader.read(tempBuffer)
                    }
                    ramDetFile.close()
                }
            }.onFailure { th ->
                runCatching { ramDetFile.close() }
                urlConnection.disconnect()
                logMessage("save file failure:$p_url ${th.message}")
            }
                .onSuccess {
                    urlConnection.disconnect()
                    logMessage("save file success")
                    // If the final file already exists, the call counts as a success without a
                    // rename, and the .det file is left as is.
                    if (File(filePath).exists()) isSuccess = true else {
                        val renamed = file.renameTo(File(filePath))
                        isSuccess = renamed
                        logMessage("end save file:$p_url,p_filepath:$filePath")
                        if (!renamed) {
                            logMessage("rename failed")
                            if (file.exists()) {
                                file.delete()
                                // The logged flag comes from this second delete call, not from the
                                // first.
                                val deleted = file.delete()
                                logMessage("$deleted,delete: ${file.path}")
                            }
                        }
                    }
                }
        }
        logMessage("end save file: $isSuccess")
        return isSuccess
    }

    // ---------------------------------------------------------------------------------------
    // File write / stream / move utilities
    // ---------------------------------------------------------------------------------------

    /** Write string into file */
    @JvmStatic
    fun writeFile(filePath: String, content: String) {
        // The result is not checked. If the parent can't be created, the writes below fail and
        // only the second failure is logged.
        FileHelper.createOrExistsParentDir(filePath)
        val o_file = File(filePath)
        runCatching {
            FileOutputStream(o_file).use { o ->
                o.write(content.toByteArray(Charsets.UTF_8))
            }
        } // result ignored

        val file = File(filePath)
        // FileOutputStream truncates, so this second write replaces the first and the file holds
        // the content once. Only this write's outcome is logged.
        runCatching {
            BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8 * 1024).use { w ->
                w.write(content)
            }
        }.onFailure { logMessage("writeFile failure:" + it.message) }
            .onSuccess { logMessage("writeFile success") }
    }

    /** Copy a file. Returns true if succeeded. */
    @JvmStatic
    fun copyFile(oldFilePath: String, newFilePath: String): Boolean {
        val o_oldFile = File(oldFilePath)
        // Only regular files are copied, and an existing target is overwritten.
        if (o_oldFile.isFile && FileHelper.createOrExistsParentDir(newFilePath)) {
            val o_newFile = File(newFilePath)
            runCatching {
                FileInputStream(o_oldFile).use { input ->
                    FileOutputStream(o_newFile).use { output -> input.copyTo(output) }
                }
            }.onSuccess { return true }
        }
        return false
    }

    // ---------------------------------------------------------------------------------------
    // Directory management helpers
    // ---------------------------------------------------------------------------------------

    /** Recursively move all files (and subdirs) from srcDirName to destDirName and delete source dir. */
    @JvmStatic
    fun moveDir(srcDirName: String, destDirName: String): Boolean {
        val sourceDir = File(srcDirName)
        if (!sourceDir.exists() || !sourceDir.isDirectory) return false

        val targetRoot = File(destDirName)
        if (!targetRoot.exists()) targetRoot.mkdirs()

        // listFiles gives null on an I/O error. In that case nothing is moved, but deleting the
        // source is still attempted.
        val entries = sourceDir.listFiles()
        entries?.forEach { child ->
            if (child.isFile) {
                val fromPath = child.absolutePath
                val toDirPath = targetRoot.absolutePath
                // Each file keeps its name inside the target directory. Results of single moves
                // are ignored here.
                moveFile(fromPath, toDirPath)
            } else if (child.isDirectory) {
                val fromSubDirName = child.absolutePath
                val toSubDirName = "${targetRoot.absolutePath}$separator${child.name}"
                // Subdirectories are recreated under the target with the same name and handled
                // recursively.
                moveDir(fromSubDirName, toSubDirName)
            }
        }
        // 删除顶层
        return sourceDir.delete()
    }

    /** Move a single file into the destDirName directory (create if needed) */
    @JvmStatic
    fun moveFile(srcFileName: String, destDirName: String): Boolean {
        val sourceFile = File(srcFileName)
        if (!sourceFile.exists() || !sourceFile.isFile) return false

        val targetDir = File(destDirName)
        if (!targetDir.exists()) targetDir.mkdirs()

        // This is a plain rename, so a move across file systems returns false and leaves the file
        // where it was.
        if (sourceFile.renameTo(File("$destDirName$separator${sourceFile.name}"))) {
            // 刷新媒体库：旧路径与新路径都扫描
            JsonUtils.scanMedia(WFApp.getInstance(), arrayOf<String>(srcFileName), false)
            JsonUtils.scanMedia(
                WFApp.getInstance(),
                arrayOf<String>("$destDirName$separator${sourceFile.name}"),
                true
            )
            return true
        }
        return false
    }

    /** Clear all files inside a dir but keep the dir */
    @JvmStatic
    fun clearDir(path: String) {
        val dir = File(path)
        // Only direct children are removed. Non-empty subdirectories survive because File.delete
        // can't remove them. A missing directory is a no-op.
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Delete a file, remove its MediaStore entry and rescan DCIM subfolders other than Camera; no path: nothing */
    @JvmStatic
    fun deleteFile(path: String?) {
        val f = File(path ?: return)
        if (!f.exists()) return
        // The delete result is ignored. The MediaStore row is removed whether or not the file went
        // away.
        f.delete()
        // 通知 MediaStore 删除相册索引
        val resolver = WFApp.getInstance().contentResolver
        // Matches the image row whose DATA column equals this exact path.
        resolver.delete(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "${MediaStore.Images.Media.DATA}=?", arrayOf<String>(path)
        )
        val parent = f.parent
        if (parent != null && parent.isNotEmpty()) {
            // Files directly in DCIM/Camera or its subfolders are not rescanned.
            if (parent.contains("/DCIM") && !parent.contains("/DCIM/Camera")) {
                logMessage("start scan gallery")
                JsonUtils.scanMedia(WFApp.getInstance(), arrayOf<String>(path), false)
            }
        }
    }

    @JvmStatic
    fun clearStaleCache() {
        val prefs = WFApp.getInstance().dataPreferences
        val openAppTime = prefs.getLong("openAppTime", 0L)
        // The first run only records the start time. Clearing begins once a week has passed since
        // that stamp.
        if (openAppTime == 0L) {
            WFApp.getInstance().dataPreferences.edit().putLong("openAppTime", System.currentTimeMillis()).apply()
        } else if (System.currentTimeMillis() - openAppTime > (1000L * 3600 * 24 * 7)) {
            var path = internalCacheDir()
            clearDir(path)

            // star_temp is created if needed and then emptied. The stamp below is reset so the
            // next clear comes seven days later.
            path = internalSubDir("star_temp")
            FileStorage.ensureDir(path)
            clearDir(path)
            WFApp.getInstance().dataPreferences.edit().putLong("openAppTime", System.currentTimeMillis()).apply()
        }
    }

    // ---------------------------------------------------------------------------------------
    // File:// URI compatibility
    // ---------------------------------------------------------------------------------------

    /** Convert file path to file:// URI string */
    @JvmStatic
    fun toFileUri(uri: String): String {
        return if (uri.startsWith("file://")) uri else "file://$uri"
    }

    // ---------------------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------------------

    private fun withSeparator(p_dir: String): String = if (p_dir.isNotEmpty()) p_dir + separator else p_dir

    private fun ensureDir(p_dir: String): String {
        val dir = File(p_dir)
        // The mkdirs result is ignored, so callers get the path even if it doesn't exist.
        if (!dir.exists()) dir.mkdirs()
        return p_dir
    }

    private fun logMessage(p_msg: String) {
        val message = "dev msg:$p_msg"
        // The debug log receives the bare message, while stdout gets the "dev msg:" prefix.
        Log.logDebug(FileStorage::class.java, p_msg)
        println(message)
    }
}

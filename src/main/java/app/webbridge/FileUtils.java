/*
 * Static file helpers for the bridge: resolving script paths that carry placeholder prefixes,
 * extracting and building ZIP archives, copying, moving, deleting and sizing file trees, and
 * reading or writing text and bytes. extractZip reports progress per extracted file to a
 * ProgressListener and stops when the listener reports cancellation. The writers, copyRecursively
 * and toFileUrlPath turn IOException into an undeclared rethrow through sneakyThrow. The readers
 * and size helpers instead swallow errors and return an empty string, null or zero. The class
 * keeps no state of its own.
 */
package app.webbridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.response.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {    
    
    /**
     * Maps a script path to a File: a leading "." is resolved against config.localPath, and
     * %APPDATA%, %USERDIR% and %TEMP% map into AppConfig.storageDir, its usrdir folder and its
     * .TEMP folder; any other path is used as given. For example "%USERDIR%/a.txt" becomes
     * storageDir/usrdir/a.txt. The placeholder is removed with replace, so every occurrence in the
     * path is dropped, not only the prefix.
     */
    public static File resolvePath(AppConfig config, String path) {
        File fl = new File(path);
        if (path.startsWith(".")) {
            fl = new File(config.localPath, path);
        } else if (path.startsWith("%APPDATA%")) {
            fl = new File(AppConfig.storageDir, path.replace("%APPDATA%", ""));
        } else if (path.startsWith("%USERDIR%")) {
            fl = new File(AppConfig.storageDir + File.separator + "usrdir", path.replace("%USERDIR%", ""));
        } else if (path.startsWith("%TEMP%")) {
            // Each %TEMP% lookup deletes an isol_temp folder on external storage as a side effect;
            // that folder is separate from the .TEMP folder the returned file points into.
            File tempDir = new File(Environment.getExternalStorageDirectory(), "isol_temp");
            if (tempDir.exists()) {
                FileUtils.deleteRecursively(tempDir);
            }
            fl = new File(AppConfig.storageDir + File.separator + ".TEMP", path.replace("%TEMP%", ""));
        }
        return fl;
    }
    
    /**
     * Callback for long file operations; extractZip calls onProgress after each extracted file and
     * polls isCancelled right after it.
     */
    public static interface ProgressListener{        
        public void onProgress(int progressInPercent);
        public void onProgressDetail(int progressInPercent, Map<String, String> details);
        public boolean isCancelled();
    }
    
    /**
     * Extracts every entry of zipFile under desDir and returns desDir's canonical path, or its
     * absolute path if that cannot be resolved. Backslashes in entry names become slashes,
     * directory entries are created with mkdir, and each extracted file is made readable, writable
     * and executable for all users. Percent is files done over all entries: after the 3rd file of
     * 8 entries, 3/8 = 0.3750 gives 37. Directory entries count in the total but never advance
     * currentIndex, so an archive containing them finishes below 100.
     */
    public static String extractZip(final ProgressListener listener, File zipFile, File desDir) throws Exception {

        final int BUFF = 32768;
        java.util.zip.ZipFile zip = null;
        try {
            zip = new java.util.zip.ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int currentIndex = 0;
            BigDecimal entryCount = new BigDecimal(zip.size());
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                final String name = entry.getName().replaceAll("\\\\", "/");
                final File desFile = new File(desDir, name);
                // Security check : prevent entries from escaping the target directory
                String desDirPath = desDir.getCanonicalPath();
                String desFilePath = desFile.getCanonicalPath();
                // A name such as "../x" canonicalises outside desDir and fails here; comparing
                // against desDirPath plus the separator also stops a sibling such as desDir-other
                // from passing as a plain prefix.
                if (!desFilePath.equals(desDirPath) && !desFilePath.startsWith(desDirPath + File.separator)) {
                    throw new Exception("Unzip security issue !");
                }
                if (entry.isDirectory()) {
                    desFile.mkdir();
                    continue;
                }
                if (!desFile.getParentFile().exists()) {
                    desFile.getParentFile().mkdirs();
                }
                InputStream is = null;
                BufferedOutputStream os = null;
                try {
                    is = zip.getInputStream(entry);
                    os = new BufferedOutputStream(new FileOutputStream(desFile));
                    byte data[] = new byte[BUFF];
                    int count;
                    // read returns -1 at the end of the entry, which ends the loop.
                    while ((count = is.read(data)) >= 0) {
                        os.write(data, 0, count);
                    }
                    is.close();
                    os.close();
                    desFile.setReadable(true, false);
                    desFile.setWritable(true, false);
                    desFile.setExecutable(true, false);
                    currentIndex++;
                    int percent = (new BigDecimal(currentIndex)).divide(entryCount, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                    if (listener != null) {
                        listener.onProgress(percent);
                        // Cancellation is only checked after a file is fully written, so the
                        // current file and the earlier ones stay on disk; the exception message
                        // comes from DialogMessages.
                        if (listener.isCancelled()) {
                            throw new Exception(DialogMessages.actionInterruptedMessage(1));
                        }
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } finally {
            if (zip != null) {
                zip.close();
            }
        }
        return getCanonicalPathOrAbsolute(desDir);
    }
    
    /**
     * Asks the content resolver for the MediaStore DATA column of uri; if the query gives no
     * cursor, the URI's own path is returned.
     */
    public static String getPathFromUri(Context ctx, Uri uri) {
            Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return uri.getPath();
            } else {
                int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // With no row or no DATA column (document URIs), the URI's own path is given.
                String p = cursor.moveToFirst() && pathIndex >= 0 ? cursor.getString(pathIndex) : uri.getPath();
                cursor.close();
                return p;
            }
        }
    
    /**
     * Returns paths relative to root, each prefixed with preItem, with a slash between folder
     * levels and each directory added before its contents; for a root holding a/b.txt and preItem
     * "" the result is "a", "a/b.txt". A root that is not a directory gives an empty list.
     */
    public static List<String> listFilesRecursive(File root, String preItem) {
        List<String> files = new ArrayList<String>();
        if (root.isDirectory()) {
            for (File fl : root.listFiles()) {
                String path = preItem + fl.getName();
                files.add(path);
                if (fl.isDirectory()) {
                    files.addAll(listFilesRecursive(fl, path + "/"));
                }
            }
        }
        return files;
    }

    /**
     * Deletes a file or directory tree depth first, because File.delete only removes empty
     * directories; each file is made writable before it is deleted. Failed deletes are ignored, so
     * a partial delete reports nothing.
     */
    public static void deleteRecursively(File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File files[] = folder.listFiles();
            for (int I = 0; I < files.length; I++) {
                if (files[I].isDirectory()) {
                    deleteRecursively(files[I]);
                } else {
                    files[I].setWritable(true);
                    files[I].delete();
                }
            }
        }
        // A plain file passed directly skips the loop and is only made writable here before the
        // delete below.
        if(folder.isFile()){
            folder.setWritable(true);
        }
        folder.delete();
    }
    
    /**
     * Copies src to des recursively, creating directories as needed and truncating existing target
     * files; only bytes are copied, through a 32 KB buffer. An IOException escapes unchecked
     * through sneakyThrow.
     */
    public static void copyRecursively(File src, File des) {
        try {
            if (src.isDirectory()) {
                if (!des.exists()) {
                    des.mkdir();
                }
                String files[] = src.list();
                for (String item: files) {
                    File srcFile = new File(src, item);
                    File desFile = new File(des, item);
                    copyRecursively(srcFile, desFile);
                }
            } else {
                if (!des.getParentFile().exists()) {
                    des.getParentFile().mkdirs();
                }
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(src.getAbsolutePath());
                    out = new FileOutputStream(des);
                    byte[] buff = new byte[32768];
                    int len = 0;
                    while ((len = in.read(buff)) > 0) {
                        out.write(buff, 0, len);
                    }
                    in.close();
                    out.close();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Move file / folder to specific location; an existing target file is
     * deleted when overwriteExist is set, otherwise an exception is thrown; a move that
     * fails throws too
     */
    public static void moveFile(File src, File des, boolean overwriteExist) throws Exception {
        // Directories are merged file by file into des; the source directories themselves stay in
        // place, emptied of files.
        if (src.isDirectory()) {
            if (!des.exists()) {
                des.mkdirs();
            }
            String files[] = src.list();
            for (String item: files) {
                File srcFile = new File(src, item);
                File desFile = new File(des, item);
                moveFile(srcFile, desFile, overwriteExist);
            }
        } else {
            if (!des.getParentFile().exists()) {
                des.getParentFile().mkdirs();
            }
            // With overwriteExist false the move stops at the first clash, and files already moved
            // stay at their new location.
            if (des.exists()) {
                if (overwriteExist) {
                    deleteRecursively(des);
                } else {
                    throw new Exception("File exists !\nCannot move to that directory !");
                }
            }
            // renameTo returns false rather than throwing, for example when source and target lie
            // on different file systems, so the result is checked here.
            if (!src.renameTo(des)) {
                throw new Exception("Cannot move the file !");
            }
        }
        
    }
    
    
    /**
     * Writes text as UTF-8, creating parent directories first; appendMode adds to the end instead
     * of truncating. IOException is rethrown unchecked.
     */
    public static void writeText(File path, String text, boolean appendMode) {
        BufferedWriter bw = null;
        try {
            try {
                if (!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, appendMode), "UTF8"));
                bw.write(text);
                bw.close();
            } finally {
                if (bw != null) {
                    bw.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
        
    /**
     * Adds fl to zos under the prefix zipFolder and recurses into directories with the folder name
     * and File.separator appended; a folder docs holding a.txt with zipFolder "" yields the entry
     * "docs/a.txt" on Android. Only files get entries, so empty folders do not appear, and an
     * unlistable directory is skipped quietly. The caller owns zos and must finish and close it.
     */
    public static void addToZip(File fl, ZipOutputStream zos, String zipFolder) throws IOException {
        final int BUFFER_SIZE = 32768;
        if (!fl.isDirectory()) {
            byte[] data = new byte[BUFFER_SIZE];
            String tempPath = zipFolder + fl.getName();
            ZipEntry entry = new ZipEntry(tempPath);
            FileInputStream fi = new FileInputStream(fl);
            BufferedInputStream origin = new BufferedInputStream(fi);
            try {
                zos.putNextEntry(entry);
                int byteCount;
                while ((byteCount = origin.read(data)) >= 0) {
                    zos.write(data, 0, byteCount);
                }
            } finally {
                origin.close();
            }
            zos.closeEntry();
            
        } else {
            String newFolder = zipFolder + fl.getName() + File.separator;
            String listOfChildren[] = fl.list();
            if (listOfChildren == null) {
                return;
            }
            for (String s : listOfChildren) {
                File child = new File(fl, s);
                addToZip(child, zos, newFolder);
            }
        }
    }   
    
    /**
     * Writes the bytes as given, creating parent directories first; appendMode adds to the end
     * instead of truncating. IOException is rethrown unchecked.
     */
    public static void writeBytes(File path, byte[] bytes, boolean appendMode) {
        FileOutputStream fos = null;
        try {
            try {
                if (!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }
                fos = new FileOutputStream(path, appendMode);
                fos.write(bytes);
                fos.close();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    public static long computeSize(File file){
        long size = 0L;
        if(file != null && file.exists()){
            if(file.isDirectory()){
                File children[] = file.listFiles();
                for(File f : children){
                    size += computeSize(f);
                }
            }else{
                URL url;
                InputStream input = null;
                try {
                    // Opening the stream only checks that the file can be read; the size itself
                    // comes from File.length.
                    url = new URL("file://" + toFileUrlPath(file));
                    input = url.openStream();
                    size = file.length();
                } catch (Exception e) {                  
                } finally{
                    if(input != null){
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return size;
    }
    
    /**
     * Returns the canonical path, falling back to the absolute path when it cannot be resolved
     */
    public static String getCanonicalPathOrAbsolute(File file) {
        String filePath = "";
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException ex) {
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }
    
    /**
     * Returns the canonical file's URI path with its percent-encoding kept and a single leading
     * slash: /data/a b.txt gives "/data/a%20b.txt". The replaces try the longest file scheme form
     * first, so "file:/data/a%20b.txt" is only matched by the last one, becomes "data/a%20b.txt",
     * and then gets its slash back.
     */
    public static String toFileUrlPath(File file) {
        String result = "";
        try {
            String url = file.getCanonicalFile().toURI().toASCIIString();
            url = new URL(url).toString();
            url = url.replace("file:///", "");
            url = url.replace("file://", "");
            url = url.replace("file:/", "");
            result = "/" + url;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return result;
    }
    
    /**
     * Reads the whole file into a String in the platform default charset, with the buffer sized by
     * available(). A missing file, a directory or any read error gives an empty string.
     */
    public static String readText(File file){     
        if(file.exists() && file.isFile()){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int availble = fis.available();
                byte buff[] = new byte[availble];
                new DataInputStream(fis).readFully(buff);
                return new String(buff);
            } catch (Exception ex) {
            }finally{
                if(fis != null){
                    try {
                        fis.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Returns the file's full contents, with the buffer sized from file.length cast to int; a
     * missing file, a directory or a read failure gives null.
     */
    public static byte[] readBytes(File file){
        byte buff[] = null;
        if(file.exists() && file.isFile()){
            DataInputStream dis = null;
            try {
                buff = new byte[(int)file.length()];
                dis = new DataInputStream(new FileInputStream(file));
                dis.readFully(buff);
            } catch (Exception ex) {
                buff = null;
            }finally{
                if(dis != null){
                    try {
                        dis.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return buff;
    }
    
    /**
     * Sums, through computeSize, the sizes of .js, .css, .xml, .html and .htm files anywhere under
     * root; a root that is not a directory gives 0.
     */
    public static long sizeOfWebFiles(File root){
        long size = 0L;
        if(root.isDirectory()){
            for(File fl : root.listFiles()){
                if(fl.isDirectory()){
                    size += sizeOfWebFiles(fl);
                }else if((fl.isFile() && (fl.getName().endsWith(".js") || 
                   fl.getName().endsWith(".css"))) 
                || fl.getName().endsWith(".xml") 
                || fl.getName().endsWith(".html") 
                || fl.getName().endsWith(".htm")){
                    size += computeSize(fl);
                }
            }
        }
        return size;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception passes the compiler; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * Static helpers for file paths and byte copying. The path-based copyFile checks and opens the
 * files, then hands both streams to the stream-based copyFile, which copies and closes them.
 * closeQuietly closes streams on error paths without throwing.
 */
package com.lantarix.android.tswipepro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
    final static String TAG = FileManager.class.getName();

    /**
     * Returns true only when this call created the directory; it returns false if the directory
     * already exists or could not be made.
     */
    public static boolean makeDirs(String path) {
        File file = new File(path);
        return file.mkdirs();
    }
    
    /**
     * True only for an existing regular file; a directory at the path gives false.
     */
    public static boolean isFileExist(String path) {
        File file = new File(path);
        return file.isFile();
    }
    
    public static boolean copyFile(String srcPath, String desPath) {
        File fsrc = new File(srcPath);
        // A missing source, or a source that is a directory, returns false without touching the
        // destination.
        if (fsrc.isFile()) {
            File fdes = new File(desPath);
            // An existing destination file is deleted before it is written again.
            if (fdes.isFile()) {
                fdes.delete();
            }
            
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(fsrc);
                // If opening the destination throws, the catch closes the source stream, which is
                // already open.
                return FileManager.copyFile(fin, new FileOutputStream(fdes));
            } catch (IOException e) {
                closeQuietly(fin);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Copies in 1 KB chunks and returns false on any IOException. Both streams are closed
     * whether or not the copy succeeds.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];

        try {
           BufferedOutputStream writer = new BufferedOutputStream(out);
           BufferedInputStream reader = new BufferedInputStream(in);

           // Each pass writes only the count actually read, so a short final chunk is not padded.
           for (int read; (read = reader.read(buffer, 0, 1024)) != -1;)
              writer.write(buffer, 0, read);

           writer.flush();
           // Closing the buffered wrappers also closes the streams they wrap.
           reader.close();
           writer.close();

           return true;
        }
        catch (IOException e) {
           closeQuietly(in);
           closeQuietly(out);
           return false;
        }        
    }

    /** Closes c, if there is one, and ignores an error in closing. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    
}

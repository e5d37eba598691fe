/*
 * File helpers for the SDK directory on external storage: text files are read and written whole as
 * UTF-8, and I/O errors are printed, not thrown.
 */
package com.evdalio.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * @Description: SDK 在外部存储上的文件
 */
public class FileManagerUtils {
    /**
     * Resolved once, when the class loads.
     */
    public static final String BASE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/yx_sdk";

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static String readFile(String path) {
        File file = new File(path);
        // The buffer is sized from the file length up front, and the loop keeps filling it because
        // read may return fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Decodes only the bytes actually read, so a file that shrank after length() was taken
            // is not padded with zeros.
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // To callers, a read failure looks the same as an empty file.
            return "";
        }
    }

    public static void writeFile(String path, String content) {
        File file = new File(path);
        // Creates the directory chain first; FileOutputStream then truncates any old content
        // before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}

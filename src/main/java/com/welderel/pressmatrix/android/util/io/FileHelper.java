/*
 * Builds paths under the app's files folder, lists a folder's entries and deletes single files or
 * whole folder trees, all through java.io.File.
 */
package com.welderel.pressmatrix.android.util.io;

import com.welderel.pressmatrix.android.PressMatrixApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * @return the full path of the relative path in the app's files folder.
     */
    public static String getFullPath(String relativePath) {
        File filesDir = PressMatrixApplication.getApplicationInstance().getFilesDir();
        return new File(filesDir, relativePath).getPath();
    }

    /**
     * @return the full paths of the entries of the folder, its folders only
     *         when includeDirectories is true; none where there is no folder.
     */
    public static List<String> getAllFiles(String directory, boolean includeDirectories) {
        List<String> files = new ArrayList<String>();
        // listFiles gives null when the path is not a folder or cannot be read, which leaves the
        // list empty.
        File[] entries = new File(directory).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (includeDirectories || entry.isFile()) {
                    files.add(entry.getPath());
                }
            }
        }
        return files;
    }

    public static boolean deleteFile(File file, boolean recursive) {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a folder that still has entries.
                // Their results are not checked, so the return value reflects only this file.
                deleteFile(child, true);
            }
        }
        return file.delete();
    }
}

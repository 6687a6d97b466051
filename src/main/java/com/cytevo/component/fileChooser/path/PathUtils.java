package com.cytevo.component.fileChooser.path;

public class PathUtils {
    public static String getFileName(String path) {
        // Returns the text after the last '/'. A path without '/' gives "", not the path itself.
        // "/a/b.mp3" gives "b.mp3".
        int pos = path.lastIndexOf("/");
        if (pos >= 0) {
            return path.substring(pos + 1);
        }

        return "";
    }

    /**
     * The name of the folder that holds the file: "/a/b/c.mp3" gives "b", "c.mp3" gives "".
     */
    public static String getFolderName(String path) {
        return getFileName(path.substring(0, Math.max(0, path.lastIndexOf("/"))));
    }

    /**
     * 获取文件路径
     *
     * @param path
     * @return
     */
    public static String getStoragePath(String path) {
        // Keeps everything from the first "/storage/" onward. If that segment is missing, the
        // result is "".
        int pos = path.indexOf("/storage/");
        if (pos >= 0) {
            return path.substring(pos);
        }
        return "";
    }
}

package com.talnoria.expertsystem.mobile.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.crash.CrashApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers. Paths are absolute; "folder" methods given a file path work on the folder that
 * holds the file, so a path ending in "/" names the folder itself.
 */
public class FileUtils {

    /**
     * True when path names an existing file (not a folder).
     */
    public static boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    public static boolean isFolderExist(String directoryPath) {
        File dir = new File(directoryPath);
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Creates the folder that holds filePath, with its parents: "/a/b/c.txt" and "/a/b/" both
     * create /a/b. True when the folder exists afterwards.
     */
    public static boolean makeDirs(String filePath) {
        int index = filePath.lastIndexOf(File.separator);
        if (index <= 0) {
            return false;
        }
        File folder = new File(filePath.substring(0, index));
        return folder.exists() && folder.isDirectory() || folder.mkdirs();
    }

    public static boolean makeFolders(String filePath) {
        return makeDirs(filePath);
    }

    /**
     * Writes content to the file, creating its folder first; append adds to the end instead of
     * replacing. False when the write fails.
     */
    public static boolean writeFile(String filePath, String content, boolean append) {
        makeDirs(filePath);
        FileWriter writer = null;
        try {
            writer = new FileWriter(filePath, append);
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /** Closes a stream, reader or writer if there is one; a failing close is only logged. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path,
     * including when there was nothing to begin with.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child.getAbsolutePath());
                }
            }
        }
        return file.delete();
    }

    /**
     * A Uri other apps may open: a FileProvider content Uri from Android 7.0, the file Uri
     * before.
     */
    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * A readable file path for uri. A file Uri gives its own path; for a content Uri with no path
     * on disk the content is copied into the app's cache folder under its display name, and that
     * copy's path is returned. Null when the content cannot be read.
     */
    public static String getFilePathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        }
        File copy = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JSON object in the pattern's asset file, e.g. pattern "MU_V6" and name "ER_C0" read
     * data_pattern/MU_V6/MU_V6_ER_C0_EN.json for the current language. Null when the file is
     * missing or is not a JSON object.
     */
    public static JSONObject getJsonObject(String pattern, String name) {
        String text = readPatternJson(pattern, name);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The JSON array of strings in the pattern's asset file (named as in getJsonObject), e.g.
     * the terminal names of "UTD". Null when the file is missing or is not a JSON array.
     */
    public static String[] getJsonToArray(String pattern, String name) {
        String text = readPatternJson(pattern, name);
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readPatternJson(String pattern, String name) {
        String path = "data_pattern/" + pattern + "/" + pattern + "_" + name + "_" + Definition.LANGUAGE_TAG + ".json";
        InputStream in = null;
        try {
            in = CrashApplication.getContext().getAssets().open(path);
            return InputStreamUtils.inputStream2String(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

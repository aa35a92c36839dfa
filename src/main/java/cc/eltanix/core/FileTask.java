/*
 * Runs a simple file operation on an AsyncTask background thread and hands the resulting string to
 * onFinished on the UI thread. Arguments to execute are strings: a path, an action (delete, clear
 * or write) and, for write, the content. Any other action reads the file as UTF-8. Every outcome,
 * including errors, comes back as a string rather than an exception, so subclasses must inspect
 * the returned text.
 */
package cc.eltanix.core;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 异步读写文件流
 */
public abstract class FileTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] objects) {
        // Copies the untyped varargs into a String[]; an argument that is not a String makes this
        // throw ArrayStoreException.
        return process(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        onFinished((String) o);
    }

    /**
     * Needs at least two entries: p[0] is the path and p[1] the action, with p[2] as optional
     * content.
     */
    protected String process(String... p) {
        String path = p[0], act = p[1], content = null;
        String res = "Failed!";
        if (p.length > 2) {
            content = p[2];
        }
        if (path == null) {
            return res;
        }

        File file = new File(path);
        // A null action makes this switch throw NullPointerException.
        switch (act) {
            case "delete":
                boolean del = false;
                if (file.exists()) {
                    del = file.delete();
                }
                // Also returns fail when the file did not exist.
                return del ? "success" : "fail";
            // clear falls through into write with empty content, which truncates the file.
            case "clear":
                content = "";
            case "write":
                try {
                    boolean exists = true;
                    if (!file.exists()) {
                        exists = file.createNewFile();
                    }
                    if (exists) {
                        // FileWriter opens the file without append, so existing contents are
                        // replaced rather than extended.
                        FileWriter writer = new FileWriter(file);
                        writer.write("");
                        if (content != null) {
                            writer.write(content);
                        }
                        writer.close();
                        return "success";
                    }
                    return "success";
                } catch (IOException e) {
                    return "error, " + e.getMessage();
                }
            default:
                // Reads in chunks of 1024 chars and concatenates them. A path that does not exist
                // returns an empty string, while I/O failures return text starting with "error, ".
                if (file.isFile() || file.exists()) {
                    try {
                        InputStreamReader reader = new InputStreamReader(
                                new FileInputStream(file), "UTF-8");
                        BufferedReader bufferedReader = new BufferedReader(reader);

                        int count;
                        char[] buffer = new char[1024];
                        String result = "";
                        while ((count = bufferedReader.read(buffer)) != -1) {
                            result += new String(buffer, 0, count);
                        }
                        bufferedReader.close();
                        reader.close();
                        return result;
                    } catch (UnsupportedEncodingException e) {
                        return "error, " + e.getMessage();
                    } catch (FileNotFoundException e) {
                        return "error, " + e.getMessage();
                    } catch (IOException e) {
                        return "error, " + e.getMessage();
                    }
                } else {
                    return "";
                }
        }
    }

    abstract protected void onFinished(String ret);
}

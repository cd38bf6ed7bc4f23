package com.ixnetec.util;

import android.content.Context;
import android.os.Environment;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadUtils {
  
    public static File downloadFile(String address, File file, JSONObject obj) throws Exception {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection c = null;

        try {
            URL u = new URL(address);
            c = (HttpURLConnection) u.openConnection();

          CookieManager.getInstance().setAcceptCookie(true);
          String cookie = CookieManager.getInstance().getCookie(u.getHost());
          
          // Cookies stored by the WebView for this host are sent along, so downloads share the web
          // session.
          if(cookie != null) {
            c.setRequestProperty("Cookie", cookie);
          }
            c.connect();
            int len1;
            is = c.getInputStream();
            
            String disposition = c.getHeaderField("Content-Disposition");
            // The value after the first '=' is taken as the filename: a quoted one up to its
            // closing quote, an unquoted one up to the next ';', e.g. attachment; filename="a.pdf"
            // and attachment; filename=a.pdf; size=3 both give a.pdf.
            if (disposition != null && disposition.indexOf("=") != -1) { 
                String filename = disposition.substring(disposition.indexOf("=") + 1).trim();
                filename = filename.startsWith("\"") ? filename.substring(1).split("\"", -1)[0] : filename.split(";")[0].trim();
                // Only the last name segment is used so the file stays in the download directory
                file = new File(file.getParent(), new File(filename).getName());
                if(!file.exists()) {
                    file.createNewFile();
                }
                            
            } 
            
            // Without a Content-Disposition header, the response is written into the file the
            // caller passed in.
            fos = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            // Reading stops at end of stream (-1); the finally block closes the streams and
            // disconnects.
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            if (fos != null) {
                try {
                fos.close();
                } catch (IOException ioe) {
                        ioe.printStackTrace();
                }
            }
            if (is != null) {
                try {
                is.close();
                } catch (IOException ioe) {
                        ioe.printStackTrace();
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
        return file;
    } 
    
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    } 
    
    /**
     * directoryName is resolved against the app's external downloads directory and must resolve
     * strictly inside it, or IllegalArgumentException is thrown. When external storage is
     * unavailable, the base is null and the check runs against the current directory.
     */
    public static File getStorageDir(Context context, String directoryName) {
        // Get the named directory inside the app's private downloads directory. 
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(base, directoryName);
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid directory name: " + directoryName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid directory name: " + directoryName, e);
        }
        // The mkdirs result is not checked, so the returned directory may not exist.
        file.mkdirs();
        return file;
    } 
}

/*
 * Cordova plugin that handles the "viewDocument" action. It downloads the given URL into the app's
 * external downloads area, then opens it with an ACTION_VIEW intent for the given MIME type. The
 * work runs on Cordova's thread pool and the result goes back to the JavaScript callback on the UI
 * thread. An empty result string is sent as OK; any error text, or a JSONException from reading
 * the arguments, is sent with JSON_EXCEPTION status. Any other action name makes execute return
 * false.
 */
package com.ixnetec.plugins.documentviewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ixnetec.util.DownloadUtils;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewer extends CordovaPlugin {

    public static final String LOG_TAG = "DocumentViewer";

    public DocumentViewer() {
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Arguments are: index 0, the URL, which is required; index 1, the MIME type, which defaults
     * to text/plain; index 2, an optional object passed through to the download. execute returns
     * true before the background work finishes.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean validAction = true;
      if (action.equals("viewDocument")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // A missing argument at index 0 makes getString throw, which is caught
                        // below and reported with its message.
                        final String result = viewDocument(args.getString(0), args.optString(1, "text/plain"), args.optJSONObject(2));

                        // A non-empty result is the exception text from viewDocument, so it is
                        // sent as an error rather than OK.
                        if(result.length() > 0) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, result));
                                }
                            });
                        } else {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
                            }
                        });
                    }
                }
            });
        } else {
            validAction = false;
        }
        return validAction;
    }

    /**
     * Opens a native activity for viewing a document.
     *
     * @param url
     *            The URL of the document to open
     * @return A String with debug information about the results of
     *         startActivity(). Empty if no error occurred.
     */
    private String viewDocument(String url, String type, JSONObject obj) {
        String result = "";

        try {
            // Any failure while downloading lands in the generic catch below, and its text becomes
            // the result.
            File file = downloadFile(url, type, obj);

            Intent target = new Intent(Intent.ACTION_VIEW);

            target.setDataAndType( Uri.fromFile(file), type );

            // The list of matching apps is only logged; startActivity runs even when the list is
            // empty, and that case ends in the ActivityNotFoundException catch.
            List<ResolveInfo> act = cordova.getActivity().getPackageManager().queryIntentActivities(target, 0);

            Log.d(LOG_TAG, "Number of apps available to handle intent: " + act.size());
            Log.d(LOG_TAG, act.toString());

          cordova.getActivity().startActivity(target);

        } catch (ActivityNotFoundException e) {
            Log.d(LOG_TAG, "DocumentViewer: Error loading url " + url + ": \n\n" + e.toString());
            result = e.toString();
        } catch (Exception e) {
            Log.d(LOG_TAG, "DocumentViewer: Error loading url " + url + ": \n\n" + e.toString());
            result = e.toString();
        }
        return result;
    }

    /**
     * The folder and placeholder name come from the MIME subtype, so application/pdf gives a "pdf"
     * folder holding resource.pdf. A type without '/' throws at the split, and that error is
     * logged and rethrown like any other.
     */
    private File downloadFile(String url, String type, JSONObject obj) throws Exception
    {
        String fname = Uri.parse(url).getLastPathSegment();
        String ext   = type.split("/")[1]; //e.g. if type = application/pdf then ext = pdf
        File temp = null;
        File downloaded = null;

        try
        {
            File appDir = DownloadUtils.getStorageDir(cordova.getActivity().getApplicationContext(), ext);
            //The ext will need to match the file name in order to get the right app to handle the file
            temp = new File(appDir, "resource."+ext);
            if(!temp.exists())
            {
                temp.createNewFile();
            }
            // The returned file can differ from temp when the server sends a Content-Disposition
            // filename; in that case the finally block removes the unused placeholder.
            downloaded = DownloadUtils.downloadFile(url, temp, obj);
            
        }
        catch(Exception e)
        {
            Log.d(LOG_TAG, "DocumentViewer: Could now download file at URL: " + url);
            // Rethrown so viewDocument can turn the error into the callback's error text.
            throw e;
        }
        finally
        {
            // The placeholder is kept only when the download was written into it
            if (temp != null && !temp.equals(downloaded))
            {
                temp.delete();
            }
        }
        return downloaded;
    }
}

/*
 * Starts a Cordova web app once the device has a network: onCreate runs init and then setupApp,
 * which checks isOnline, shows a launch spinner, builds the start URL from string resources and
 * loads it. If the device is offline, setupApp instead shows a dialog that cannot be dismissed
 * without pressing Try Again, which calls setupApp again. The spinnerDialog field links the two
 * halves: createSpinner fills it, and the page-finished handler installed in setupApp dismisses it
 * and clears it. onReceivedError swaps the WebView's error text for the same
 * connect-to-the-internet message.
 */
package com.ixnetec.kronos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.urbanairship.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewClient;

public class MainActivity extends CordovaActivity 
{	
	/**
	 * One dialog per activity, shared across calls to setupApp; onPageFinished sets it to null
	 * after dismissing it, and createSpinner makes a new one on the next call.
	 */
	ProgressDialog spinnerDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);   

	    // setupApp reads appView, both in createSpinner and when setting the WebView client, so it
	    // must run after init.
	    super.init();
        
        // Called once here; later calls come only from the offline dialog's Try Again button.
        setupApp();
    }
    
    /**
     * Kicks off the application when there is internet connectivity,
     * otherwise asks the user to connect and try again
     */
    public void setupApp()
    {        
        // A new dialog is built only when the field is null, so a retry from the offline dialog
        // reuses the dialog from the first call.
        createSpinner();
       
        // Enable Chrome Developer Tools in debug builds only
        if(BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
           WebView.setWebContentsDebuggingEnabled(true); 
        }
        
        // Check for internet connectivity
        Log.i("isOnline", " " + isOnline());
        
        // isOnline is evaluated again here rather than reusing the value just logged, so the two
        // checks can differ.
        if(isOnline())
        {   
          // Shown before the load starts; only onPageFinished dismisses it, since the dialog is
          // not cancelable.
          spinnerDialog.show();
          String app_url  = getString(R.string.app_url);
          String url;
          
          //If there is app_url, ignore everything and use that.
          if (!"".equals(app_url))
          {
            // A non-empty app_url resource overrides the built URL entirely.
            url = app_url;
          }
          else
          {
            String web_name   = getString(R.string.web_name);
            String short_name = getString(R.string.short_name);
            String version    = getString(R.string.app_version);
            url = "https://"+web_name+".ixnetec.com/android/"+short_name+"/index.html?version="+version;
          }
          try {
              // Decoding turns percent escapes into characters, for example %20 becomes a space,
              // and '+' also becomes a space; if decoding fails, the error is logged and the
              // undecoded URL is used.
              url = URLDecoder.decode(url, "UTF-8");
          }
          catch (UnsupportedEncodingException e) {
              Logger.error("Error decoding URL:", e);
          }
          
          // Each online run of setupApp installs a fresh client; all but onPageFinished only log
          // and delegate to CordovaWebViewClient.
          appView.setWebViewClient(new CordovaWebViewClient(this, appView) { 

              @Override
              public WebResourceResponse shouldInterceptRequest(WebView view, String url)  {
                      Log.d("DEBUG", "Should intercept request" + url);
                      return super.shouldInterceptRequest(view, url);
              }

              @Override
              public void 	onLoadResource(WebView view, String url) {
                      Log.d("DEBUG", "onLoadResource" + url);
                      super.onLoadResource(view, url);
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                      Log.d("DEBUG", "On page finished " +url);
                      super.onPageFinished(view, url);
                      // onPageFinished fires for every finished page, including later navigations,
                      // by which time the dialog may already be gone or null.
                      if (spinnerDialog != null && spinnerDialog.isShowing()) {
                        spinnerDialog.dismiss();
                        // Clearing the field lets createSpinner build a new dialog on the next
                        // setupApp call.
                        spinnerDialog = null;
                    }
              }                    

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                      Log.d("DEBUG", "should override url loading " + url);
                      return super.shouldOverrideUrlLoading(view, url);
              }
        });
          
          super.loadUrl(url);
          root.setBackgroundColor(Color.TRANSPARENT);
          // This replaces the transparent background set on the line above with the splash
          // drawable.
          root.setBackgroundResource(R.drawable.splash);
                   
        }
        else
        {
            // Kept in a local because inside the Runnable and the click listener, this refers to
            // those objects, not the activity.
            final MainActivity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        String app_name = getString(R.string.app_name);
                        new AlertDialog.Builder(activity)
                                .setTitle("Currently Offline")
                                .setMessage("In order to access " + app_name + ", please connect to the internet.")
                                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        Logger.error("Try Again pressed!");
                                        // Runs the whole setup again; if the device is still
                                        // offline, another dialog appears, so the user loops here
                                        // until a network is found.
                                        activity.setupApp();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();

                    }
                    catch(Exception e)
                    {
                        // If the dialog cannot be built or shown, the activity closes instead.
                        finish(); 
                    }

                }
            });            
          }
      }
     
     @Override
     public void onReceivedError(int errorCode, String description, String failingUrl) {
         
        String app_name = getString(R.string.app_name);
        // The friendly message replaces the WebView's description, and the error code, as text, is
        // passed where the failing URL would go.
        super.onReceivedError(errorCode, "In order to access " + app_name + ", please connect to the internet.", String.valueOf(errorCode));
     }
     
      /**
       * Checks the active network first; if there is none or it is not connected, scans every
       * network and stops at the first that is connected or connecting; with an empty list the
       * result stays false.
       */
      public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isOnline = cm.getActiveNetworkInfo() !=null && cm.getActiveNetworkInfo().isConnectedOrConnecting();

        if (!isOnline)
        {
            for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                isOnline = ni.isConnectedOrConnecting();

                if (isOnline)
                {
                    break;
                }
            }
        }

        return isOnline;
    }     
      /**
       * Builds an indeterminate, non-cancelable "Launching ..." dialog from appView's context;
       * when a dialog already exists, the method does nothing.
       */
      private void createSpinner() 
        {
        if (spinnerDialog == null) {
            spinnerDialog = new ProgressDialog(super.appView.getContext());
            spinnerDialog.setTitle("");
            spinnerDialog.setMessage("Launching ...");
            spinnerDialog.setIndeterminate(true);
            spinnerDialog.setCancelable(false);
            spinnerDialog.setOnCancelListener(null);
        }
    }
}

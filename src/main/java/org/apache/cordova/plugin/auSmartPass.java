/*
 * Exposes au Smart Pass membership authentication to Cordova JavaScript. Each execute call starts
 * a background check and answers immediately with NO_RESULT, keeping the callback open and storing
 * its context in gCallback. StartTask runs AlmlLicense off the UI thread, checks for an answer
 * about once a second for up to 300 tries, and then sends one final OK or ERROR result and clears
 * gCallback. OK is sent only for a success code together with the JOINED status.
 */
package org.apache.cordova.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * auスマートパス会員認証を行うプラグイン
 */
public class auSmartPass extends CordovaPlugin {
	 private CallbackContext gCallback = null;
	 
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	PluginResult result = null;
	    // Needs at least one argument; with none, getString throws JSONException before any check
	    // starts.
	    Log.e("auSmartPass", action + "/" + args.getString(0));
    	
	    LicenseCheck();

	    result = new PluginResult(PluginResult.Status.NO_RESULT);
	    result.setKeepCallback(true);
	    // A later call replaces the stored context, so only the most recent caller gets the final
	    // result.
	    gCallback = callbackContext;
	    callbackContext.sendPluginResult(result);
     	
        return true;
    }

    /**
     * ライセンス認証処理を開始する
     */
    private void LicenseCheck(){
    	Context context = this.cordova.getActivity().getApplicationContext();
	    StartTask startTask = new StartTask(context);
	    startTask.execute();
	    Log.e("LicenseCheck", "StartTask実行");
    }
    
    private class StartTask extends AsyncTask{
        private AlmlLicense mAlmlLicense;
        private Context mContext;
        private ProgressDialog mDialog;
        private boolean mIsResponsed;
        private final int TIMEOUT_SEC = 300;
    	public StartTask(Context context){
            mContext = context;
            mIsResponsed = false;
            /** AlmlLicense:auスマートパス会員認証を行うクラス */
		    Log.e("StartTask", "AlmlLicense実行");
            mAlmlLicense = new AlmlLicense(mContext);
        }
    	 
        @Override
        protected void onPreExecute(){
        }
        @Override
        protected Object doInBackground(Object[] params) {
            mIsResponsed = false;
            if (mAlmlLicense.requestLicense()) {
                // Each pass sleeps one second, so with no reply the wait ends after roughly 300
                // seconds.
                for (int i=0; i<TIMEOUT_SEC; i++) {
                    if (mAlmlLicense.isResponsed()) {
                        mIsResponsed = true;
                        break;
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs whether or not the request was sent or answered, so the connection is always
            // released.
            mAlmlLicense.unbind();

            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        	PluginResult result = null;
            // If no reply arrived, the result fields are never read and a timeout error is sent
            // instead.
            if (mIsResponsed) {
                /** AL から返されるメッセージ系 */
                int resultCode = mAlmlLicense.getResultCode();
                int apassStatus = mAlmlLicense.getApassStatus();
                String userMessage = mAlmlLicense.getUserMessage(); 
                mAlmlLicense.getLog();

				if (resultCode != ALMLClient.ALML_SUCCESS) {
				    result = new PluginResult(PluginResult.Status.ERROR,userMessage);
				} else if (apassStatus == ALMLClient.ALML_APASS_STATUS_JOINED) {
				    result = new PluginResult(PluginResult.Status.OK,userMessage);
				} else {
				    result = new PluginResult(PluginResult.Status.ERROR,userMessage);
				}
            } else {
            	// 認証タイムアウト
            	result = new PluginResult(PluginResult.Status.ERROR,"auスマートパス会員認証に失敗しました。\n再度お試しください。(AL-TO)");
            }
            // Closes the callback that execute kept open; gCallback is then cleared so the result
            // is delivered only once.
            result.setKeepCallback(false);
            if (gCallback != null) {
                gCallback.sendPluginResult(result);
                gCallback = null;
            }
        }
    	
    }
}

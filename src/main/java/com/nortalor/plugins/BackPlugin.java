/*
 * Lets the web page send the app to the background: goBack moves the activity's task behind others
 * without finishing it and reports success; any other action goes to CordovaPlugin.execute.
 */
package com.nortalor.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BackPlugin extends CordovaPlugin {

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if ("goBack".equals(action)) {
            return doGoBack(params, callbackContext);
        } else {
            return super.execute(action, params, callbackContext);
        }
    }

    private boolean doGoBack(JSONArray args, CallbackContext callbackContext) {
        // With false, the move happens only when this activity is the root of its task.
        cordova.getActivity().moveTaskToBack(false);
        this.callbackContext.success();
        return true;
    }


}

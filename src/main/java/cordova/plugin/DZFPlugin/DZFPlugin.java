/*
 * Routes the page's Cordova actions to MainActivity. execute matches the action name, unpacks the
 * JSONArray arguments and calls the matching activity method, passing the callback context when
 * the activity answers the page later. An unknown action returns false, so Cordova reports it as
 * not handled. coolMethod answers the page directly, with success or with an error.
 */
package cordova.plugin.DZFPlugin;

import com.dralalia.xinwo.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's plugin: each action is handed to MainActivity, and coolMethod answers the page.
 */
public class DZFPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final MainActivity activity = (MainActivity) cordova.getActivity();
        if ("getBleKeyVerify".equals(action)) {
            // Every argument is read as a string in page order, so the activity gets the whole
            // array whatever its length.
            String[] values = new String[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.getString(i);
            }
            activity.getBleKeyVerify(values, this, callbackContext);
            return true;
        }
        if ("openGateDoor".equals(action)) {
            // Only the first argument is read, and no callback context is passed, so this branch
            // sends the page nothing itself.
            activity.openGateDoor(args.getString(0));
            return true;
        }
        if ("getDeviceData".equals(action)) {
            // the gate scan posts its results through a Handler, so it starts on a Looper thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getDeviceData(callbackContext);
                }
            });
            return true;
        }
        if ("isInMainThread".equals(action)) {
            // Answered at once with an OK boolean result, from the thread execute runs on.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, activity.isInMainThread()));
            return true;
        }
        return false;
    }

    public void coolMethod(String message, CallbackContext callbackContext) {
        // Null and the empty string both take the error path.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}

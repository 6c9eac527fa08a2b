package com.beltetor.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.beltetor.sdk.logging.Area;
import com.beltetor.sdk.logging.Logger;
import com.beltetor.sdk.utilities.StringUtility;
import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * **** NOTE: This class is PUBLIC as an implementation detail, please don't call manually *****
 * 
 * Internal Activity class to allow the Unity wrapper to forward an Intent start
 * to the native Android implementation, and receive the result for processing
 * within Unity.
 * 
 * To use: 1) Start GetjarInterimActivity with a fully constructed Intent 2) Fill
 * to the following extras into the Intent:
 * com.beltetor.sdk.unity.GetjarInterimActivity.INTENT_KEY_REQUEST_CODE
 * com.beltetor
 * .sdk.unity.GetjarInterimActivity.INTENT_KEY_PROXIED_INTENT_KEY
 * com.beltetor
 * .sdk.unity.GetjarInterimActivity.INTENT_KEY_CALLBACK_GAME_OBJECT_NAME
 * com.beltetor
 * .sdk.unity.GetjarInterimActivity.INTENT_KEY_CALLBACK_METHOD_NAME
 * 3) Handle the
 * OnActivityResult in the Unity Behavior specified by CallbackGameObjectName
 * and CallbackMethodName 4) JSONify the Intent result extra into a well-known
 * object for the receiving function to use
 */
public class GetjarInterimActivity extends Activity {
	// The 'proxied' intent is one that is executed via the
	// GetjarInterimActivity.
	// This means the unity activity sends the intent to this interim activity,
	// and
	// this interim activity starts that intent, waits for the result of the
	// intent,
	// and sends the result back to Unity via callbacks
	protected static final String INTENT_KEY_GETJAR_SDK_LEVEL = "getjar.sdk_level";

	protected static final String INTENT_KEY_REQUEST_CODE = "getjar.request_code";
	protected static final String INTENT_KEY_PROXIED_INTENT_KEY = "getjar.proxied_intent_key";
	protected static final String INTENT_KEY_CALLBACK_GAME_OBJECT_NAME = "getjar.callback_game_object_name";
	protected static final String INTENT_KEY_CALLBACK_METHOD_NAME = "getjar.callback_method_name";

	/**
	 * These values are both the accepted extras and the request code passed to
	 * startActivityForResult, so Unity sees the same number back in "request_code".
	 */
	protected static final int REQUEST_CODE_RESOLUTION = 31;
	protected static final int REQUEST_CODE_EARN = 32;

	/**
	 * Shared by all instances: entries stay cached until onActivityResult removes them, so a key
	 * can be reused only after its result has come back.
	 */
	private static final ConcurrentHashMap<String, Intent> _KeyToIntent = new ConcurrentHashMap<String, Intent>();

	private int _requestCode = -1;
	private String _proxiedIntentKey = null;
	private String _callbackGameObjectName = null;
	private String _callbackMethodName = null;
	// Set once the proxied intent is started, so the onStart that runs on the way back from it,
	// before onActivityResult, does not start it again
	private boolean _proxiedIntentStarted = false;
	
	
	@Override
	public Resources getResources(){
		try {
			// Resources come from the base context, looked up by reflection. Any failure there is
			// printed and falls back to the activity's own resources.
			Method getBaseContext = this.getClass().getMethod("getBaseContext");
			Context context = (Context)getBaseContext.invoke(this);
			return context.getResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.getResources(); 
	}

	/**
	 * contains() boxes the int and compares by equals, so only 31 and 32 pass.
	 */
	private static final List<Integer> SUPPORTED_REQUEST_CODES = Arrays.asList(REQUEST_CODE_RESOLUTION, REQUEST_CODE_EARN);

	/**
	 * Stores an intent that is to be started later via this activity.
	 * 
	 * @param uniqueKey
	 *            - a cache key that uniquely identifies the intent to store
	 * 
	 * @param intent
	 *            - the Intent to store in the cache for a future call to
	 *            startActivityForResult by this activity
	 */
	protected static void addProxiedIntent(String uniqueKey, Intent intent) {
		// A key must be non-empty and not already cached. An existing entry is never overwritten.
		if (StringUtility.isNullOrEmpty(uniqueKey)) {
			throw new IllegalArgumentException("'uniqueKey' can not be null or empty");
		} else if (intent == null) {
			throw new IllegalArgumentException("'intent' can not be null");
		} else if (_KeyToIntent.containsKey(uniqueKey)) {
			throw new IllegalArgumentException(String.format(Locale.US,
					"'uniqueKey' must be unique! The cache already contains an entry for '%1$s'", uniqueKey));
		} else {
			_KeyToIntent.put(uniqueKey, intent);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopUtils.xiaozemaliya(this);
		SDKUtils.setUnCaughtHandler(this);
		// Must be requested before content is added. This class sets no content view itself.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		Logger.d(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onStart() STARTED");

		try {
			if (this._proxiedIntentStarted) {
				return;
			}

			// Get the request code - if it's invalid, this is a very serious
			// violation
			this._requestCode = getIntent().getIntExtra(INTENT_KEY_REQUEST_CODE, -1);
			// A missing extra reads as -1, which is not in the supported list, so it is rejected
			// like any unknown code.
			if (!SUPPORTED_REQUEST_CODES.contains(this._requestCode)) {
				throw new IllegalStateException(
						String.format(
								Locale.US,
								"GetjarInterimActivity started via an Intent that has an invalid 'requestCode' extra value [%1$d]",
								this._requestCode));
			}

			// Get the intent that the host activity wants us to proxy a startup
			// for
			this._proxiedIntentKey = getIntent().getStringExtra(INTENT_KEY_PROXIED_INTENT_KEY);
			if (StringUtility.isNullOrEmpty(this._proxiedIntentKey)) {
				throw new IllegalStateException("GetjarInterimActivity started via an Intent that has no 'proxiedIntentKey' extra");
			}

			// Check that the cache actually has the requested proxied intent
			if (!_KeyToIntent.containsKey(this._proxiedIntentKey)) {
				throw new IllegalStateException(String.format(Locale.US,
						"GetjarInterimActivity started via an Intent that has a 'proxiedIntentKey' extra value not found in the cache [%1$s]",
						this._proxiedIntentKey));
			}

			// Get the game object Unity uses to forward callbacks
			this._callbackGameObjectName = getIntent().getStringExtra(INTENT_KEY_CALLBACK_GAME_OBJECT_NAME);
			if (StringUtility.isNullOrEmpty(this._callbackGameObjectName)) {
				throw new IllegalStateException(
						"GetjarInterimActivity started via an Intent that has no 'callbackGameObjectName' extra");
			}

			// Get the Unity callback method that we'll pass the result back to
			this._callbackMethodName = getIntent().getStringExtra(INTENT_KEY_CALLBACK_METHOD_NAME);
			if (StringUtility.isNullOrEmpty(this._callbackMethodName)) {
				throw new IllegalStateException("GetjarInterimActivity started via an Intent that has no 'callbackMethodName' extra");
			}

			// Get the intent
			Intent localIntent = _KeyToIntent.get(this._proxiedIntentKey);

			// Start the proxy intent to start the UI
			startActivityForResult(localIntent, this._requestCode);
			this._proxiedIntentStarted = true;
		} catch (Exception ex) {
			// Any failed check is logged and the activity closes. The proxied intent is then never
			// started and Unity gets no callback for this launch.
			Logger.e(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onStart() failed", ex);
			finish();
		} finally {
			Logger.d(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onStart() FINISHED");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PopUtils.hideWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PopUtils.showWindow(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.d(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onActivityResult() STARTED");

		try {
			// Send the result back to Unity
			// Building the JSONObject allows us to also send back data that
			// doesn't come back as a result
			// in some other manner
			JSONObject json = new JSONObject();
			// Unity always receives "request_code" and "result_code". "data" is added only when
			// the result carries an Intent.
			json.put("request_code", requestCode);
			json.put("result_code", resultCode);

			// Simply convert the result data to a JSON string
			if (data != null) {
				json.put("data", Utilities.intentToJson(data));
			}

			// The game object and method names were read in onStart. The payload is the JSON text,
			// not an object.
			UnityPlayer.UnitySendMessage(this._callbackGameObjectName, this._callbackMethodName, json.toString());

		} catch (Exception ex) {
			Logger.e(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onActivityResult() failed", ex);
		} finally {
			// Clean up our cached intent
			_KeyToIntent.remove(this._proxiedIntentKey);

			Logger.d(Area.DEVELOPER_API.value(), "Unity.GetjarInterimActivity: onActivityResult() FINISHED");

			// This runs whether or not the callback reached Unity. The cached intent has already
			// been removed, so its key can be added again, and the activity closes after one
			// result.
			finish();
		}
	}
}

/*
 * Bridges a Unity game to VK login and user lookups on Android. Unity calls the static methods:
 * init or startLogin register the root activity and initialize the VK SDK, then startLogin
 * launches this activity with the Unity receiver names and a pipe-separated scope list in its
 * extras. The activity calls VKSdk.login, gets the outcome in onActivityResult, sends the user id
 * or an empty string to the receiver through UnitySendMessage, and finishes. The shared static
 * loggingState tracks progress, and isLoggedIn reconciles it with the SDK. The users.get helpers
 * send their JSON responses to Unity asynchronously.
 */
package com.dorrevia.myvklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.regex.Pattern;

public class loginActivity extends Activity {

    /**
     * Intent extra keys that carry the scope list and the Unity receiver from startLogin to
     * onCreate.
     */
    public final static String EXTRA_MESSAGE = "com.dorrevia.myvklibrary.MESSAGE";
    public final static String GAME_OBJECT_NAME = "com.dorrevia.myvklibrary.GAMR_OBJECT_NAME";
    public final static String METHOD_NAME = "com.dorrevia.myvklibrary.METHOD_NAME";

    /**
     * Set to the newest instance in onCreate and returned by GetInstance; it stays null until the
     * activity is first created.
     */
    public static Context ctx = null;
    public static int countCalls = 0;

    /**
     * The activity the SDK was last initialized with; while it is null, neither init nor
     * startLogin has run, and isLoggedIn returns false.
     */
    private static Activity rootActivity = null;

    /* Unity receiver of the login result */
    protected String GameObjectName_;
    protected String MethodName_;

    /**
     * Values for loggingState: startLogin moves it to start, the login callbacks move it to ok or
     * error, and logout moves it back to nothing.
     */
    static int LOGGING_ERROR_STATE = -1;
    static int LOGGING_NOTHING_STATE = 0;
    static int LOGGING_START_STATE = 1;
    static int LOGGING_OK_STATE = 2;
    public static int loggingState = LOGGING_NOTHING_STATE;

    private int callTimes = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        Intent intent = getIntent();
        GameObjectName_ = intent.getStringExtra(GAME_OBJECT_NAME);
        MethodName_ = intent.getStringExtra(METHOD_NAME);

        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // split takes a regex, and a bare "|" would match the empty string and split between every
        // character, so it is quoted; "friends|photos" yields two scope entries.
        String[] scope = message.split(Pattern.quote("|"));
        VKSdk.login(this, scope);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKCallback<VKAccessToken> vkAccessTokenVKCallback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                loggingState = LOGGING_OK_STATE;
                // Unity is messaged only when both receiver names are non-empty, but the activity
                // finishes either way.
                if(GameObjectName_ != null && GameObjectName_.length() > 0 &&
                        MethodName_ != null && MethodName_.length() > 0)
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, res.userId);
                loginActivity.this.finish();
            }
            @Override
            public void onError(VKError error) {
                loggingState = LOGGING_ERROR_STATE;
                // On failure an empty string is sent in place of the user id.
                if(GameObjectName_ != null && GameObjectName_.length() > 0 &&
                        MethodName_ != null && MethodName_.length() > 0)
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, "");
                loginActivity.this.finish();
            }
        };
        // The SDK returns false for results that are not its login result; those go to the default
        // handling.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkAccessTokenVKCallback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    public static void init (Activity root, int vkAppId) {
        // Initializes only when a different activity is passed, so repeat calls with the same root
        // skip it.
        if(rootActivity != root) {
            VKSdk.customInitialize(root, vkAppId, "").withPayments();
            rootActivity = root;
        }
    }

    public static boolean isLoggedIn () {
        boolean retVal = false;

        if(rootActivity == null)
            return retVal;

        retVal = VKSdk.isLoggedIn();

        // Keeps loggingState in step with the SDK: a lost session drops ok to nothing, and a live
        // one forces ok; start and error stay as they are while not logged in.
        if(!retVal) {
            if(loggingState == LOGGING_OK_STATE) {
                loggingState = LOGGING_NOTHING_STATE;
            }
        } else if(loggingState != LOGGING_OK_STATE) {
            loggingState = LOGGING_OK_STATE;
        }
        return retVal;
    }

    public static void startLogin (String GameObjectName, String MethodName, Activity root, int vkAppId, String scope) {

        if(rootActivity != root) {
            VKSdk.customInitialize(root, vkAppId, "").withPayments();
            rootActivity = root;
        }

        // Logging out first clears any session, so the login screen is shown on every call; the
        // else branch runs only if the SDK still reports a session afterwards.
        VKSdk.logout();
        loggingState = LOGGING_NOTHING_STATE;

        if(!VKSdk.isLoggedIn()) {
            Intent loginIntent = new Intent(root, loginActivity.class);

            loginIntent.putExtra(GAME_OBJECT_NAME, GameObjectName);
            loginIntent.putExtra(METHOD_NAME, MethodName);
            loginIntent.putExtra(EXTRA_MESSAGE, scope);
            root.startActivity(loginIntent);
            loggingState = LOGGING_START_STATE;
        }

        else loggingState = LOGGING_NOTHING_STATE;
    }

    public static void logOut () {

        if(isLoggedIn()) {
            VKSdk.logout();
            loggingState = LOGGING_NOTHING_STATE;
        }
    }

    public static String getUSerID() {
        String retVal = "";

        // Returns an empty string both when not logged in and when the SDK holds no current token.
        if(!isLoggedIn()) return retVal;

        VKAccessToken currentToken = VKAccessToken.currentToken();

        if(currentToken != null) {
            retVal = currentToken.userId;
        }

        return retVal;
    }

    public static String GetFingerStr (){
        // Reads the root activity's package, so init or startLogin must have run first; only the
        // first fingerprint is returned, or an empty string if there is none.
        String[] fingerprints = VKUtil.getCertificateFingerprint(rootActivity, rootActivity.getPackageName());
        String fingStr = "";
        if ((fingerprints != null) && (fingerprints.length >= 1)) {
            fingStr =  fingerprints[0];
        }
        return fingStr;
    }

    /**
     * Carries the Unity receiver names into the anonymous listeners below, which send each result
     * to that receiver.
     */
    public static abstract class MyVKRequestListener extends VKRequest.VKRequestListener {

        protected String GameObjectName_;
        protected String MethodName_;

        MyVKRequestListener(String GameObjectName, String MethodName) {
            GameObjectName_ = GameObjectName;
            MethodName_ = MethodName;
        }
    }

    public static boolean startGetUserParams (String GameObjectName, String MethodName, String userParams){

        boolean retVal = false;
        if(!isLoggedIn()) return retVal;

        VKRequest request = VKApi.users().get(VKParameters.from( "fields", userParams));

        // true means the request was dispatched; the JSON or empty string reaches Unity later
        // through the listener.
        if( request != null) {

            request.secure = true;
            request.useSystemLanguage = true;
            request.executeWithListener(new MyVKRequestListener(GameObjectName, MethodName) {
                @Override
                public void onComplete(VKResponse response) {
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, response.json.toString());
                }

                @Override
                public void onError(VKError error) {
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, "");
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    // Earlier failed attempts pass silently; only the last one sends the empty
                    // failure message.
                    if(attemptNumber >= totalAttempts) {
                        UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, "");
                    }
                }
            });
            retVal = true;
        }
        return retVal;
    }

    public static boolean startGetUsersParams (String GameObjectName, String MethodName, String usersIds, String userParams) {

        boolean retVal = false;
        // Unlike startGetUserParams, this checks only that the SDK was initialized, not that a
        // user is logged in.
        if(rootActivity == null) return retVal;

        VKRequest request = VKApi.users().get(VKParameters.from( "user_ids", usersIds, "fields", userParams));

        if(request != null) {

            request.secure = true;
            request.useSystemLanguage = true;
            request.executeWithListener(new MyVKRequestListener(GameObjectName, MethodName) {
                @Override
                public void onComplete(VKResponse response) {
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, response.json.toString());
                }

                @Override
                public void onError(VKError error) {
                    UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, "");
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    if(attemptNumber >= totalAttempts) {
                        UnityPlayer.UnitySendMessage(GameObjectName_, MethodName_, "");
                    }
                }
            });
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns ctx, the most recently created login activity, or null before any has been created.
     */
    public static Context GetInstance() {
        return ctx;
    }

    public String howMany()
    {
        // Pre-increment makes the first call report 1.
        return String.format("You call me %d times", ++callTimes);
    }

}

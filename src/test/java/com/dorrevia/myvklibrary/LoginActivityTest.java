/*
 * Exercises loginActivity's static login API in Robolectric, with the local ApiServer answering
 * the VK SDK's requests. Each test starts from a reset of loginActivity's statics and the SDK
 * session, so no earlier test's activity, state or token carries over. The login helper plays both
 * Android, starting the activity that startLogin asks for, and VK's sign-in, returning a result to
 * it. Messages meant for Unity are read back from the log tag "Unity", and unityMessages waits for
 * them.
 */
package com.dorrevia.myvklibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vkapi.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Activity root;

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiServer.start();
    }

    @AfterClass
    public static void stopApiServer() {
        ApiServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // rootActivity is private, so it is reached by reflection; set(null, ...) works only
        // because the field is static, and clearing it keeps the previous test's host activity
        // from leaking in.
        Field rootActivity = loginActivity.class.getDeclaredField("rootActivity");
        rootActivity.setAccessible(true);
        rootActivity.set(null, null);
        loginActivity.loggingState = loginActivity.LOGGING_NOTHING_STATE;
        // A bare Activity stands in for the game's activity that hosts the login.
        root = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK keeps its token and context in statics: start each test as a new process would.
        VKSdk.wakeUpSession(root);
        VKSdk.logout();
    }

    /** Does what VK's sign-in would for the loginActivity that startLogin launches. */
    private loginActivity login(String gameObject, int resultCode) {
        loginActivity.startLogin(gameObject, "OnLogin", root, 42, "friends|photos");
        // Building from the intent that root asked to start hands the launch extras to the new
        // loginActivity.
        loginActivity activity = Robolectric.buildActivity(loginActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // During setup, loginActivity starts VK's sign-in for a result; the intent is kept so that
        // result can be answered below.
        IntentForResult vkLogin = shadowOf(activity).getNextStartedActivityForResult();
        if (resultCode == Activity.RESULT_OK) {
            // The token is saved before the result only on success, as VK's sign-in would store
            // it, so a cancelled login leaves the SDK without a token.
            VKAccessToken.tokenFromUrlString("access_token=token1001&user_id=1001&expires_in=0").save();
        }
        // Delivering the result runs the activity's onActivityResult, which decides what Unity
        // gets and which loggingState follows.
        shadowOf(activity).receiveResult(vkLogin.intent, resultCode, null);
        return activity;
    }

    private static List<String> unityMessages() throws InterruptedException {
        // Polls for up to 100 rounds of 50 ms, about 5 seconds, idling the main looper each round
        // in case the answer is posted there, and stops as soon as any Unity message is logged.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void isLoggedInOnlyAfterInitAndFollowsTheSdk() {
        VKAccessToken.tokenFromUrlString("access_token=token1001&user_id=1001&expires_in=0").save();
        // A saved token is not reported before init, so isLoggedIn depends on init as well as on
        // the SDK.
        assertFalse(loginActivity.isLoggedIn());
        loginActivity.init(root, 42);
        assertTrue(loginActivity.isLoggedIn());
        assertEquals(loginActivity.LOGGING_OK_STATE, loginActivity.loggingState);
    }

    @Test
    public void startLoginLaunchesLoginActivityWithReceiverAndScope() {
        loginActivity.startLogin("Menu", "OnLogin", root, 42, "friends|photos");
        assertEquals(loginActivity.LOGGING_START_STATE, loginActivity.loggingState);
        Intent launch = shadowOf(root).getNextStartedActivity();
        assertEquals(loginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Menu", launch.getStringExtra(loginActivity.GAME_OBJECT_NAME));
        assertEquals("OnLogin", launch.getStringExtra(loginActivity.METHOD_NAME));

        loginActivity activity = Robolectric.buildActivity(loginActivity.class, launch).setup().get();
        // GetInstance returns the loginActivity that was just created.
        assertSame(activity, loginActivity.GetInstance());
        // The scope "friends|photos" is split on '|' and "offline" is added, then passed as the
        // "arg2" extra of the sign-in intent.
        assertEquals(Arrays.asList("friends", "photos", "offline"),
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("arg2"));
        // The counter goes up by one on each call, and the first call gives 1.
        assertEquals("You call me 1 times", activity.howMany());
        assertEquals("You call me 2 times", activity.howMany());
    }

    @Test
    public void signedInResultSendsUserIdUntilLogOut() throws Exception {
        loginActivity activity = login("Menu", Activity.RESULT_OK);
        // The user_id of the saved token, 1001, reaches Unity as the text of the message.
        assertEquals(Arrays.asList("Menu.OnLogin(\"1001\")"), unityMessages());
        assertEquals(loginActivity.LOGGING_OK_STATE, loginActivity.loggingState);
        assertTrue(activity.isFinishing());
        assertEquals("1001", loginActivity.getUSerID());

        loginActivity.logOut();
        // After logOut the id is the empty string, not null.
        assertEquals("", loginActivity.getUSerID());
        assertEquals(loginActivity.LOGGING_NOTHING_STATE, loginActivity.loggingState);
    }

    @Test
    public void refusedLoginSendsEmptyStringAndError() throws Exception {
        loginActivity activity = login("Menu", Activity.RESULT_CANCELED);
        // A refused login still calls the receiver, with an empty string, and leaves the error
        // state.
        assertEquals(Arrays.asList("Menu.OnLogin(\"\")"), unityMessages());
        assertEquals(loginActivity.LOGGING_ERROR_STATE, loginActivity.loggingState);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUnityMessageWithoutReceiverName() {
        // With an empty receiver name nothing is sent, yet the activity still finishes.
        assertTrue(login("", Activity.RESULT_OK).isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void fingerprintIsSha1OfFirstSignature() {
        loginActivity.init(root, 42);
        // Robolectric's package info carries no signature at first, which gives an empty
        // fingerprint.
        assertEquals("", loginActivity.GetFingerStr());
        PackageInfo info = shadowOf(root.getPackageManager()).getInternalMutablePackageInfo(root.getPackageName());
        // Swapping the signatures after init still changes the result, so GetFingerStr reads the
        // package info at each call.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        // The expected value has 40 uppercase hex digits and no separators.
        assertEquals("12DADA1FFF4D4787ADE3333147202C3B443E376F", loginActivity.GetFingerStr());
    }

    @Test
    public void userParamsOfTheSignedInUserReachUnity() throws Exception {
        loginActivity.init(root, 42);
        // After init but before login, the request is refused and returns false.
        assertFalse(loginActivity.startGetUserParams("Menu", "OnUser", "sex,bdate"));
        login("Menu", Activity.RESULT_OK);
        // Clearing the log drops the login message, so only the reply to the user request is
        // counted.
        ShadowLog.clear();
        assertTrue(loginActivity.startGetUserParams("Menu", "OnUser", "sex,bdate"));
        // Unity gets the server's JSON reply as it is, with its "response" wrapper and its inner
        // quotes left unescaped.
        assertEquals(Arrays.asList("Menu.OnUser(\"{\"response\":[{\"id\":1001,\"first_name\":\"Anna\","
                + "\"last_name\":\"Petrova\",\"sex\":1,\"bdate\":\"12.3.1990\"}]}\")"), unityMessages());
    }

    @Test
    public void usersParamsNeedOnlyInit() throws Exception {
        // Before init, the request returns false.
        assertFalse(loginActivity.startGetUsersParams("Menu", "OnUsers", "1001,1002", "screen_name"));
        loginActivity.init(root, 42);
        assertTrue(loginActivity.startGetUsersParams("Menu", "OnUsers", "1001,1002", "screen_name"));
        assertEquals(Arrays.asList("Menu.OnUsers(\"{\"response\":[{\"id\":1001,\"first_name\":\"Anna\",\"last_name\":\"Petrova\","
                + "\"screen_name\":\"anna\"},{\"id\":1002,\"first_name\":\"Ivan\",\"last_name\":\"Sokolov\",\"screen_name\":\"ivan\"}]}\")"),
                unityMessages());
        ShadowLog.clear();
        // Id 999 is not among the users the server knows, so it answers with an error, and Unity
        // gets an empty string.
        loginActivity.startGetUsersParams("Menu", "OnUsers", "999", "screen_name");
        assertEquals(Arrays.asList("Menu.OnUsers(\"\")"), unityMessages());
    }
}

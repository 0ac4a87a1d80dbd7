/*
 * Runs a game's sequence of calls in one test: init, then startLogin, then a sign-in faked as user
 * 1002, then both user queries, then logOut. After each step that sends to Unity, awaitUnity waits
 * for the expected total of messages and prints only the ones not yet shown.
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.dorrevia.myvklibrary.loginActivity;
import com.vk.sdk.VKAccessToken;

import org.example.ScriptBridge.HelperMyClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import vkapi.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, with Robolectric as the Android host: the calls a game makes, each printed
 * with what it returned, and each message that reaches the Unity stand-in. Checks nothing.
 * Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Index of the first "Unity" log entry not yet printed, so each awaitUnity call prints only
     * new messages.
     */
    private int shown = 0;

    private void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private void awaitUnity(int messages) throws InterruptedException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The messages argument is a running total since the test began, not a count of new
        // messages. For example, awaitUnity(2) after one message has arrived waits only for the
        // second, for up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && logs.size() < messages; i++, logs = ShadowLog.getLogsForTag("Unity")) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whatever has arrived is printed even when the wait timed out.
        for (; shown < logs.size(); shown++) System.out.println("  Unity got " + logs.get(shown).msg);
    }

    @Test
    public void playAsTheGame() throws Exception {
        ApiServer.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        print("new HelperMyClass(game).GetDeviceUUID()", new HelperMyClass(game).GetDeviceUUID());
        loginActivity.init(game, 42);
        print("init(game, 42); isLoggedIn()", loginActivity.isLoggedIn());
        loginActivity.startLogin("VKManager", "OnLogin", game, 42, "friends|photos");
        print("startLogin(\"VKManager\", \"OnLogin\", game, 42, \"friends|photos\"); loggingState", loginActivity.loggingState);

        // Android starts the loginActivity asked for; VK's sign-in, not had here, signs in Ivan of
        // stubs/vkapi/users.json and hands his token back.
        loginActivity login = Robolectric.buildActivity(loginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Saving user 1002's token before the result makes the login report 1002.
        VKAccessToken.tokenFromUrlString("access_token=token1002&user_id=1002&expires_in=0").save();
        // Answers the sign-in that the login activity started for a result, with success.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        awaitUnity(1);

        print("getUSerID()", loginActivity.getUSerID());
        // The quotes show an empty fingerprint as "".
        print("GetFingerStr()", "\"" + loginActivity.GetFingerStr() + "\"");
        print("startGetUserParams(\"VKManager\", \"OnUser\", \"sex,screen_name\")",
                loginActivity.startGetUserParams("VKManager", "OnUser", "sex,screen_name"));
        awaitUnity(2);
        print("startGetUsersParams(\"VKManager\", \"OnUsers\", \"1001,1002\", \"bdate\")",
                loginActivity.startGetUsersParams("VKManager", "OnUsers", "1001,1002", "bdate"));
        awaitUnity(3);
        loginActivity.logOut();
        print("logOut(); isLoggedIn()", loginActivity.isLoggedIn());
        ApiServer.stop();
    }
}

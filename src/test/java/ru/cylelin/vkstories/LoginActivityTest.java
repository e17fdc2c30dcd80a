/*
 * Drives LoginActivity through VK's sign-in as a device would. The login button starts
 * VKServiceActivity for a result, that activity's own result handling is fed the outcome, and its
 * result is passed back to LoginActivity. The tests then check what a success stores and opens,
 * and that a cancel stores nothing.
 */
package ru.cylelin.vkstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * Taps the login button and completes VK's sign-in page with the given result, as VK's
     * VKServiceActivity hands it back to LoginActivity.
     */
    static LoginActivity signInThroughVk(int resultCode, Intent pageResult) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.login_btn);
        // The button must be visible before it can be tapped; nobody is signed in at this point.
        assertTrue(button.isShown());
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), started.intent.getComponent().getClassName());
        // create alone is enough for the VK activity to handle a result; it is never laid out.
        VKServiceActivity page = Robolectric.buildActivity(VKServiceActivity.class, started.intent).create().get();
        // onActivityResultPublic takes the place of the sign-in page returning to
        // VKServiceActivity.
        page.onActivityResultPublic(started.requestCode, resultCode, pageResult);
        shadowOf(login).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return login;
    }

    @Test
    public void signInStoresTokenAndOpensMain() {
        // The token data is in key=value&key=value form: access_token becomes the stored token,
        // and user_id 2 becomes uid "2".
        LoginActivity login = signInThroughVk(Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=abc123&expires_in=0&user_id=2"));
        SharedPreferences main = login.getSharedPreferences("main", 0);
        assertEquals("abc123", main.getString("token", null));
        assertEquals("2", main.getString("uid", null));
        assertEquals("0", main.getString("lastNotif", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedSignInShowsError() {
        LoginActivity login = signInThroughVk(Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.login_err), ShadowToast.getTextOfLatestToast());
        // Drains every started intent, since a failed sign-in may start others, and none of them
        // may be MainActivity.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
        assertNull(login.getSharedPreferences("main", 0).getString("token", null));
    }
}

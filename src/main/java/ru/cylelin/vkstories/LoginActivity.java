/*
 * Signs the user in through the VK SDK and saves the resulting token and user ID in the "main"
 * preferences, which other screens read. onCreate initializes the SDK before the login button
 * handler can start VK's login flow with the "stories" and "wall" scopes. The result comes back
 * through onActivityResult, which on success opens MainActivity and closes this screen.
 */
package ru.cylelin.vkstories;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Simple VK SDK login activity
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Holds this activity for the anonymous VK callback, where "this" is the callback itself.
     */
    private Activity activity;

    /**
     * Initialize VK SDK
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKSdk.initialize(this);
        activity = this;
        setContentView(R.layout.activity_login);
    }

    /**
     * Start login activity
     */
    public void login(View view) {
        VKSdk.login(this, "stories,wall");
    }

    /**
     * Get token from VK auth and start MainActivity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that aren't VK's, and only those are
        // passed to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                SharedPreferences pref = getSharedPreferences("main", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("token", res.accessToken);
                editor.putString("uid", res.userId);
                // Resets "lastNotif" to "0" at every login.
                editor.putString("lastNotif", "0");
                // apply writes to disk asynchronously, but it updates the in-memory preferences at
                // once, so MainActivity already sees the new token.
                editor.apply();
                Intent mainIntent = new Intent(activity, MainActivity.class);
                startActivity(mainIntent);
                // Finishing removes the login screen, so back does not return to it.
                activity.finish();
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(activity, R.string.login_err, Toast.LENGTH_LONG).show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

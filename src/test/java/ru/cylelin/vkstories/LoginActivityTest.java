package ru.cylelin.vkstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
    @Test
    public void launcherShowsLoginButton() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button login = activity.findViewById(R.id.login_btn);
        assertTrue(login.isShown());
        assertEquals(activity.getString(R.string.login), login.getText().toString());
    }
}

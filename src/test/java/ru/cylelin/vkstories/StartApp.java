/*
 * Signs in through VK's sign-in flow and starts MainActivity from the intent LoginActivity issues.
 * It then prints the signed-in uid and the names on both rows of tiles. It waits only for the
 * first owner tile, then one more second for the rest.
 */
package ru.cylelin.vkstories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: runs the app from its launcher under Robolectric, against the stand-ins of
 * stubs/ on their sample data, and prints what the main screen shows. Kept out of `mvn test`.
 */
public class StartApp extends AppTest {
    private static List<String> names(ViewGroup row) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(MainActivityTest.tileName(row, i));
        }
        return names;
    }

    @Test
    public void start() throws Exception {
        LoginActivity login = LoginActivityTest.signInThroughVk(Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=start-token&expires_in=0&user_id=1"));
        Intent started = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ViewGroup owners = main.findViewById(R.id.owners_row);
        waitUntil(() -> owners.getChildCount() > 0);
        // waitUntil keeps running the looper and sleeping through this second, so late answers can
        // still add tiles; the wait stays well under its six-second limit.
        long until = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > until);
        System.out.println("Signed in as user " + login.getSharedPreferences("main", 0).getString("uid", ""));
        System.out.println("Stories of: " + names(owners));
        System.out.println("Archive days: " + names(main.findViewById(R.id.dates_row)));
    }
}

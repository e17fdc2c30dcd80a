/*
 * Initializes the VK SDK when the process starts, so every later VK request and login screen finds
 * it ready.
 */
package ru.cylelin.vkstories;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * Initializes the VK SDK, which accepts initialization only from Application#onCreate.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}

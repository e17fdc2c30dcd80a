package ru.cylelin.vkstories;

import android.app.Activity;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Wraps VK API calls and reports their failures as toasts on the given activity.
 */
public class VkApiModel {
    private Activity activity;

    public VkApiModel(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls the stored "execute.addLike" procedure for a story. The callback runs only on success.
     */
    public void addStoryLike(String oid, String sid, String akey, final VkOnResponse callback) {
        VKRequest request = new VKRequest("execute.addLike", VKParameters.from("type", "story", "owner_id", oid, "story_id", sid, "access_key", akey));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                callback.onComplete(response);
            }
            @Override
            public void onError(VKError error) {
                // Error code 15 gets the access-denied message. Any other code is appended to the
                // generic error text; a failure without an API error, such as a lost connection,
                // has the SDK's own code.
                int code = error.apiError != null ? error.apiError.errorCode : error.errorCode;
                if(code != 15) {
                    Toast.makeText(activity, activity.getString(R.string.api_err)+Integer.toString(code), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, R.string.access_denied, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    interface VkOnResponse {
        void onComplete(VKResponse response);
    }
}

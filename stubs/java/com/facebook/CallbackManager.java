// Stand-in for the Facebook SDK, written for this project: routes activity results to callbacks by request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here, where the SDK's CallbackManager is an interface whose Factory.create
 * returns an implementation.
 */
public class CallbackManager {
    /** The login request code, as the real SDK's (0xface). */
    public static final int LOGIN_REQUEST_CODE = 64206;

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    protected CallbackManager() {}

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** True when a callback is registered for the request code (it has then been told the result). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback c = callbacks.get(requestCode);
        if (c == null) return false;
        c.onActivityResult(resultCode, data);
        return true;
    }
}

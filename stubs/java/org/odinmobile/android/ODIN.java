// Replacement for the ODIN (Open Device Identification Number) helper: ODIN-1 is the SHA-1, in
// 40 lowercase hex digits, of the device's Android id.
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class ODIN {
    private ODIN() {
    }

    /** Null when there is no context, no Android id (null or "") or no SHA-1. */
    public static String getODIN1(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) {
                return null;
            }
            return sha1(androidId);
        } catch (Exception e) {
            return null;
        }
    }

    static String sha1(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

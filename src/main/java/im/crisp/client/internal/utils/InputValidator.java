/*
 * Static helpers that check and reshape user-facing strings: underlining, trimming, URL parsing,
 * slash stripping, m:ss duration formatting, and email and phone checks with Android's Patterns.
 */
package im.crisp.client.internal.utils;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

public final class InputValidator {

    @Nullable
    public static SpannableString underline(@Nullable String text) {
        if (text == null) {
            return null;
        }
        SpannableString res = new SpannableString(text);
        res.setSpan(new UnderlineSpan(), 0, res.length(), 0);
        return res;
    }

    @Nullable
    public static String trimToNull(String text) {
        // text must not be null; a string of only whitespace becomes null.
        text = text.trim();
        return text.isEmpty() ? null : text;
    }

    @Nullable
    public static URL toUrl(@Nullable String text) {
        try {
            return new URL(text);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @NonNull
    public static String removeTrailingSlash(@NonNull String str) {
        // Removes one trailing slash only, so 'a//' becomes 'a/'. Because the string ends with
        // '/', lastIndexOf finds that final character.
        if (str.endsWith("/")) {
            str = str.substring(0, str.lastIndexOf('/'));
        }
        return str;
    }

    @NonNull
    public static String formatDuration(long timestamp) {
        // timestamp is a count of seconds: 125 gives '2:05'. Minutes are not wrapped into hours,
        // so 3725 gives '62:05'.
        long sec = timestamp % 60;
        StringBuilder sb = new StringBuilder(4)
                .append(timestamp / 60).append(':');
        if (sec < 10) {
            sb.append('0');
        }
        return sb.append(sec)
                .toString();
    }

    public static boolean isEmail(@Nullable String text) {
        // matches() requires the whole string to fit the pattern, so any surrounding text makes it
        // false.
        return (text != null) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isPhone(@Nullable String text) {
        return (text != null) && Patterns.PHONE.matcher(text).matches();
    }
}

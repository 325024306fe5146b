/*
 * Static helpers that describe the device and app, look up resources by name, and build message
 * ids and request keys. Locales, the user agent, density and resource lookups read
 * Crisp.getContext() and fall back to an empty list, a placeholder string, a fixed number or 0
 * when it is null. Four reserved negative ids mark special messages, and isSpecialId recognises
 * them.
 */
package im.crisp.client.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.Crisp;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.packet.StorageSyncUpdate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class ClientUtils {

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

    /**
     * The earliest and latest instants a Date can hold.
     */
    public static final Date MIN_DATE = new Date(Long.MIN_VALUE);
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    public static final long WELCOME_MESSAGE_ID = -10001;
    public static final long IDENTITY_PICKER_ID = -10002;
    public static final long TYPING_INDICATOR_ID = -10003;
    public static final long SPECIAL_ID_4 = -10004;
    /**
     * generateId yields positive values for current dates, so these negative ids stay distinct
     * from generated ones.
     */
    private static final List<Long> SPECIAL_IDS = Arrays.asList(WELCOME_MESSAGE_ID, IDENTITY_PICKER_ID, TYPING_INDICATOR_ID, SPECIAL_ID_4);

    public static String getTimestampString() {
        return TIMESTAMP_FORMAT.format(new Date());
    }

    public static List<String> getLocales() {
        final Context context = Crisp.getContext();
        if (context == null) {
            return Collections.emptyList();
        }
        // API 24 and later read the user's full ordered locale list; older versions expose only
        // the single configuration locale.
        if (Build.VERSION.SDK_INT >= 24) {
            final LocaleList locales = context.getResources().getConfiguration().getLocales();
            final int localesCount = locales.size();
            final List<String> localesList = new ArrayList<>(localesCount);
            for (int i = 0; i < localesCount; ++i) {
                final Locale locale = locales.get(i);
                final String lang = locale.getLanguage();
                final String country = locale.getCountry();
                if (!lang.isEmpty()) {
                    // A locale with language fr and country CA gives "fr-CA", one with no country
                    // gives "fr", and one with an empty language is skipped.
                    localesList.add(lang + (!country.isEmpty() ? "-" + country : ""));
                }
            }
            return localesList;
        } else {
            final List<String> localesList = new ArrayList<>(1);
            final Locale locale = context.getResources().getConfiguration().locale;
            final String lang = locale.getLanguage();
            final String country = locale.getCountry();
            if (!lang.isEmpty()) {
                localesList.add(lang + (!country.isEmpty() ? "-" + country : ""));
            }
            return localesList;
        }
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int getTimezoneOffsetMinutes() {
        // The offset includes daylight saving at the current instant; an offset of 19800000 ms
        // gives 19800 s and then 330 minutes.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
    }

    public static String getUserAgent() {
        final String fallbackUserAgent = "<unknown>";
        final Context context = Crisp.getContext();
        if (context == null) {
            return fallbackUserAgent;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            final String appName = context.getApplicationInfo().loadLabel(packageManager).toString();
            final long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            // The long version code holds the major part in its high 32 bits and the minor part in
            // its low 32 bits.
            final int versionMajorCode = (int)(versionCode >> 32);
            final int versionMinorCode = (int)(versionCode);
            final String androidVersion = Build.VERSION.RELEASE;
            final String androidBuild = Build.VERSION.INCREMENTAL;

            // With major 0 and minor 42 this gives appName/42 (Version <release> (Build
            // <incremental>)); a non-zero major adds a "major." prefix.
            return appName + '/' +
                    (versionMajorCode != 0 ? versionMajorCode + "." : "") + versionMinorCode +
                    " (" + "Version " + androidVersion +
                    " (" + "Build " + androidBuild +
                    "))";
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w("Crisp", "Unable to retrieve app versionCode, set userAgent to " + fallbackUserAgent);
            return fallbackUserAgent;
        }
    }

    /**
     * Both pxToDp and dpToPx divide or multiply by this value, so when there is no context they
     * use the fixed fallback.
     */
    public static float getDensity() {
        Context context = Crisp.getContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics().density;
        } else {
            return 4f;
        }
    }

    public static float pxToDp(float px) {
        return px / getDensity();
    }

    public static float dpToPx(int dp) {
        return dp * getDensity();
    }

    @StringRes
    public static int getStringResourceId(String resourceName) {
        final Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string has that name, which matches the no-context
        // result.
        return context.getResources().getIdentifier(resourceName, "string", packageName);
    }

    @DrawableRes
    public static int getDrawableResourceId(String resourceName) {
        // A null name returns 0 before any lookup.
        if (resourceName == null) {
            return 0;
        }
        final Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        final String packageName = context.getPackageName();
        return context.getResources().getIdentifier(resourceName, "drawable", packageName);
    }

    public static long generateId(Date date) {
        // Shifting left by 6 multiplies the millisecond time by 64 and leaves room for a random
        // 0–63 below it, so time 1000 gives an id in 64000..64063. Ids from different milliseconds
        // keep their time order.
        return (date.getTime() << 6) + new Random().nextInt(64);
    }

    public static boolean isSpecialId(@NonNull Message message) {
        return SPECIAL_IDS.contains(message.getFingerprint());
    }

    private static final int RANDOM_RANGE = 100000;
    /**
     * Process-wide counter, incremented before use, so the first key gets 1.
     */
    private static int sequence = 0;

    public static String makeRequestKey(@NonNull StorageSyncUpdate.UpdateType updateType) {
        final int random = new Random().nextInt(RANDOM_RANGE);
        // Built from the update type's value, a random number in 0..99999 and the next sequence
        // number.
        return updateType.getValue() + '/' + random + '/' + ++sequence;
    }
}

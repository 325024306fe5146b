/*
 * Resolves the chat's colour theme into Android style and colour resources.
 * ThemeColor.getThemeColor reads the colour theme from the cached settings in ChatCache and falls
 * back to DEFAULT. The style getters and colour getters then build resource names from the
 * constant's key. They look these names up in the host app's package through Crisp.getContext(),
 * and a missing context or resource yields 0.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.model.Settings;

public final class ThemeUtils {

    public static int getStyleNoActionBar() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        ThemeColor themeColor = ThemeColor.getThemeColor();
        // Capitalises the key's first letter, e.g. 'bluegrey' gives
        // 'CrispTheme.NoActionBar.Bluegrey'; getIdentifier returns 0 when no such style exists.
        // substring(0, 1) needs a non-empty key, which every constant has.
        String theme = "CrispTheme.NoActionBar." + themeColor.key.substring(0, 1).toUpperCase() + themeColor.key.substring(1);
        return context.getResources().getIdentifier(theme, "style", context.getPackageName());
    }

    public static int getStyleDialog() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        ThemeColor themeColor = ThemeColor.getThemeColor();
        // Same naming as getStyleNoActionBar with the Dialog prefix, e.g.
        // 'CrispTheme.Dialog.Deeporange'.
        String theme = "CrispTheme.Dialog." + themeColor.key.substring(0, 1).toUpperCase() + themeColor.key.substring(1);
        return context.getResources().getIdentifier(theme, "style", context.getPackageName());
    }

    public enum ThemeColor {

        /**
         * DEFAULT shares the key 'blue' with BLUE, so both resolve to the same styles and colours.
         * The Gson names use underscores, while the keys drop them.
         */
        @SerializedName("default")
        DEFAULT("blue"),

        @SerializedName("amber")
        AMBER("amber"),

        @SerializedName("black")
        BLACK("black"),

        @SerializedName("blue")
        BLUE("blue"),

        @SerializedName("blue_grey")
        BLUE_GREY("bluegrey"),

        @SerializedName("light_blue")
        LIGHT_GLUE("lightblue"),

        @SerializedName("brown")
        BROWN("brown"),

        @SerializedName("cyan")
        CYAN("cyan"),

        @SerializedName("green")
        GREEN("green"),

        @SerializedName("light_green")
        LIGHT_GREEN("lightgreen"),

        @SerializedName("grey")
        GREY("grey"),

        @SerializedName("indigo")
        INDIGO("indigo"),

        @SerializedName("orange")
        ORANGE("orange"),

        @SerializedName("deep_orange")
        DEEP_ORANGE("deeporange"),

        @SerializedName("pink")
        PINK("pink"),

        @SerializedName("purple")
        PURPLE("purple"),

        @SerializedName("deep_purple")
        DEEP_PURPLE("deeppurple"),

        @SerializedName("red")
        RED("red"),

        @SerializedName("teal")
        TEAL("teal");

        /**
         * -- KEYS --
         */

        private static final String THEME = "crisp_theme_";
        /**
         * Suffixes for colour resources; together with THEME and the key they form names like
         * 'crisp_theme_teal_shade800'.
         */
        private static final String REGULAR = "_regular";
        private static final String SHADE_600 = "_shade600";
        private static final String SHADE_700 = "_shade700";
        private static final String SHADE_800 = "_shade800";
        private static final String SHADE_900 = "_shade900";

        /**
         * -- FIELDS --
         */

        private final String key;

        /**
         * -- CONSTRUCTORS --
         */

        ThemeColor(String key) {
            this.key = key;
        }

        /**
         * -- GETTERS --
         */

        public static ThemeColor getThemeColor() {
            // Either a missing cache instance or missing cached settings falls back to DEFAULT.
            ChatCache chatCache = ChatCache.getInstance();
            if (chatCache != null) {
                Settings cachedSettings = chatCache.getSettings();
                if (cachedSettings != null) {
                    return cachedSettings.settings.colorTheme;
                }
            }
            return ThemeColor.DEFAULT;
        }

        public final String getKey() {
            return key;
        }

        @ColorInt
        public final int getRegular() {
            // Each colour getter names a resource as 'crisp_theme_' + key + suffix, e.g.
            // 'crisp_theme_lightgreen_regular', and gets 0 when it is missing.
            return getColor(THEME + key + REGULAR);
        }

        @ColorInt
        public final int getShade600() {
            return getColor(THEME + key + SHADE_600);
        }

        @ColorInt
        public final int getShade700() {
            return getColor(THEME + key + SHADE_700);
        }

        @ColorInt
        public final int getShade800() {
            return getColor(THEME + key + SHADE_800);
        }

        @ColorInt
        public final int getShade900() {
            return getColor(THEME + key + SHADE_900);
        }

        /**
         * -- UTILS --
         */

        @ColorInt
        public static int addAlpha(@ColorInt int originalColor, float alpha) {
            // alpha is a fraction from 0 to 1 scaled to 0–255, e.g. 0.5 gives round(127.5) = 128.
            // The original alpha is replaced, while red, green and blue are kept.
            int alphaInt = Math.round(255 * alpha);
            return Color.argb(alphaInt, Color.red(originalColor), Color.green(originalColor), Color.blue(originalColor));
        }

        /**
         * Returns 0, a fully transparent ARGB value, when there is no context or the resource name
         * is unknown. Callers cannot tell that case apart from a real transparent colour.
         */
        @ColorInt
        private int getColor(String key) {
            Context context = Crisp.getContext();
            if (context == null) {
                return 0;
            }
            Resources resources = context.getResources();
            int resId = context.getResources().getIdentifier(key, "color", context.getPackageName());
            return (resId != 0) ? resources.getColor(resId) : 0;
        }
    }
}

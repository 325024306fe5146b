/*
 * Maps text emoticons to smiley images and turns them into inline image spans. Each constant
 * carries a Gson wire name, a key that forms a drawable resource name, a canonical text form and a
 * compiled pattern. getSmiledString walks the constants in getList order and finds each pattern's
 * matches in the text. For each constant it loads the bitmap through getDrawable and
 * getDrawableResId, then covers the emoticon characters with an ImageSpan. Both resource lookups
 * go through Crisp.getContext(), and without a context they yield 0, null or an unspanned builder.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ChatState {
    @SerializedName("angry")
    ANGRY("angry"),

    @SerializedName("blushing")
    BLUSHING("blushing"),

    @SerializedName("confused")
    CONFUSED("confused"),

    @SerializedName("cool")
    COOL("cool"),

    @SerializedName("crying")
    CRYING("crying"),

    @SerializedName("embarrased")
    EMBARRASED("embarrased"),

    @SerializedName("heart")
    HEART("heart"),

    @SerializedName("laughing")
    LAUGHING("laughing"),

    @SerializedName("sad")
    SAD("sad"),

    @SerializedName("sick")
    SICK("sick"),

    @SerializedName("big-smile")
    BIG_SMILE("bigsmile"),

    @SerializedName("small-smile")
    SMALL_SMILE("smallsmile"),

    @SerializedName("surprised")
    SURPRISED("surprised"),

    @SerializedName("thumbs-up")
    THUMBS_UP("thumbsup"),

    @SerializedName("tongue")
    TONGUE("tongue"),

    @SerializedName("winking")
    WINKING("winking");

    /**
     * Every pattern has three groups. Group 1 is the start of input, whitespace or an opening
     * parenthesis; group 2 is the emoticon; group 3 is the end of input, whitespace or a closing
     * parenthesis. An emoticon glued to a word is therefore not matched. Most faces take '=' or
     * ':' as eyes and an optional '-' nose, so for example 'hi (:-)) ' gives group 2 ':-)'.
     */
    private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");
    private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");
    private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");
    /**
     * Crying and laughing accept both a straight and a typographic apostrophe.
     */
    private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|’)(?:-)?\\()($|\\s|\\))");
    private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");
    private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");
    private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|’)D)($|\\s|\\))");
    /**
     * Sad accepts either '(' or '|' as the mouth, so ':|' is also shown as sad.
     */
    private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");
    private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");
    private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");
    private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");
    private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\+1)($|\\s|\\))");
    private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");
    private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    /**
     * Name fragment of the drawable resource; it drops the hyphen of the wire name, e.g. BIG_SMILE
     * uses 'bigsmile'.
     */
    private final String key;

    ChatState(String key) {
        this.key = key;
    }

    /**
     * Resolves the drawable named 'crisp_smiley_' plus key in the host app's package, e.g.
     * 'crisp_smiley_thumbsup'. getIdentifier returns 0 when no such resource exists, and 0 is also
     * returned without a context.
     */
    public final int getDrawableResId() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier("crisp_smiley_" + key, "drawable", context.getPackageName());
    }

    /**
     * Decodes the smiley resource and scales it, without filtering, to a square whose side is the
     * given Size in dp, converted to pixels by ClientUtils.dpToPx. Returns null when there is no
     * context, no resource or the decode fails.
     */
    @Nullable
    public final Bitmap getDrawable(Size size) {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        int resId = getDrawableResId();
        if (resId == 0) {
            return null;
        }
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (srcBitmap != null)
            return Bitmap.createScaledBitmap(srcBitmap, (int) ClientUtils.dpToPx(size.size), (int) ClientUtils.dpToPx(size.size), false);
        return null;
    }

    /**
     * Order in which getSmiledString applies the patterns. It differs from declaration order,
     * placing SMALL_SMILE before BIG_SMILE and THUMBS_UP before SURPRISED.
     */
    public static List<ChatState> getList() {
        return Arrays.asList(
                ANGRY, BLUSHING, CONFUSED, COOL, CRYING, EMBARRASED, HEART, LAUGHING,
                SAD, SICK, SMALL_SMILE, BIG_SMILE, THUMBS_UP, SURPRISED, TONGUE, WINKING);
    }

    /**
     * Canonical text of each face; each string matches its own constant's pattern when it stands
     * alone, e.g. ':)' matches REGEX_SMALL_SMILE. The switch covers every constant, so the final
     * empty string is returned only for a constant added without a case.
     */
    public final String toText() {
        switch (this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case SURPRISED:
                return ":o";
            case THUMBS_UP:
                return "+1";
            case TONGUE:
                return ":P";
            case WINKING:
                return ";)";
        }
        return "";
    }

    /**
     * Returns the shared precompiled pattern. getSmiledString calls matcher on the result without
     * a null check, so every constant in getList needs a case here.
     */
    public final Pattern getRegex() {
        switch (this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case SURPRISED:
                return REGEX_SURPRISED;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case TONGUE:
                return REGEX_TONGUE;
            case WINKING:
                return REGEX_WINKING;
        }
        return null;
    }

    /**
     * Builds a spannable copy of text with each recognised emoticon covered by an image span. The
     * characters stay in the builder, so reading the string still yields the emoticon text.
     */
    @NonNull
    public static SpannableStringBuilder getSmiledString(@NonNull String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Context context = Crisp.getContext();
        if (context == null) {
            return builder;
        }

        for (ChatState chatState : ChatState.getList()) {
            // Matching runs on the original String, so spans added for earlier constants never
            // shift the indices found here.
            Matcher matcher = chatState.getRegex().matcher(text);
            // The bitmap is loaded once per constant, at its first match, and reused for all its
            // later matches.
            Bitmap resizedBitmap = null;
            // Each search starts right after the last emoticon, so a delimiter between two
            // emoticons serves both.
            int from = 0;
            while (matcher.find(from)) {
                from = matcher.end(2);
                // group() is the whole match including delimiters. It equals the text length only
                // when the message is the emoticon alone, e.g. ':)' or ' :) ', which then gets the
                // LARGE image; 'hi :)' gives a 3-character match in 5 characters, so SMALL.
                int groupLen = matcher.group().length();
                // Group 2 holds the emoticon itself, without the surrounding delimiters
                int emoticonStart = matcher.start(2);
                int emoticonEnd = matcher.end(2);
                if (resizedBitmap == null) {
                    // Because the bitmap is cached, the size chosen at the first match also
                    // applies to later matches of the same face.
                    resizedBitmap = chatState.getDrawable(groupLen == text.length() ? ChatState.Size.LARGE : ChatState.Size.SMALL);
                }
                if (resizedBitmap != null) {
                    ImageSpan span = new ImageSpan(context, resizedBitmap);
                    // Only group 2 is spanned, so surrounding spaces or parentheses remain visible
                    // text.
                    builder.setSpan(span, emoticonStart, emoticonEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        return builder;
    }

    /**
     * Display sizes in dp passed to getDrawable: 16 for emoticons inside a message, 32 for a
     * message made of one emoticon.
     */
    public enum Size {
        SMALL(16),
        LARGE(32);

        private final int size;

        Size(int size) {
            this.size = size;
        }
    }
}

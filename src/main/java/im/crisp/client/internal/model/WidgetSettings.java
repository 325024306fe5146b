/*
 * Widget configuration mapped by Gson from settings JSON, with createDefault supplying local
 * values when none are loaded. Most fields are public flags and lists that callers read directly.
 * The identity helpers combine emailVisitors, phoneVisitors and forceIdentify. They decide whether
 * the visitor sees a contact picker, which choices it offers and whether an answer is required.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.utils.ThemeUtils;

import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@SuppressWarnings("unused")
public final class WidgetSettings
{

    /**
     * Labels come from Android string resources when the enum class is first initialized, so a
     * context must exist by then, and each label stays fixed for the life of the process.
     */
    public enum IdentityType
    {
        EMAIL(Crisp.getContext().getResources().getString(R.string.crisp_chat_chat_message_text_identity_pick_email)),
        PHONE(Crisp.getContext().getResources().getString(R.string.crisp_chat_chat_message_text_identity_pick_phone));

        private final String label;

        IdentityType(String label)
        {
            this.label = label;
        }

        public final String getLabel()
        {
            return label;
        }
    }

    /**
     * Sentinel for textTheme and welcomeMessage meaning no custom value was chosen.
     */
    public static final String DEFAULT_VALUE = "default";

    @SerializedName("activity_metrics")
    public boolean activityMetrics;

    @SerializedName("allowed_pages")
    public List<String> allowedPages;

    @SerializedName("availability_tooltip")
    public boolean availabilityTooltip;

    @SerializedName("blocked_countries")
    public List<String> blockedCountries;

    @SerializedName("blocked_ips")
    public List<String> blockedIps;

    @SerializedName("blocked_locales")
    public List<String> blockedLocales;

    @SerializedName("blocked_pages")
    public List<String> blockedPages;

    @SerializedName("check_domain")
    public boolean checkDomain;

    /**
     * Gson maps the JSON string onto the ThemeColor enum; createDefault uses ThemeColor.DEFAULT.
     */
    @SerializedName("color_theme")
    public ThemeUtils.ThemeColor colorTheme;

    @SerializedName("email_visitors")
    public boolean emailVisitors;

    @SerializedName("enrich")
    public boolean enrich;

    @SerializedName("file_transfer")
    public boolean fileTransfer;

    @SerializedName("force_identify")
    public boolean forceIdentify;

    @SerializedName("helpdesk_link")
    public boolean helpdeskLink;

    @SerializedName("hide_on_away")
    public boolean hideOnAway;

    @SerializedName("hide_on_mobile")
    public boolean hideOnMobile;

    @SerializedName("hide_vacation")
    public boolean hideVacation;

    @SerializedName("ignore_privacy")
    public boolean ignorePrivacy;

    @SerializedName("junk_filter")
    public boolean junkFilter;

    @SerializedName("last_operator_face")
    public boolean lastOperatorFace;

    /**
     * Empty in the defaults, so a check for a chosen locale must treat "" as none.
     */
    @SerializedName("locale")
    public String locale;

    @SerializedName("logo")
    @Nullable
    public URL logo;

    @SerializedName("ongoing_operator_face")
    public boolean ongoingOperatorFace;

    @SerializedName("operator_privacy")
    public boolean operatorPrivacy;

    @SerializedName("phone_visitors")
    public boolean phoneVisitors;

    @SerializedName("position_reverse")
    public boolean positionReverse;

    @SerializedName("rating")
    public boolean rating;

    @SerializedName("status_health_dead")
    public boolean statusHealthDead;

    @SerializedName("text_theme")
    public String textTheme;

    @SerializedName("tile")
    public String tile;

    @SerializedName("transcript")
    public boolean transcript;

    @SerializedName("visitor_compose")
    public boolean visitorCompose;

    @SerializedName("wait_game")
    public boolean waitGame;

    @SerializedName("welcome_message")
    public String welcomeMessage;

    /**
     * Sets every field explicitly, with empty immutable lists instead of null, so callers can
     * iterate the lists without null checks; adding to them throws UnsupportedOperationException.
     */
    public static WidgetSettings createDefault()
    {
        WidgetSettings settings = new WidgetSettings();
        settings.activityMetrics = true;
        settings.allowedPages = Collections.emptyList();
        settings.availabilityTooltip = false;
        settings.blockedCountries = Collections.emptyList();
        settings.blockedIps = Collections.emptyList();
        settings.blockedLocales = Collections.emptyList();
        settings.blockedPages = Collections.emptyList();
        settings.checkDomain = false;
        settings.colorTheme = ThemeUtils.ThemeColor.DEFAULT;
        settings.emailVisitors = true;
        settings.enrich = true;
        settings.fileTransfer = true;
        settings.forceIdentify = false;
        settings.helpdeskLink = true;
        settings.hideOnAway = false;
        settings.hideOnMobile = false;
        settings.hideVacation = false;
        settings.ignorePrivacy = false;
        settings.junkFilter = true;
        settings.lastOperatorFace = false;
        settings.locale = "";
        settings.logo = null;
        settings.ongoingOperatorFace = true;
        settings.operatorPrivacy = false;
        settings.phoneVisitors = false;
        settings.positionReverse = false;
        settings.rating = true;
        settings.statusHealthDead = true;
        settings.textTheme = DEFAULT_VALUE;
        settings.tile = "volcano-lamp";
        settings.transcript = true;
        settings.visitorCompose = true;
        settings.waitGame = true;
        settings.welcomeMessage = DEFAULT_VALUE;

        return settings;
    }

    /**
     * True when at least one contact type can be offered.
     */
    public final boolean hasIdentityPicker()
    {
        return this.emailVisitors || this.phoneVisitors;
    }

    /**
     * Forcing identity has no effect when neither email nor phone is enabled: forceIdentify true
     * with both off gives false.
     */
    public final boolean requiresIdentity()
    {
        return this.hasIdentityPicker() && this.forceIdentify;
    }

    /**
     * EnumSet keeps declaration order, so with both flags on it iterates EMAIL then PHONE; with
     * both off it is empty, matching hasIdentityPicker false.
     */
    public final EnumSet<IdentityType> getIdentityTypes()
    {
        EnumSet<IdentityType> out = EnumSet.noneOf(IdentityType.class);
        if (this.emailVisitors)
        {
            out.add(IdentityType.EMAIL);
        }
        if (this.phoneVisitors)
        {
            out.add(IdentityType.PHONE);
        }

        return out;
    }

}

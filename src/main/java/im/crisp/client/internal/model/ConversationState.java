package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped conversation UI state. alert and intent may be null, and the accessors then fall
 * back to "hidden" and PROVIDED_OR_NOT_REQUIRED.
 */
public final class ConversationState {

    @SerializedName("alert")
    @Nullable
    private Alert alert;

    @SerializedName("intent")
    @Nullable
    private Prompt intent;

    @SerializedName("operator")
    @Nullable
    private MessageSender operator;

    @SerializedName("maximized")
    private boolean maximized;

    @SerializedName("textarea")
    @Nullable
    private String textarea;

    @SerializedName("scroll")
    private long scroll;

    /**
     * Marked transient, so Gson skips these fields by default despite the annotations, and they
     * are never read from or written to JSON.
     */
    @SerializedName("isBottomScrollPosition")
    private transient boolean bottomScrollPosition;

    @SerializedName("showGame")
    private transient boolean showGame;

    /**
     * Method to set alert and intent values.
     *
     * @param showAlert Whether to show alert or hide.
     * @param identity  Identity of the user.
     */
    public final void setAlertAndIntent(boolean showAlert, Prompt.Identity identity) {

        // Replaces both objects outright, so earlier newMessages and game values are reset.
        this.alert = new Alert(showAlert);
        this.intent = new Prompt(identity);
    }

    /**
     * Method to check whether intent and alert values are set.
     *
     * @return `true` if the alerts and intent data is provided otherwise `false`.
     */
    public final boolean hasAlertAndIntent() {

        return this.alert != null && this.intent != null;
    }

    /**
     * Method to return the alert data.
     *
     * @return Alert data if set otherwise `null`.
     */
    @Nullable
    public final Alert getAlert() {

        return this.alert;
    }

    /**
     * Method to return whether to display the invalid email alert.
     *
     * @return `true` if the alert is set to visible otherwise `false`.
     */
    public final boolean isEmailInvalid() {

        return this.alert != null && this.alert.isEmailInvalid();
    }

    /**
     * Method to return whether to display warning message.
     *
     * @return `true` if the alert is set to visible otherwise `false`.
     */
    public final boolean isWarnReply() {

        return this.alert != null && this.alert.isWarnReply();
    }

    /**
     * Method to set the alert data.
     *
     * @param alert Alert data.
     */
    public final void setAlert(@Nullable Alert alert) {

        this.alert = alert;
    }

    /**
     * Method to hide all the alerts and identity.
     */
    public final void hideAlertsAndIdentity() {

        if (this.alert == null) {

            this.alert = new Alert(false);
        } else {

            this.alert.setWarnReplyHidden(true);
            this.alert.setEmailInvalidHidden(true);
        }

        if (this.intent == null) {

            // A new Prompt also sets game to ALREADY_PLAYED_OR_DECLINED.
            this.intent = new Prompt(Prompt.Identity.PROVIDED_OR_NOT_REQUIRED);
        } else {

            this.intent.identity = Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
        }
    }

    /**
     * Method to show the invalid email address alert.
     */
    public final void showEmailInvalidAlert() {

        if (this.alert == null) {

            // Creates an alert with warn reply hidden and email-invalid shown.
            this.alert = new Alert(false, true);
        } else {

            this.alert.setEmailInvalidHidden(false);
        }
    }

    /**
     * Method to return the identity of the user that is required.
     *
     * @return Identity of the use.
     */
    @NonNull
    public final Prompt.Identity getIdentity() {

        // A missing intent or identity counts as provided, so isIdentityRequired() is true only
        // for UNDECIDED, EMAIL and PHONE.
        return this.intent != null && this.intent.identity != null ?
                this.intent.identity :
                Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    /**
     * Method to return whether the identity of the user is required.
     *
     * @return `true` if the identity of the user is required otherwise `false`.
     */
    public final boolean isIdentityRequired() {

        return this.getIdentity() != Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    /**
     * Method to set the identity intent.
     *
     * @param identity Identity intent.
     */
    public final void setIdentity(@NonNull Prompt.Identity identity) {

        if (this.intent == null) {

            this.intent = new Prompt(identity);
        } else {

            this.intent.identity = identity;
        }
    }

    /**
     * State of warning and alert messages of current session.
     */
    public static final class Alert {

        public enum AlertState {
            @SerializedName("show")
            SHOW,
            @SerializedName("hide")
            HIDE
        }

        @SerializedName("wait_reply")
        private AlertState waitReply;

        @SerializedName("new_messages")
        private AlertState newMessages = AlertState.HIDE;

        @SerializedName("warn_reply")
        @Nullable
        private AlertState warnReply;

        @SerializedName("email_invalid")
        @Nullable
        private AlertState emailInvalid;

        private Alert(boolean warnReply) {

            this(warnReply, false);
        }

        private Alert(boolean warnReply, boolean emailInvalid) {

            this.warnReply = warnReply ? AlertState.SHOW : AlertState.HIDE;
            this.waitReply = AlertState.HIDE;
            this.emailInvalid = emailInvalid ? AlertState.SHOW : AlertState.HIDE;
        }

        /**
         * Method to return whether the alert is set to visible.
         *
         * @return `true` if the alert is set to visible otherwise `false`.
         */
        public final boolean isWarnReply() {

            // A null state reads as hidden.
            return this.warnReply != null && this.warnReply == AlertState.SHOW;
        }

        /**
         * Method to set whether the warning alert is hidden.
         *
         * @param hidden `true` to hide the alert otherwise `false` to show it.
         */
        public final void setWarnReplyHidden(boolean hidden) {

            this.warnReply = hidden ? AlertState.HIDE : AlertState.SHOW;
        }

        /**
         * Method to return whether the alert is set to visible.
         *
         * @return `true` if the alert is set to visible otherwise `false`.
         */
        public final boolean isEmailInvalid() {

            return this.emailInvalid != null && this.emailInvalid == AlertState.SHOW;
        }

        /**
         * Method to set whether the invalid email alert is hidden.
         *
         * @param hidden `true` to hide the alert otherwise `false` to show it.
         */
        public final void setEmailInvalidHidden(boolean hidden) {

            this.emailInvalid = hidden ? AlertState.HIDE : AlertState.SHOW;
        }

        /**
         * Method to unset `email_invalid` to `null` value.
         */
        public final void clearEmailInvalid() {

            // Afterwards isEmailInvalid() is false, as with HIDE, but the field holds null instead
            // of HIDE.
            this.emailInvalid = null;
        }
    }

    /**
     * State of actions to be performed after state event.
     */
    public static final class Prompt {

        public enum Identity {
            UNDECIDED,
            EMAIL,
            PHONE,
            PROVIDED_OR_NOT_REQUIRED
        }

        public enum Game {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED
        }

        @SerializedName("identity")
        @Nullable
        private Identity identity;

        @SerializedName("game")
        @Nullable
        private Game game;

        private Prompt(@NonNull Identity identity) {

            this.identity = identity;
            this.game = Game.ALREADY_PLAYED_OR_DECLINED;
        }
    }
}

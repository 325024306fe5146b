package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The user's job in a {@link Company}.
 */
public final class Employment {

    @SerializedName("title")
    @Nullable
    private final String title;

    @SerializedName("role")
    @Nullable
    private final String role;

    /**
     * @param title the job title, e.g. "CTO"
     * @param role  the job role, e.g. "Software Engineer"
     */
    public Employment(@Nullable String title, @Nullable String role) {
        this.title = title;
        this.role = role;
    }
}

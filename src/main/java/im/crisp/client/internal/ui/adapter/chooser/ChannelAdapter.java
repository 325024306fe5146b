/*
 * Shows a capped strip of operators. The first three positions show avatars through
 * OperatorViewHolder, and a fourth position, present only when there are more operators, shows a
 * count badge instead.
 */
package im.crisp.client.internal.ui.adapter.chooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter {

    private static final int MAX_VISIBLE_AVATARS = 3;
    private final ArrayList<UserProfile> operators;

    public ChannelAdapter(@NonNull final List<UserProfile> items) {
        // Copies the given list, so later changes by the caller do not alter the rows.
        operators = new ArrayList<>(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_operator, parent, false);
        return new OperatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (position < MAX_VISIBLE_AVATARS) {
            ((OperatorViewHolder) holder).bind(operators.get(position));
        } else {
            ((OperatorViewHolder) holder).bindMore(operators.size());
        }
    }

    @Override
    public int getItemCount() {
        // Caps the rows at four. Five operators give min(5, 4) = 4 rows: three avatars and a badge
        // reading "5+". Two operators give two avatar rows and no badge.
        return Math.min(operators.size(), MAX_VISIBLE_AVATARS + 1);
    }
}

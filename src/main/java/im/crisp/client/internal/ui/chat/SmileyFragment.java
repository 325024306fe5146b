/*
 * Inflates a RecyclerView from a layout and fills it with one image per ChatState returned by
 * ChatState.getList. Tapping an image sends that ChatState to the bus through notifyChatState. The
 * adapter is an anonymous class over the list read at creation.
 */
package im.crisp.client.internal.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.utils.ChatState;

import java.util.List;

/**
 * Smiley picker: a grid of every {@link ChatState}; a pick goes out through the bus to the compose
 * box.
 */
public final class SmileyFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final RecyclerView grid = (RecyclerView) inflater.inflate(R.layout.crisp_fragment_smileys, container, false);
        // Fetched once when the view is created; the adapter uses this list for both its positions
        // and its count.
        final List<ChatState> smileys = ChatState.getList();
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract; the row layout's root must be an AppCompatImageView, since
                // onBindViewHolder casts it.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_smiley, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final ChatState smiley = smileys.get(position);
                final AppCompatImageView image = (AppCompatImageView) holder.itemView;
                image.setImageResource(smiley.getDrawableResId());
                // The listener is set again on each bind, so a recycled row sends its current
                // smiley.
                image.setOnClickListener(v -> CrispBus.getInstance().notifyChatState(smiley));
            }

            @Override
            public int getItemCount() {
                return smileys.size();
            }
        });
        return grid;
    }
}

/*
 * Shows GIF links, each bound to a GifViewHolder that loads and animates its GIF. Every holder the
 * adapter creates is recorded. Attaching to a recycler view starts all recorded animations, and
 * detaching stops them and forgets the holders. Creation, detaching and the start/stop loop are
 * synchronized on the adapter, so the record is not changed while it is being walked.
 */
package im.crisp.client.internal.ui.adapter.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.Link;

import java.util.ArrayList;
import java.util.List;

public class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {

    private List<Link> items = new ArrayList<>();
    /**
     * Grows only in onCreateViewHolder and is emptied on detach, so after a reattach it knows only
     * holders created since then.
     */
    private ArrayList<GifViewHolder> holders = new ArrayList<>();

    @NonNull
    @Override
    public synchronized GifViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_gif, parent, false);
        final GifViewHolder holder = new GifViewHolder(view);
        // Track created holders so that their animations can be started / stopped when the
        // adapter is attached to or detached from a recycler view
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final GifViewHolder holder, final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setItems(final List<Link> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        updateHolders(true);
    }

    @Override
    public synchronized void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        updateHolders(false);
        // Clearing after stopping drops references to rows of the detached recycler view.
        holders.clear();
    }

    private synchronized void updateHolders(final boolean start) {
        for (final GifViewHolder holder : holders) {
            if (start) {
                holder.startAnimation();
            } else {
                holder.stopAnimation();
            }
        }
    }
}

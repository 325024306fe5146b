/*
 * Lists contact channel links as ChannelViewHolder buttons, one per entry, and hands each one the
 * stored activity so its button can open the link there.
 */
package im.crisp.client.internal.ui.adapter.chooser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ContactChannels.ChannelLink;

import java.util.ArrayList;

public final class OperatorAvatarAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    private final ArrayList<ChannelLink> channels;

    public OperatorAvatarAdapter(@NonNull final Activity activity, @NonNull final ArrayList<ChannelLink> channels) {
        this.activity = activity;
        // The list is kept by reference, not copied, so the caller's later changes to it appear
        // only after the adapter is notified.
        this.channels = channels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Positions map one to one onto list indices, so the list must not shrink without
        // notifying the adapter.
        final ChannelLink channelItem = channels.get(position);
        ((ChannelViewHolder) holder).bind(activity, channelItem);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}

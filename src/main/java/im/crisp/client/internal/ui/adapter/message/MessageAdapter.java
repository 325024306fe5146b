/*
 * Turns a date-grouped message map into a flat RecyclerView list of date header rows and message
 * rows. rebuildRows walks the map in ascending key order and records a RowItem for each row.
 * getItemViewType, onCreateViewHolder and onBindViewHolder then use that RowItem to find a row's
 * content type, date group and message index. Each change callback reloads the whole map from
 * ChatCache, rebuilds the rows and redraws everything. The adapter also tracks animated-image
 * holders, to start and stop their animations, and the attached identity picker holder, so that an
 * identity choice can be handed to it at once or kept until it attaches.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.content.Audio;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.content.QuickReply;
import im.crisp.client.internal.content.Select;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MessageAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Messages keyed by day in ascending order. The key order fixes the group indexes stored in
     * each RowItem, so the rows must be rebuilt whenever this map is replaced.
     */
    private TreeMap<Date, ArrayList<Message>> messagesByDate;
    /**
     * Visible rows in adapter order: index i holds the row shown at position i. Virtual date
     * headers are left out.
     */
    private ArrayList<RowItem> rows;
    /**
     * Header RowItem for every date key, with virtual dates included at position -1.
     */
    private TreeMap<Date, RowItem> dateRows;
    /**
     * Message rows keyed by message fingerprint, used to find a row's adapter position from an id
     * such as the identity picker's.
     */
    private TreeMap<Long, RowItem> rowsById;

    /**
     * Every animated-image holder made by onCreateViewHolder, so they can be started or stopped
     * together when the adapter attaches to or detaches from a RecyclerView.
     */
    private ArrayList<ImageMessageHolder> animationHolders = new ArrayList<>();
    /**
     * Identity picker holder while its view is attached to the window, null otherwise.
     */
    private IdentityMessageHolder identityHolder;
    /**
     * Identity type chosen while no identity holder was attached; it is handed over and cleared on
     * the holder's next attach.
     */
    private WidgetSettings.IdentityType pendingIdentityType;


    public MessageAdapter(@NonNull final Context context, @NonNull TreeMap<Date, ArrayList<Message>> messages) {
        this.context = context;
        this.messagesByDate = messages;
        // Rows are built right away so that getItemViewType and onBindViewHolder work before any
        // change callback arrives.
        rebuildRows();
    }

    @NonNull
    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater;
        ViewStub content;
        // viewType is the ContentType ordinal returned by getItemViewType, so both sides agree as
        // long as they use the same enum.
        final ContentType type = ContentType.values()[viewType];
        switch (type) {
            case DATE:
                inflater = LayoutInflater.from(parent.getContext());
                // Date headers use their own row layout. Every other case inflates the shared
                // message row and fills its ViewStub with a content layout chosen by type.
                holder = new DateHolder(inflater.inflate(R.layout.crisp_row_message_date, parent, false));
                break;
            case MESSAGE_TEXT:
                inflater = LayoutInflater.from(parent.getContext());
                View inflated = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = inflated.findViewById(R.id.crisp_message_content_placeholder);
                // The layout resource must be set before inflate(), which replaces the stub with
                // that layout inside the message row.
                content.setLayoutResource(R.layout.crisp_message_content_text);
                content.inflate();
                holder = new TextMessageHolder(this.context, inflated);
                break;
            case MESSAGE_PICKER:
                inflater = LayoutInflater.from(parent.getContext());
                View pickerView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = pickerView.findViewById(R.id.crisp_message_content_placeholder);
                content.setLayoutResource(R.layout.crisp_message_content_picker);
                content.inflate();
                holder = new PickerMessageViewHolder(pickerView);
                break;
            case MESSAGE_IDENTITY:
                inflater = LayoutInflater.from(parent.getContext());
                View identityView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = identityView.findViewById(R.id.crisp_message_content_placeholder);
                // Identity content stretches to the full row width instead of wrapping its
                // content; the field case below does the same.
                content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                content.setLayoutResource(R.layout.crisp_message_content_identity);
                content.inflate();
                holder = new IdentityMessageHolder(identityView);
                break;
            case MESSAGE_ANIMATION:
                inflater = LayoutInflater.from(parent.getContext());
                View animationView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = animationView.findViewById(R.id.crisp_message_content_placeholder);
                // Animations wrap their content, with a small margin on the sides and the grouped
                // margin above and below.
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(ImageMessageHolder.MARGIN_SMALL, ImageMessageHolder.MARGIN_GROUPED,
                        ImageMessageHolder.MARGIN_SMALL, ImageMessageHolder.MARGIN_GROUPED);
                content.setLayoutParams(params);
                content.setLayoutResource(R.layout.crisp_message_content_animation);
                content.inflate();
                holder = new ImageMessageHolder(animationView);
                // Kept so that onAttachedToRecyclerView and onDetachedFromRecyclerView can start
                // or stop every animation, including holders not attached to the window.
                animationHolders.add((ImageMessageHolder) holder);
                break;
            case MESSAGE_IMAGE:
                inflater = LayoutInflater.from(parent.getContext());
                View imageView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = imageView.findViewById(R.id.crisp_message_content_placeholder);
                // Images get a fixed box of the holder's maximum width and height, so the row has
                // its size before the picture loads.
                final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        UrlImageMessageHolder.MAX_IMAGE_WIDTH,
                        UrlImageMessageHolder.MAX_IMAGE_HEIGHT
                );
                imageParams.setMargins(UrlImageMessageHolder.MARGIN_SMALL, UrlImageMessageHolder.MARGIN_GROUPED,
                        UrlImageMessageHolder.MARGIN_SMALL, UrlImageMessageHolder.MARGIN_GROUPED);
                content.setLayoutParams(imageParams);
                content.setLayoutResource(R.layout.crisp_message_content_image);
                content.inflate();
                holder = new UrlImageMessageHolder(context, imageView);
                break;
            case MESSAGE_AUDIO:
                inflater = LayoutInflater.from(parent.getContext());
                View audioView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = audioView.findViewById(R.id.crisp_message_content_placeholder);
                content.setLayoutResource(R.layout.crisp_message_content_audio);
                content.inflate();
                holder = new AudioMessageHolder(audioView);
                break;
            case MESSAGE_FIELD:
                inflater = LayoutInflater.from(parent.getContext());
                View fieldView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = fieldView.findViewById(R.id.crisp_message_content_placeholder);
                content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                content.setLayoutResource(R.layout.crisp_message_content_field);
                content.inflate();
                holder = new FieldMessageHolder(fieldView);
                break;
            case MESSAGE_FILE:
                inflater = LayoutInflater.from(parent.getContext());
                View fileView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = fileView.findViewById(R.id.crisp_message_content_placeholder);
                content.setLayoutResource(R.layout.crisp_message_content_file);
                content.inflate();
                holder = new DownloadMessageHolder(fileView);
                break;
            case MESSAGE_TYPING:
                inflater = LayoutInflater.from(parent.getContext());
                View typingView = inflater.inflate(R.layout.crisp_row_message_content, parent, false);
                content = typingView.findViewById(R.id.crisp_message_content_placeholder);
                content.setLayoutResource(R.layout.crisp_message_content_typing);
                content.inflate();
                holder = new TypingMessageHolder(typingView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateHolder) {
            // A date row's groupIndex is the position of its key in the map's ascending key order;
            // for example, groupIndex 2 picks the third date.
            final Date date = (Date) messagesByDate.keySet().toArray()[rows.get(position).groupIndex];
            ((DateHolder) holder).bindDate(date);
        } else {
            final RowItem row = rows.get(position);
            // groupIndex picks the date's message list and itemIndex the message inside it, both
            // as set by rebuildRows for this same map.
            final Message message = (Message) ((ArrayList) ((Map.Entry) messagesByDate.entrySet()
                    .toArray()[row.groupIndex]).getValue()).get(row.itemIndex);

            ((MessageViewHolder) holder).setAlignment(message.isOutgoing());
            // Visitor messages get the sender's profile and agent messages a default one. Those
            // two show only the not-persisted retry error, while any other message gets the full
            // status layout with its read and selected flags.
            UserProfile avatar = null;
            if (message.isFromVisitor()) {
                avatar = UserProfile.fromSender(message.getUser());
            } else if (message.isFromAgent()) {
                avatar = UserProfile.createDefault();
            }
            if (avatar != null) {
                ((MessageViewHolder) holder).bindAvatar(avatar);
                ((MessageViewHolder) holder).updateStatus(message.isReady(), message.isPersisted());
            } else {
                ((MessageViewHolder) holder).setStatusLayout(
                        message.isRead(),
                        message.isSelected(),
                        message.isReady(),
                        message.isPersisted()
                );
            }
            ((MessageViewHolder) holder).setAvatarVisible(message.isVisible());

            ((MessageViewHolder) holder).setContentMargin(message.isHandled());

            // Copied into an effectively final local so the click lambda can capture it.
            final UserProfile profile = avatar;
            // Tapping a message that is ready but not persisted sends it again. Messages with a
            // profile resend their content through the bus under their fingerprint; the others are
            // queued again as a whole message. Other taps do nothing.
            holder.itemView.setOnClickListener(v -> {
                // Retry a message that was not persisted
                if (message.isReady() && !message.isPersisted()) {
                    if (profile != null) {
                        CrispBus.getInstance().updateMessageContent(message.getFingerprint(), message.getContent());
                    } else {
                        CrispBus.getInstance().notifyMessageQueued(message);
                    }
                }
            });

            // The holder class was picked from the message's ContentType, so each cast below
            // relies on that message type carrying the matching content class, or it throws
            // ClassCastException.
            if (holder instanceof TextMessageHolder) {
                ((TextMessageHolder) holder).bindText(((TextMessage) message.getContent()).getText());
                ((TextMessageHolder) holder).bind(this.context, message.getFirstPreview());
            } else if (holder instanceof ImageMessageHolder) {
                ((ImageMessageHolder) holder).loadImage((Link) message.getContent());
            } else if (holder instanceof AudioMessageHolder) {
                ((AudioMessageHolder) holder).bind((Audio) message.getContent());
            } else if (holder instanceof FieldMessageHolder) {
                ((FieldMessageHolder) holder).bind((QuickReply) message.getContent(), message.getFingerprint());
            } else if (holder instanceof DownloadMessageHolder) {
                ((DownloadMessageHolder) holder).bind(context, (File) message.getContent());
            } else if (holder instanceof IdentityMessageHolder) {
                ((IdentityMessageHolder) holder).bind((Select) message.getContent(), message.getFingerprint());
            } else if (holder instanceof UrlImageMessageHolder) {
                ((UrlImageMessageHolder) holder).loadImage(((File) message.getContent()).getUrl());
                // A long press on an image opens the file through the bus; returning true consumes
                // the event.
                holder.itemView.setOnLongClickListener(v -> {
                    CrispBus.getInstance().openFile((File) message.getContent());
                    return true;
                });
            } else if (holder instanceof PickerMessageViewHolder) {
                ((PickerMessageViewHolder) holder).bind((Select) message.getContent(), message.getFingerprint());
            } else if (holder instanceof TypingMessageHolder) {
                ((TypingMessageHolder) holder).bind();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts a header for each real date plus every message, matching rows.size(). For
        // example, one real date with 3 messages and a virtual date with 1 message gives 1 + 3 + 1
        // = 5.
        int count = 0;
        for (Map.Entry<Date, ArrayList<Message>> entry : messagesByDate.entrySet()) {
            // Skip display of the virtual dates from the counter
            if (entry.getKey().compareTo(ClientUtils.MIN_DATE) != 0 && entry.getKey().compareTo(ClientUtils.MAX_DATE) != 0) {
                count++;
            }
            // Add the count of messages for this date to the counter
            count += entry.getValue().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is decoded again in onCreateViewHolder through ContentType.values().
        return rows.get(position).type.ordinal();
    }

    /**
     * Each of these callbacks ignores its argument and does the same full reload.
     */
    public final void onMessageInserted(@NonNull final Message message) {
        reload();
    }

    public final void onMessageUpdated(@NonNull final Message message) {
        reload();
    }

    public final void onMessageDeleted(@NonNull final Message message) {
        reload();
    }

    public final void onMessagesDeleted(@NonNull List<Long> ids) {
        reload();
    }

    public final void onMessageStatusChanged(@NonNull final Message message) {
        reload();
    }

    public final void onMessageRead(@NonNull final Message message) {
        reload();
    }

    private void reload() {
        // Takes a fresh grouped map from the cache, rebuilds the rows to match its order, then
        // redraws the whole list. The rebuild must come before the notify, or the RecyclerView
        // would bind against stale rows.
        this.messagesByDate = ChatCache.getInstance().getMessagesGroupedByDate();
        rebuildRows();
        notifyDataSetChanged();
    }

    private void rebuildRows() {
        rows = new ArrayList<>();
        dateRows = new TreeMap<>();
        rowsById = new TreeMap<>();
        RowItem date;
        // position counts visible rows only. groupIndex counts every date key, virtual ones too,
        // so it stays aligned with the key order that onBindViewHolder indexes into.
        int position = 0;
        int groupIndex = 0;

        for (Map.Entry<Date, ArrayList<Message>> entry : messagesByDate.entrySet()) {
            // Skip display of the virtual dates
            if (entry.getKey().compareTo(ClientUtils.MIN_DATE) == 0 || entry.getKey().compareTo(ClientUtils.MAX_DATE) == 0) {
                // A virtual date gets a header record with position -1 that is not added to rows,
                // so its messages follow the previous group directly.
                date = RowItem.ofDate(groupIndex, -1);
            } else {
                date = RowItem.ofDate(groupIndex, position++);
                rows.add(date);
            }
            dateRows.put(entry.getKey(), date);

            // Prepare each message row
            int itemIndex = 0;
            RowItem row;
            for (Message message : entry.getValue()) {
                // Example: a real date with two messages, after a group ending at position 4, gets
                // its header at position 5 and its messages at 6 and 7, with itemIndex 0 and 1.
                row = RowItem.ofMessage(message, groupIndex, itemIndex++, position++);
                rows.add(row);
                // A duplicate fingerprint overwrites the earlier entry, so only the last row with
                // that id can be found.
                rowsById.put(message.getFingerprint(), row);
            }
            groupIndex++;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof IdentityMessageHolder) {
            // Remembered only while attached, so selectIdentityType reaches a view on screen. A
            // pending choice is applied now and cleared so that it runs once.
            identityHolder = (IdentityMessageHolder) holder;
            if (pendingIdentityType != null) {
                ((IdentityMessageHolder) holder).onOptionSelected(pendingIdentityType);
                pendingIdentityType = null;
            }
        } else if (holder instanceof ImageMessageHolder) {
            ((ImageMessageHolder) holder).startAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Dropping the reference makes later selections wait in pendingIdentityType until the
        // picker attaches again. Images stop animating while off screen.
        if (holder instanceof IdentityMessageHolder) {
            identityHolder = null;
        } else if (holder instanceof ImageMessageHolder) {
            ((ImageMessageHolder) holder).stopAnimation();
        }
    }

    /**
     * Applies the choice to the attached identity holder, or stores it; a second call before
     * attach replaces the stored choice.
     */
    public void selectIdentityType(WidgetSettings.IdentityType type) {
        if (identityHolder != null) {
            identityHolder.onOptionSelected(type);
        } else {
            pendingIdentityType = type;
        }
    }

    public int getIdentityPosition() {
        // Returns -1 when no identity picker row exists.
        RowItem ri = rowsById.get(ClientUtils.IDENTITY_PICKER_ID);
        // The position comes from the latest rebuildRows, so it matches the rows the adapter last
        // reported.
        return ri != null ? ri.position : -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Starts every tracked animation holder, whether or not its view is attached to the
        // window.
        setAnimationsRunning(true);
    }

    @Override
    public synchronized void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        setAnimationsRunning(false);
        // The list is replaced after stopping, so holders from this RecyclerView are not restarted
        // by a later attach; holders created afterwards are tracked anew.
        animationHolders = new ArrayList<>();
    }

    private void setAnimationsRunning(boolean shouldRun) {
        for (ImageMessageHolder holder : animationHolders) {
            if (shouldRun) {
                holder.startAnimation();
            } else {
                holder.stopAnimation();
            }
        }
    }

    /**
     * Row view types. getItemViewType uses the ordinal, so the order here is the view type
     * numbering.
     */
    private enum ContentType {
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING;

        private static ContentType fromMessage(Message message) {
            switch (message.getType()) {
                case FILE:
                    // File messages split on the content's image flag into image rows and download
                    // rows.
                    return ((File) message.getContent()).isImage() ? MESSAGE_IMAGE : MESSAGE_FILE;
                case AUDIO:
                    return MESSAGE_AUDIO;
                case FIELD:
                    return MESSAGE_FIELD;
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case PICKER:
                    // The identity picker uses the identity layout.
                    return message.getFingerprint() == ClientUtils.IDENTITY_PICKER_ID
                            ? MESSAGE_IDENTITY : MESSAGE_PICKER;
                default:
                    // Any other content type renders as text, except the typing indicator, which
                    // uses the typing layout.
                    return message.getFingerprint() == ClientUtils.TYPING_INDICATOR_ID
                            ? MESSAGE_TYPING : MESSAGE_TEXT;
            }
        }
    }

    /**
     * Row record made by rebuildRows: groupIndex is the date's index in key order, itemIndex the
     * message's index in that date's list (-1 for headers), and position the adapter position (-1
     * for hidden virtual headers).
     */
    private static final class RowItem {
        private final ContentType type;
        private final int groupIndex;
        private final int itemIndex;
        private final int position;

        private RowItem(ContentType type, int groupIndex, int itemIndex, int position) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.itemIndex = itemIndex;
            this.position = position;
        }

        private static RowItem ofDate(int groupIndex, int position) {
            return new RowItem(ContentType.DATE, groupIndex, -1, position);
        }

        private static RowItem ofMessage(Message message, int groupIndex, int itemIndex, int position) {
            return new RowItem(ContentType.fromMessage(message), groupIndex, itemIndex, position);
        }
    }
}

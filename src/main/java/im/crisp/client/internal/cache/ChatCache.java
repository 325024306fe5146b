package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.Crisp;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessageSender;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.packet.FileUpload;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Disk-backed cache of the chat settings, session, operator, messages and uploads.
 */
public final class ChatCache {

    private static final String CACHE_DIR = "/im.crisp.client/cache/data";

    private static final String SETTINGS_KEY = "settings";
    private static final String SESSION_KEY = "session";
    private static final String OPERATOR_KEY = "operator";
    private static final String MESSAGES_KEY = "messages";
    private static final String PENDING_MESSAGES_KEY = "messages_pending";
    private static final String MESSAGE_KEY_PREFIX = "message_";
    private static final String UPLOAD_KEY_PREFIX = "upload_";

    private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int APP_VERSION = 2;

    /**
     * Singleton reference
     */
    private static ChatCache instance;

    /**
     * Disk cache
     */
    private DiskLruCache diskCache;

    /**
     * Settings of current session.
     */
    private Settings settings;

    /**
     * Current session.
     */
    private SessionJoined session;

    /**
     * Current operator.
     */
    private UserProfile operator;

    /**
     * List of messages.
     */
    private ArrayList<Message> messages;

    /**
     * List of messages ids.
     */
    private ArrayList<Long> messageIds;

    /**
     * List of pending messages.
     */
    private ArrayList<Message> pendingMessages;

    /**
     * List of pending messages ids.
     */
    private ArrayList<Long> pendingMessageIds;

    /**
     * Id of current uploading file.
     */
    private String uploadId = null;

    /**
     * Private constructor to set up cache.
     */
    private ChatCache(@NonNull Context context) {
        File cachePath = context.getCacheDir();
        try {
            // Declare and load cache
            String cacheDir = cachePath.getCanonicalPath() + CACHE_DIR;
            File dirFile = new File(cacheDir);
            // DiskLruCache discards an existing cache written with a different app version. Each
            // key holds one value, read and written at index 0. Entries are evicted
            // least-recently-used beyond 5,242,880 bytes (5 * 1024 * 1024).
            this.diskCache = DiskLruCache.open(dirFile, APP_VERSION, 1, MAX_CACHE_SIZE);

            // Load cache
            this.getSettings();
            this.getSession();
            this.getOperator();
            this.loadMessageIds();
            this.clearUpload();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a singleton instance of this class.
     */
    public static ChatCache getInstance() {
        if (ChatCache.instance == null) {
            ChatCache.instance = new ChatCache(Crisp.getContext());
        }
        return ChatCache.instance;
    }

    /**
     * Returns a singleton instance of this class.
     */
    public static ChatCache getInstance(Context context) {
        // The context is used only when the instance is created; later calls return the existing
        // instance whatever context they pass.
        if (ChatCache.instance == null) {
            ChatCache.instance = new ChatCache(context);
        }
        return ChatCache.instance;
    }

    /**
     * Save settings to cache.
     *
     * @param settings Settings to save.
     * @return True if writing was successful.
     */
    public final boolean saveSettings(Settings settings) {
        try {
            // edit returns null while another edit on the same key is open. In that case nothing
            // is written and the in-memory settings stay unchanged. The memory copy is replaced
            // only after the commit.
            DiskLruCache.Editor edit = this.diskCache.edit(SETTINGS_KEY);
            if (edit == null) {
                return false;
            }
            ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0));
            out.writeObject(settings);
            out.close();
            edit.commit();

            // Save cached value
            this.settings = settings;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Read settings from cache.
     *
     * @return Settings object during this session.
     */
    @Nullable
    public final Settings getSettings() {
        // A missing or unreadable entry leaves the field null, so every call reads the disk again
        // until something is saved.
        if (this.settings == null) {
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(SETTINGS_KEY)) {
                if (snapshot == null) {
                    this.settings = null;
                } else {
                    ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                    this.settings = (Settings) in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.settings = null;
            }
        }
        return this.settings;
    }

    /**
     * Save current session to cache.
     *
     * @param session Session to save.
     * @return True if writing was successful.
     */
    public synchronized final boolean saveSession(@NonNull SessionJoined session) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(SESSION_KEY);
            if (edit == null) {
                return false;
            }
            ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0));
            out.writeObject(session);
            out.close();
            edit.commit();

            // Save cached value
            this.session = session;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Read current session from cache.
     *
     * @return Session object, or null if none is cached.
     */
    @Nullable
    public final SessionJoined getSession() {
        // This uses the same lazy read as getSettings: a null field triggers a disk read on each
        // call.
        if (this.session == null) {
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(SESSION_KEY)) {
                if (snapshot == null) {
                    this.session = null;
                } else {
                    ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                    this.session = (SessionJoined) in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.session = null;
            }
        }
        return this.session;
    }

    /**
     * Clear all session's data from cache.
     *
     * @return True if clearing was successful.
     */
    public synchronized final boolean clearSession() {
        // Only the in-memory session decides; when none is loaded, nothing on disk is touched.
        if (this.session == null) {
            return true;
        }
        try {
            // The steps run in order and stop at the first failure. The session field is cleared
            // only when everything, including the session entry, was removed, so the call can be
            // repeated.
            if (this.clearAllMessages()
                    && this.clearOperator()
                    && this.clearUpload()
                    && this.diskCache.remove(SESSION_KEY)) {
                this.session = null;
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save current operator to cache.
     *
     * @param operator Operator to save.
     * @return True if writing was successful.
     */
    private boolean saveOperator(@NonNull UserProfile operator) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(OPERATOR_KEY);
            if (edit == null) {
                return false;
            }
            ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0));
            out.writeObject(operator);
            out.close();
            edit.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Test if operator is currently assigned to session.
     *
     * @param operator Operator to test.
     * @return If the operator is in current session
     */
    private boolean isCurrentOperator(@NonNull UserProfile operator) {
        UserProfile currentOperator = this.getOperator();
        // This relies on UserProfile.equals. A null current operator never matches, so the first
        // operator seen is always saved.
        return currentOperator != null && currentOperator.equals(operator);
    }

    /**
     * Read current operator from cache.
     *
     * @return Operator profile, or null if none is cached.
     */
    @Nullable
    public final UserProfile getOperator() {
        if (this.operator == null) {
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(OPERATOR_KEY)) {
                if (snapshot == null) {
                    this.operator = null;
                } else {
                    ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                    this.operator = (UserProfile) in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.operator = null;
            }
        }
        return this.operator;
    }

    /**
     * Clear current operator from cache.
     *
     * @return True if clearing was successful.
     */
    public final boolean clearOperator() {
        // Only the in-memory operator decides whether the disk entry is removed.
        if (this.operator == null) {
            return true;
        }
        try {
            if (this.diskCache.remove(OPERATOR_KEY)) {
                this.operator = null;
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Add a message to cache.
     *
     * @param message Message to persist.
     * @return True if the message cache was updated.
     */
    public synchronized boolean addMessage(@NonNull Message message) {
        long messageId = message.getFingerprint();

        if (this.containsMessage(messageId)) {
            return false;
        }

        ArrayList<Message> messages = new ArrayList<>(this.messages);
        messages.add(message);
        // Comparing by sign rather than casting the difference to int keeps the order right for
        // gaps past the int range. For example, 3,000,000,000 ms (about 35 days) would wrap to a
        // negative int. Collections.sort is stable, so a new message with the same timestamp as
        // existing ones lands after them.
        Collections.sort(messages, (Message m1, Message m2) -> {
            long diff = m1.getTimestamp().getTime() - m2.getTimestamp().getTime();
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        });
        int pos = messages.indexOf(message);

        MessageSender messageSender = message.getUser();
        UserProfile operator = null;

        // Read message and operator information
        boolean fromOperator = message.isFromOperator();
        boolean fromVisitor = message.isFromVisitor();
        if (fromOperator) {
            operator = UserProfile.fromSender(messageSender);
        }

        // Compare messages in gaps
        boolean needUpdatePrevious = false;
        Message prevMessage = null;
        // The typing indicator skips grouping entirely: the previous message is left alone and
        // the sender visibility is not set.
        if (message.getFingerprint() != ClientUtils.TYPING_INDICATOR_ID) {
            String senderId = messageSender != null ? messageSender.getUserId()
                    : null;

            // Group messages from same sender if the previous one in the current session
            prevMessage = (pos > 0) ? messages.get(pos - 1)
                    : null;
            MessageSender prevMessageSender = (prevMessage != null) ? prevMessage.getUser()
                    : null;
            String prevMessageSenderId = (prevMessageSender != null) ? prevMessageSender.getUserId()
                    : null;
            // Same sender means equal user ids, or neither message has one. In that case the
            // previous message stops being the last of its group and is rewritten. Otherwise this
            // message opens a new group and shows its sender.
            if (prevMessage != null && ((senderId == null && prevMessageSenderId == null)
                    || (senderId != null && senderId.equals(prevMessageSenderId))
                    || (prevMessageSenderId != null && prevMessageSenderId.equals(senderId)))) {
                prevMessage.setVisible(false);
                needUpdatePrevious = this.updateMessage(prevMessage, false);
            } else {
                // Unhide the sender of this message, alignment will be managed by view adapter
                message.setHandled(true);
            }
        }

        // The new message enters the in-memory lists only after every one of these disk steps has
        // returned true. An operator message that is not also from the visitor needs a profile
        // built from its sender, and the operator entry is rewritten only when that profile
        // differs from the current one. A message from neither side goes to the pending id list,
        // and an id already pending makes the whole add fail.
        if (!this.writeMessage(message)
                || (!fromVisitor && fromOperator && (operator == null
                || (!this.isCurrentOperator(operator) && !this.saveOperator(operator))))
                || !this.insertMessageId(messageId, pos)
                || (!fromOperator && !fromVisitor && !this.addPendingId(messageId))) {
            // Failed to persist message
            return false;
        }

        // Add messageId to cache memory
        this.messageIds.add(pos, messageId);

        // Add message to cache memory, only for pending
        if (!fromOperator && !fromVisitor) {
            // Both pending lists are appended together so they stay index-aligned; confirmMessage
            // removes from both by one index.
            this.pendingMessageIds.add(messageId);
            this.pendingMessages.add(message);
        }

        // Add message to cache memory
        this.messages.add(pos, message);

        // Emit only if the previous was persisted
        if (needUpdatePrevious) {
            CrispBus.getInstance().notifyMessageUpdated(prevMessage);
        }

        // Update cache memory, if needed
        if (operator != null) {
            this.operator = operator;
        }

        return true;
    }

    /**
     * Update message in cache.
     *
     * @param message       Message to persist.
     * @param checkContains Force test if message is contained by cache.
     * @param toPending     Need to add message to pending messages list.
     * @return True if the message is saved.
     */
    public synchronized boolean updateMessage(@NonNull Message message, boolean checkContains, boolean toPending) {
        long messageId = message.getFingerprint();

        if (checkContains && !this.containsMessage(messageId)) {
            return false;
        }

        if (!this.writeMessage(message)) {
            // Failed to persist message
            return false;
        }

        // A false from addPendingId also covers an id that is already pending. In that case the
        // call falls back to replacing the message in memory at its position.
        if (toPending && this.addPendingId(messageId)) {
            // Add to pending messages in memory
            this.pendingMessageIds.add(messageId);
            this.pendingMessages.add(message);
        } else {
            // Else only update in memory
            int pos = this.messageIds.indexOf(messageId);
            this.messages.set(pos, message);
        }

        return true;
    }

    /**
     * Update message in cache.
     *
     * @param message       Message to persist.
     * @param checkContains Force test if message is contained by cache.
     * @return True if the message is saved.
     */
    public synchronized boolean updateMessage(@NonNull Message message, boolean checkContains) {
        long messageId = message.getFingerprint();

        if (checkContains && !this.containsMessage(messageId)) {
            return false;
        }

        if (!this.writeMessage(message)) {
            return false;
        }

        // Update message on cache memory
        int pos = this.messageIds.indexOf(messageId);
        this.messages.set(pos, message);
        return true;
    }

    /**
     * Update a message from cache
     *
     * @param newMessage Message that has new data.
     * @param pending    If the message is pending in the user's side.
     * @return The updated message or null if updating failed.
     */
    @Nullable
    public synchronized Message confirmMessage(@NonNull Message newMessage, boolean pending) {
        long messageId = newMessage.getFingerprint();
        Message message = this.getMessage(messageId);
        if (message == null) {
            return null;
        }
        message.setPersisted(false);
        // Delivered is set only when not pending. A pending confirmation also drops the id from
        // the pending list, on disk first and then in memory.
        message.setReady(!pending);

        // Try update cache
        if (!this.updateMessage(message, false) || (pending && !this.removePendingId(messageId))) {
            // Update failed in local data
            return null;
        }

        // Update cache memory for pending messages
        if (pending) {
            // The same index serves both pending lists because they are kept aligned.
            int index = this.pendingMessageIds.indexOf(messageId);
            this.pendingMessageIds.remove(index);
            this.pendingMessages.remove(index);
        }
        return message;
    }

    /**
     * Update in cache a list of messages from an acknowledge packet.
     *
     * @param messageIds Received ids of acknowledged messages.
     * @return True if updating successful.
     */
    public synchronized boolean updateMessages(@NonNull List<Long> messageIds) {
        boolean result = true;

        Iterator<Long> messageIdIterator = messageIds.iterator();

        // Acknowledge messages loaded in memory
        while (messageIdIterator.hasNext()) {
            long ackMessageId = messageIdIterator.next();
            Message ackMessage = this.findLoadedMessage(ackMessageId);

            // Is there a message in our cache ?
            if (ackMessage == null) {
                // Ids not held in memory are skipped without affecting the result.
                continue;
            }

            // Whether the message was sent by the user
            boolean belongsToUs = ackMessage.isOutgoing();
            ackMessage.setRead(true);
            ackMessage.setSelected(belongsToUs);
            boolean isSaved = this.updateMessage(ackMessage, false);

            if (!isSaved) {
                // A failed save makes the whole call return false, but the remaining ids are still
                // processed.
                result = false;
                continue;
            }

            if (belongsToUs) {
                // When a user message is acknowledged, earlier consecutive user messages lose
                // their visible read receipt, so only the latest acknowledged one in a run shows
                // it. For example, with user messages A, B and C in a row, an ack for C hides the
                // receipts on A and B. The walk stops at the first message not from the user.
                int ackMessagePos = this.messageIds.indexOf(ackMessageId);
                List<Message> previousMessages = new ArrayList<>(this.messages.subList(0, ackMessagePos));
                Collections.reverse(previousMessages);
                ArrayList<Message> previousMessagesToUpdate = new ArrayList<>(0);

                // Get list of previous messages that needs to be acknowledged
                for (Message prevMessage : previousMessages) {
                    if (!prevMessage.isOutgoing()) {
                        break;
                    }
                    if (prevMessage.isSelected()) {
                        prevMessage.setSelected(false);
                        previousMessagesToUpdate.add(prevMessage);
                    }
                }

                // Acknowledge also previous sent messages and emit update
                for (Message prevMessage : previousMessagesToUpdate) {
                    if (this.updateMessage(prevMessage, false)) {
                        CrispBus.getInstance().notifyMessageUpdated(prevMessage);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Test if a message is persisted.
     *
     * @param messageId Target message.
     * @return True if the message is persisted.
     */
    public final boolean containsMessage(long messageId) {
        return this.messageIds.contains(messageId);
    }

    /**
     * Read message from the session's cache.
     *
     * @return Message object.
     */
    @Nullable
    public final Message getMessage(long messageId) {
        // Find in cache memory
        return this.findLoadedMessage(messageId);
    }

    /**
     * Read saved messages from cache.
     *
     * @return A list of saved messages.
     */
    @NonNull
    public final ArrayList<Message> getMessages() {
        if (this.messages == null) {
            this.messages = new ArrayList<>(this.messageIds.size());
            Iterator<Long> messageIdsIterator = this.messageIds.listIterator();
            while (messageIdsIterator.hasNext()) {
                Long messageId = messageIdsIterator.next();
                Message foundMessage = this.readMessage(messageId);
                if (foundMessage == null) {
                    // An id whose entry is gone or unreadable, for instance evicted by the size
                    // limit, is dropped from the in-memory id list so it stays aligned with
                    // messages. The id list on disk is not rewritten here.
                    messageIdsIterator.remove();
                    continue;
                }
                this.messages.add(foundMessage);
            }
        }
        return this.messages;
    }

    /**
     * Read some messages from cache in a crescent way (from epoch to now).
     *
     * @param messageIds List of message ids to read.
     * @return List of founded messages.
     */
    @NonNull
    public final List<Message> getMessagesByIds(@NonNull List<Long> messageIds) {
        // Return array, remove not found messages
        List<Message> fetchedMessages = new ArrayList<>(messageIds.size());

        for (long messageId : messageIds) {
            Message foundMessage = this.findLoadedMessage(messageId);
            if (foundMessage == null) {
                continue;
            }
            fetchedMessages.add(foundMessage);
        }
        return fetchedMessages;
    }

    /**
     * Extract the file contents of all file messages.
     *
     * @return A list of file contents.
     */
    @NonNull
    public final ArrayList<im.crisp.client.internal.model.content.File> getMessageBodies() {
        List<Message> messages = new ArrayList<>(this.getMessages());
        ArrayList<im.crisp.client.internal.model.content.File> savedMessageBodyFiles = new ArrayList<>(messages.size());

        // Loop over messages
        ListIterator<Message> iterator = messages.listIterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            // Only image file messages are collected, and their content is cast to File.
            if (!message.isFileAvailable()) {
                // Check only file messages
                continue;
            }

            im.crisp.client.internal.model.content.File content = (im.crisp.client.internal.model.content.File) message.getContent();
            savedMessageBodyFiles.add(content);
        }

        return savedMessageBodyFiles;
    }

    /**
     * Return all pending messages.
     *
     * @return The array list of pending messages.
     */
    @NonNull
    public final ArrayList<Message> getPendingMessages() {
        if (this.pendingMessages == null) {
            this.pendingMessages = new ArrayList<>(this.pendingMessageIds.size());

            // List only loaded messages
            ListIterator<Long> messageIdsIterator = this.pendingMessageIds.listIterator();
            while (messageIdsIterator.hasNext()) {
                Message message = this.findLoadedMessage(messageIdsIterator.next());
                // Pending ids without a loaded message are dropped from memory only. This keeps
                // pendingMessageIds aligned with pendingMessages.
                if (message == null) {
                    messageIdsIterator.remove();
                    continue;
                }
                this.pendingMessages.add(message);
            }
        }
        return this.pendingMessages;
    }

    /**
     * Return messages grouped by date based on their timestamp.
     *
     * @return A TreeMap of messages.
     */
    @NonNull
    public final TreeMap<Date, ArrayList<Message>> getMessagesGroupedByDate() {
        // Keys are the timestamp of the first message of each day, not the start of the day. This
        // relies on messages being sorted ascending, as addMessage keeps them, so each day forms
        // one contiguous run. For example, 09:00 and 17:00 on one day and 08:00 the next give two
        // keys: 09:00 with two messages and 08:00 with one.
        TreeMap<Date, ArrayList<Message>> messagesByDate = new TreeMap<>();
        Date lastDate = null;
        ArrayList<Message> subMessages = null;
        for (Message message : new ArrayList<>(this.getMessages())) {
            Date messageTimestamp = message.getTimestamp();

            if (lastDate == null) {
                // Skip this time
                lastDate = messageTimestamp;
                subMessages = new ArrayList<>(Collections.singletonList(message));
                continue;
            }

            // Stack or create a new sorted group
            boolean isAggregable = DateUtils.isSameDay(lastDate, messageTimestamp);
            if (isAggregable) {
                subMessages.add(message);
            } else {
                messagesByDate.put(lastDate, subMessages);
                lastDate = messageTimestamp;
                subMessages = new ArrayList<>(Collections.singletonList(message));
            }
        }
        // The last run is only stored after the loop. An empty cache yields an empty map.
        if (lastDate != null && !messagesByDate.containsKey(lastDate)) {
            // Add also last elements
            messagesByDate.put(lastDate, subMessages);
        }

        return messagesByDate;
    }

    /**
     * Delete message from cache.
     *
     * @param messageId Identifier of message to delete
     * @return True if message was deleted
     */
    public final synchronized boolean deleteMessage(long messageId) {
        if (!this.containsMessage(messageId)) {
            return false;
        }
        if (!this.removeMessageId(messageId)) {
            return false;
        }
        // Whether the entry removal succeeds does not change the result.
        this.deleteMessageEntry(messageId);
        // removeMessageId rewrote a copy, so the id is still in the in-memory list here and
        // indexOf finds the position shared by both lists.
        int pos = this.messageIds.indexOf(messageId);
        this.messageIds.remove(pos);
        this.messages.remove(pos);
        return true;
    }

    /**
     * Test if user has sent at least one message in chat.
     *
     * @return True if the user did send at least one message
     */
    public final boolean hasUserMessage() {
        // Use cache memory for rapid access
        for (Message message : new ArrayList<>(this.messages)) {
            // This returns true as soon as any cached message is from the user, whatever its
            // sending state.
            if (message.isOutgoing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insert a message id at required position.
     *
     * @param messageId The id to insert.
     * @param pos       The position to add.
     * @return True if the message id is saved.
     */
    private boolean insertMessageId(long messageId, int pos) {
        // A copy is written so the in-memory list changes only after the caller knows the disk
        // write succeeded.
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        messageIds.add(pos, messageId);
        return this.writeMessageIds(messageIds);
    }

    /**
     * Delete a message id from cache.
     *
     * @param messageId The message id to delete.
     * @return True if the message id was deleted.
     */
    private boolean removeMessageId(long messageId) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        // messageId is a long, so it boxes to Long and remove(Object) removes by value, not by
        // index.
        messageIds.remove(messageId);

        return this.writeMessageIds(messageIds);
    }

    /**
     * Write a list of message ids to cache.
     *
     * @param messageIds List of message ids to write.
     * @return True if message ids are saved.
     */
    private boolean writeMessageIds(@NonNull ArrayList<Long> messageIds) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(MESSAGES_KEY);
            if (edit == null) {
                return false;
            }
            ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0));
            out.writeObject(messageIds);
            out.close();
            edit.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load persisted messages ids.
     *
     * @return A list of ids for persisted messages.
     */
    @NonNull
    private ArrayList<Long> loadMessageIds() {
        if (this.messageIds == null) {
            // Load from cache disk
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(MESSAGES_KEY)) {
                if (snapshot == null) {
                    // No messages found
                    this.messageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                    this.messageIds = new ArrayList<>((List<Long>) in.readObject());
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.messageIds = new ArrayList<>(0);
            }

            // Load each messages in memory and pending messages ids
            this.getMessages();
            this.loadPendingIds();
        }

        return this.messageIds;
    }

    /**
     * Clear message ids from cache.
     *
     * @return True if the message ids have been deleted.
     */
    private boolean clearMessageIds() {
        // Only the in-memory list decides; when it is empty, the disk key is not touched.
        if (this.messageIds.isEmpty()) {
            return true;
        }
        try {
            if (this.diskCache.remove(MESSAGES_KEY)) {
                this.messageIds = new ArrayList<>(0);
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Test if a message id is in pending messages ids list.
     *
     * @param messageId The message id to test.
     * @return If the message id in pending list.
     */
    public final boolean isPendingMessage(long messageId) {
        return this.pendingMessageIds.contains(messageId);
    }

    /**
     * Add a message id to pending ids list.
     *
     * @param messageId The message id to append.
     * @return True if it could be saved on disk cache.
     */
    private boolean addPendingId(long messageId) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingMessageIds);
        // A duplicate id is rejected without writing, which returns false.
        if (pendingIds.contains(messageId)) {
            return false;
        }
        pendingIds.add(messageId);
        return this.writePendingIds(pendingIds);
    }

    /**
     * Remove a message id from pending ids list.
     *
     * @param messageId The message id to remove.
     * @return True if it could be saved on disk cache.
     */
    private boolean removePendingId(long messageId) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingMessageIds);
        // Boxed to Long, so this removes by value, and a missing id leaves the list unchanged
        // before it is rewritten.
        pendingIds.remove(messageId);
        return this.writePendingIds(pendingIds);
    }

    /**
     * Write a list of pending message ids to cache.
     *
     * @param pendingIds List of pending message Ids to write.
     * @return True if pending message ids are saved.
     */
    private boolean writePendingIds(@NonNull ArrayList<Long> pendingIds) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(PENDING_MESSAGES_KEY);
            if (edit == null) {
                return false;
            }
            ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0));
            out.writeObject(pendingIds);
            out.close();
            edit.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load persisted pending messages ids.
     *
     * @return A list of ids for pending messages.
     */
    @NonNull
    private ArrayList<Long> loadPendingIds() {
        if (this.pendingMessageIds == null) {
            // Load from cache disk
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(PENDING_MESSAGES_KEY)) {
                if (snapshot == null) {
                    // No messages found
                    this.pendingMessageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                    this.pendingMessageIds = new ArrayList<>((List<Long>) in.readObject());
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.pendingMessageIds = new ArrayList<>(0);
            }

            // Force loading of pending messages
            this.getPendingMessages();
        }

        return this.pendingMessageIds;
    }

    /**
     * Clear pending message ids from cache.
     *
     * @return True if the pending message ids have been deleted.
     */
    private boolean clearPendingIds() {
        if (this.pendingMessageIds.isEmpty()) {
            return true;
        }
        try {
            if (this.diskCache.remove(PENDING_MESSAGES_KEY)) {
                this.pendingMessageIds = new ArrayList<>(0);
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Write a single message on the cache disk.
     *
     * @param message Target message.
     * @return True if the message is written on disk.
     */
    private boolean writeMessage(@NonNull Message message) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(MESSAGE_KEY_PREFIX + message.getFingerprint());
            if (edit == null) {
                return false;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0))) {
                out.writeObject(message);
                out.close();
                edit.commit();
            } finally {
                edit.abortUnlessCommitted();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete a single message from the cache disk.
     *
     * @param epoch Message id.
     * @return True if the message is deleted.
     */
    private boolean deleteMessageEntry(long epoch) {
        try {
            return this.diskCache.remove(MESSAGE_KEY_PREFIX + epoch);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Read a message already loaded in memory.
     *
     * @param messageId Target message.
     * @return Loaded message or null if it's not saved in memory.
     */
    @Nullable
    private Message findLoadedMessage(long messageId) {
        // This only finds messages already loaded into memory.
        if (!this.containsMessage(messageId)) {
            return null;
        }
        // messageIds and messages are kept index-aligned, so the position of an id is also the
        // position of its message.
        int pos = this.messageIds.indexOf(messageId);
        return this.messages.get(pos);
    }

    /**
     * Read a single message from the cache disk.
     * Note: It's better to use {@link ChatCache#getMessage(long)} unless you really need to refresh
     * the message.
     *
     * @param epoch Message id.
     * @return Message object.
     */
    @Nullable
    private Message readMessage(long epoch) {
        // This reads from disk on every call, unlike findLoadedMessage.
        try (DiskLruCache.Snapshot snapshot = this.diskCache.get(MESSAGE_KEY_PREFIX + epoch)) {
            if (snapshot == null) {
                return null;
            }
            ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
            return (Message) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delete all messages and message ids from cache.
     *
     * @return True if messages and ids have been deleted.
     */
    private boolean clearAllMessages() {
        // Use cache memory for rapid access
        if (this.messages.isEmpty() && this.pendingMessages.isEmpty()) {
            return true;
        }

        // Copy message ids before clearing them
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);
        boolean success = this.clearMessageIds() && this.clearPendingIds();
        if (success) {
            // Individually delete message payloads
            this.messages = new ArrayList<>(0);
            for (long messageId : messageIds) {
                this.deleteMessageEntry(messageId);
            }
            this.pendingMessages = new ArrayList<>(0);
            for (long pendingMessageId : pendingMessageIds) {
                this.deleteMessageEntry(pendingMessageId);
            }
        }
        return success;
    }

    /**
     * Save current file upload to cache.
     *
     * @param fileUpload Current file upload.
     * @return True if writing was successful.
     */
    public synchronized final boolean startUpload(@NonNull FileUpload fileUpload) {
        // Only one upload is tracked at a time. A second start fails until clearUpload, or a
        // failed read, resets uploadId.
        if (this.uploadId != null) {
            return false;
        }
        if (this.writeUpload(fileUpload)) {
            this.uploadId = fileUpload.getId();
            return true;
        }
        return false;
    }

    /**
     * Add url to current file upload in cache.
     *
     * @param fileUpload Current file upload.
     * @param url        Url of the file.
     * @return True if writing was successful.
     */
    public synchronized final boolean updateUploadUrl(@NonNull FileUpload fileUpload, @NonNull URL url) {
        FileUpload upload = this.getUpload();
        // The URL is stored only on the current upload, matched by id.
        if (upload == null || !fileUpload.getId().equals(upload.getId())) {
            return false;
        } else {
            upload.setUrl(url);
        }
        return this.writeUpload(upload);
    }

    /**
     * Read current upload from cache.
     *
     * @return Upload object or null if reading was failed.
     */
    @Nullable
    public final FileUpload getUpload() {
        if (this.uploadId == null) {
            return null;
        }
        try (DiskLruCache.Snapshot snapshot = this.diskCache.get(UPLOAD_KEY_PREFIX + this.uploadId)) {
            if (snapshot == null) {
                // A missing or unreadable entry forgets the upload id, so a new upload can start.
                this.uploadId = null;
                return null;
            } else {
                ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                return (FileUpload) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            this.uploadId = null;
        }
        return null;
    }

    /**
     * Clear current upload from cache.
     *
     * @return True if deleting was successful.
     */
    public synchronized final boolean clearUpload() {
        if (this.uploadId == null) {
            return true;
        }
        try {
            if (this.diskCache.remove(UPLOAD_KEY_PREFIX + this.uploadId)) {
                this.uploadId = null;
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save current file upload to cache.
     *
     * @param fileUpload Current file upload.
     * @return True if writing was successful.
     */
    private boolean writeUpload(@NonNull FileUpload fileUpload) {
        try {
            DiskLruCache.Editor edit = this.diskCache.edit(UPLOAD_KEY_PREFIX + fileUpload.getId());
            if (edit == null) {
                return false;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(edit.newOutputStream(0))) {
                out.writeObject(fileUpload);
                out.close();
                edit.commit();
            } finally {
                edit.abortUnlessCommitted();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

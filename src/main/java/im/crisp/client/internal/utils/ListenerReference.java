/*
 * A weak reference whose equality and hash code follow its referent. It equals another Reference
 * to an equal object, or that object itself, so a collection of these can be searched by listener.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class ListenerReference<T> extends WeakReference<T> {

    public ListenerReference(T referent) {
        super(referent);
    }

    public ListenerReference(T referent, ReferenceQueue<? super T> q) {
        super(referent, q);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof Reference<?>) {
            Object ref = ((Reference<?>) obj).get();
            return get().equals(ref);
        } else {
            return get().equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return get().hashCode();
    }
}

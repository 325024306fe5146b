/*
 * Holds one article row, whose root view is the title text view itself, and routes taps on it to
 * the listener when one is set.
 */
package im.crisp.client.internal.ui.adapter.article;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.model.ArticleSearchEvent.Article;

public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private final AppCompatTextView titleView;
    private final OnArticleClickListener listener;

    ArticleViewHolder(@NonNull final View itemView,
                      @Nullable final OnArticleClickListener listener) {
        super(itemView);
        // The inflated row's root must be an AppCompatTextView; any other root throws
        // ClassCastException here.
        titleView = (AppCompatTextView) itemView;
        this.listener = listener;
    }

    final void bind(@NonNull final Article item) {
        titleView.setText(item.getTitle());
        if (listener != null) {
            titleView.setOnClickListener(view -> listener.onArticleClick(item));
        }
    }

    public interface OnArticleClickListener {
        void onArticleClick(final Article item);
    }
}

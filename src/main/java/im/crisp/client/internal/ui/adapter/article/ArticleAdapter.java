/*
 * Feeds a RecyclerView with helpdesk article rows. Each row is inflated into an ArticleViewHolder,
 * which shows the article title and passes taps to the listener given at construction. The list
 * starts empty, and setArticles replaces it whole and redraws every row.
 */
package im.crisp.client.internal.ui.adapter.article;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.model.ArticleSearchEvent.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter {

    private final ArticleViewHolder.OnArticleClickListener listener;
    private List<Article> articles = new ArrayList<>();

    public ArticleAdapter(final ArticleViewHolder.OnArticleClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_helpdesk_article, parent, false);
        return new ArticleViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        ((ArticleViewHolder) holder).bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy. Later edits to that list show only after
     * another notify, and the list must not be null because getItemCount calls size on it.
     */
    public final void setArticles(final List<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }
}

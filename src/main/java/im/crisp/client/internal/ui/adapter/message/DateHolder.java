/*
 * Shows a date separator row whose single text view gets the full date format from DateUtils on
 * each bind.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.DateUtils;

import java.util.Date;

final class DateHolder extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateHolder(@NonNull View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.crisp_date);
    }

    final void bindDate(@NonNull Date date) {
        dateText.setText(DateUtils.formatDateFull(date));
    }

}

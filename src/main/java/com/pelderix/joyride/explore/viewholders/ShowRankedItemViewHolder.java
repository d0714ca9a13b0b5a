/*
 * A ranked version of the preview row that adds a numbered title, a colored arrow badge for rank
 * movement, and an optional tag label with the description indented around it. bind replaces the
 * parent's bind completely, so it repeats the photo, credit and add-button binding.
 */
package com.pelderix.joyride.explore.viewholders;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.utils.Util;

public class ShowRankedItemViewHolder extends ShowPreviewItemViewHolder {

    @InjectView(R.id.item_show_rank)
    protected TextView rankLabel;
    @InjectView(R.id.item_show_tag)
    protected TextView tagLabel;

    public ShowRankedItemViewHolder(ViewGroup parent, String via) {
        super(parent, via);
    }

    @Override
    protected void bind() {
        Show show = getItem();

        photo.setRemoteImageUrl(show.getImageThumbUrl());
        // The sign of the movement picks the color and arrow, while the number shows its size. For
        // example, -3 gives a red badge with a down arrow and "3"; zero hides the badge but
        // INVISIBLE keeps its space.
        if (show.getMovement() > 0) {
            rankLabel.setBackgroundResource(R.drawable.tag_green);
            rankLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_xxs_up, 0, 0, 0);
            rankLabel.setText(String.valueOf(Math.abs(show.getMovement())));
            rankLabel.setVisibility(View.VISIBLE);
        } else if (show.getMovement() < 0) {
            rankLabel.setBackgroundResource(R.drawable.tag_red);
            rankLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_xxs_down, 0, 0, 0);
            rankLabel.setText(String.valueOf(Math.abs(show.getMovement())));
            rankLabel.setVisibility(View.VISIBLE);
        } else {
            rankLabel.setVisibility(View.INVISIBLE);
        }

        // getIndex() starts at zero, so index 0 shows as "1. Title".
        title.setText((getIndex() + 1) + ". " + show.getTitle());
        credit.setText(show.getCredit());

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(Html.fromHtml(show.getDescription()));

        //Adjust indent spacing to accommodate the tagLabel
        int len = sb.length();
        // A null or empty tag hides the label, and the description is left without an indent.
        if(show.getTag() != null && !"".equals(show.getTag())) {
            tagLabel.setText(show.getTag());
            tagLabel.setVisibility(View.VISIBLE);

            // LeadingMarginSpan.Standard(indent, 0) indents only the first line by 65dp, so that
            // line starts after the tag label and later lines use the full width; the span covers
            // the whole text.
            int indent = Util.dipToPixel(getContext(), 65);
            sb.setSpan(new LeadingMarginSpan.Standard(indent, 0), 0, len, 0);
        }else {
            tagLabel.setVisibility(View.INVISIBLE);
        }

        description.setText(sb);

        addButton.setData(show, via);
    }
}

/*
 * Holds a header row: the constructor inflates the header_title layout under the parent without
 * attaching it, then injects the title TextView, which getHeaderTitle exposes so callers can set
 * its text.
 */
package com.pelderix.joyride.base.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
  @InjectView(R.id.header_title) protected TextView headerTitle;

  public HeaderViewHolder(ViewGroup parent) {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_title, parent, false));
    ButterKnife.inject(this, itemView);
  }

  //
  // Accessors
  //
  public TextView getHeaderTitle() {
    return headerTitle;
  }
}

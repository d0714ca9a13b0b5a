package com.pelderix.joyride.base.viewholders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.List;

/**
 * Base view holder that inflates its layout, injects its views and binds either a single item
 * or an item at an index of a list.
 */
public abstract class BindableViewHolder<T> extends RecyclerView.ViewHolder {
  /**
   * Only one of item and items is set at a time, and each bind clears the other.
   */
  private T item;
  private List<T> items;
  private int index;

  // Constructors

  /**
   * Inflates the given layout into {@link #itemView} and injects its views.
   */
  protected BindableViewHolder(ViewGroup parent, int layout) {
    // Not attached to the parent, since RecyclerView adds item views itself.
    super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    ButterKnife.inject(this, itemView);
  }

  // Public

  public Activity getContext() {
    // Assumes the parent's context is an Activity. Any other context makes this cast throw.
    return (Activity) itemView.getContext();
  }

  public void bindItem(T item) {
    if (item == null) throw new IllegalArgumentException("The item to be bound cannot be null");
    this.items = null;
    this.index = 0;
    this.item = item;
    bind();
  }

  public void bindItems(List<T> items, int index) {
    // Rejects a null list or an index at or past its size. For example, size 3 allows indexes up
    // to 2.
    if (items == null || items.size() <= index) throw new IllegalArgumentException("The items and index to be bound is not valid.");
    this.item = null;
    this.items = items;
    this.index = index;
    bind();
  }

  public T getItem() {
    // A single bound item takes precedence. Otherwise the list is read at the stored index at call
    // time.
    return item != null ? item : items.get(index);
  }

  public List<T> getItems() {
    return items;
  }

  public int getIndex() {
    return index;
  }

  // Protected

  /**
   * Displays a {@link android.widget.Toast}.
   *
   * @param message the message to be displayed
   */
  protected void showToast(final String message) {
    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
  }

  // Abstract

  protected abstract void bind();
}

/*
 * Feeds a list of EventNew items into a RecyclerView, one inflated row per item showing an image,
 * a title and a description. The list starts empty until updateEventNews supplies one.
 * onCreateViewHolder inflates a row and caches its views in ViewHolder, and onBindViewHolder fills
 * them for a position, with the image loaded through the shared ImageLoader.
 */
package com.garmerel.circus.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garmerel.circus.R;
import com.garmerel.circus.model.EventNew;

import java.util.ArrayList;
import java.util.List;

public class EventNewsAdapter extends RecyclerView.Adapter<EventNewsAdapter.ViewHolder> {
  private List<EventNew> eventNews = new ArrayList<>();
  private ImageLoader imageLoader = ImageLoader.getInstance();

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView eventNewImageView;
    public TextView eventNewTitle;
    public TextView eventNewContent;

    /**
     * Finds the three views once per row, so rebinding a recycled row skips the findViewById
     * lookups.
     */
    public ViewHolder(View itemView) {
      super(itemView);

      eventNewImageView = (ImageView) itemView.findViewById(R.id.eventNewImageView);
      eventNewTitle = (TextView) itemView.findViewById(R.id.eventNewTitle);
      eventNewContent = (TextView) itemView.findViewById(R.id.eventNewContent);
    }
  }

  /**
   * Keeps the caller's list reference itself rather than a copy, so later edits to that list
   * appear only after another notify call. notifyDataSetChanged rebinds every visible row.
   */
  public void updateEventNews(List<EventNew> eventNews) {
    this.eventNews = eventNews;
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View rowView = inflater.inflate(R.layout.row_event_new, parent, false);

    return new ViewHolder(rowView);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    imageLoader.displayImage(eventNews.get(position).getImageUrl(), viewHolder.eventNewImageView);
    viewHolder.eventNewTitle.setText(eventNews.get(position).getTitle());
    viewHolder.eventNewContent.setText(eventNews.get(position).getDesc());
  }

  @Override
  public int getItemCount() {
    return eventNews.size();
  }
}

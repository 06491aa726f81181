/*
 * Builds the about page of the event details pager by inflating the shared fragment_event_details
 * layout and putting the about text into its pageText view.
 */
package com.garmerel.circus.activity.eventDetails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerel.circus.R;

/**
 * The about tab of the event details.
 */
public class EventDetailsAboutFragment extends Fragment {

  /**
   * Takes no arguments, so the page reads nothing from a Bundle and every instance looks the same.
   */
  public static EventDetailsAboutFragment newInstance() {
    return new EventDetailsAboutFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_event_details, container, false);
    ((TextView) view.findViewById(R.id.pageText)).setText(R.string.TXT_Event_Detail_About_Text);
    return view;
  }
}

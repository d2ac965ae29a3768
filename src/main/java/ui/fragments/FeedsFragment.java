package ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dortetor.FeedsManager;
import app.feed2.Channel;

import eu.incomedia.dortetor.R;

import ui.adapters.FeedAdapter;

/**
 * Lists the feeds of FeedsManager. A tap makes a feed current and a long press offers to remove
 * it. While resumed the list follows every change FeedsManager reports.
 */
public class FeedsFragment extends ListFragment implements FeedsManager.OnFeedsChangedListener {

    public interface OnFeedSelectedListener {
        void onFeedSelected();
    }

    private FeedsManager feedManager;
    private boolean unreadOnly = false;

    // Read when the adapter is built, so it must be set before the fragment is added.
    public void setUnreadOnly(boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        feedManager = FeedsManager.getInstance(getActivity());
        setListAdapter(new FeedAdapter(getActivity(), unreadOnly));

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemoval((Channel) parent.getItemAtPosition(position));
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made while paused were not heard, so the list is rebuilt first.
        feedManager.addFeedListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        feedManager.removeFeedListener(this);
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        feedManager.setCurrentFeed((Channel) list.getItemAtPosition(position));
        if (getActivity() instanceof OnFeedSelectedListener) {
            ((OnFeedSelectedListener) getActivity()).onFeedSelected();
        }
    }

    // Notifications may come from background threads, so the list is rebuilt on the UI thread.
    @Override
    public void onFeedsChanged(String state) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    // The adapter holds a copy of the feed list, which other threads may change.
    private void refresh() {
        FeedAdapter adapter = (FeedAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(feedManager.getFeeds());
            adapter.notifyDataSetChanged();
        }
    }

    // The feed is looked up again on confirmation, since the list may have changed meanwhile.
    private void confirmRemoval(final Channel feed) {
        new AlertDialog.Builder(getActivity())
                .setTitle(feed.getTitle())
                .setMessage(R.string.feed_remove_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = feedManager.getFeeds().indexOf(feed);
                        if (index >= 0) {
                            feedManager.removeFeedAt(index, getActivity().getApplicationContext());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

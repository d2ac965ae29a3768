package ui.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dortetor.AppPreferences;
import app.dortetor.FeedsManager;
import app.feed.FeedDateFormatter;
import app.feed.TextHelper;
import app.feed2.Channel;
import app.feed2.FeedItem;

import eu.incomedia.dortetor.R;

import ui.utils.Debouncer;

/**
 * Lists the items of the feed given by setFeed, or of FeedsManager's current feed. Read items are
 * left out unless shown, and unread ones are bold. While resumed the list follows changes to the
 * feed and to the show read items preference.
 */
public class ItemsFragment extends ListFragment implements Channel.ChangeListener {

    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    // Shared by all instances so that each fragment does not keep a thread of its own.
    private static final Debouncer debouncer = new Debouncer();

    private Channel feed = null;
    private Channel listenedFeed = null;
    // Null until a caller sets it; the preference decides meanwhile.
    private Boolean showReadItems = null;

    // The preference store keeps no strong reference to its listeners, so this field does.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    // A choice made from the menu replaces the one set by the caller.
                    if ("prefs_showreaditems".equals(key)) {
                        showReadItems = null;
                    }
                    reload();
                }
            };

    public void setFeed(Channel feed) {
        this.feed = feed;
        if (isResumed()) {
            listenTo(feed);
        }
        reload();
    }

    public void setShowReadItems(boolean show) {
        showReadItems = show;
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ItemAdapter(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.getInstance(getActivity()).registerListener(preferenceListener);
        listenTo(getFeed());
        reload();
    }

    @Override
    public void onPause() {
        AppPreferences.getInstance(getActivity()).unregisterListener(preferenceListener);
        listenTo(null);
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        FeedsManager.getInstance(getActivity()).setCurrentItem((FeedItem) list.getItemAtPosition(position));
        if (getActivity() instanceof OnItemSelectedListener) {
            ((OnItemSelectedListener) getActivity()).onItemSelected();
        }
    }

    // Updates add items one at a time on a background thread, so the reloads are coalesced and
    // moved to the UI thread.
    @Override
    public void onChannelChanged(String property) {
        debouncer.schedule(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the list from the feed. Does nothing before the fragment has its adapter.
     */
    public void reload() {
        ItemAdapter adapter = (ItemAdapter) getListAdapter();
        if (adapter == null || !isAdded()) {
            return;
        }
        Channel channel = getFeed();
        boolean showRead = (showReadItems != null)
                ? showReadItems : AppPreferences.getInstance(getActivity()).isShowReadItems();

        adapter.setNotifyOnChange(false);
        adapter.clear();
        if (channel != null) {
            // A copy is iterated, since an update may be adding items meanwhile.
            for (Object object : channel.getItems(getActivity()).toArray()) {
                FeedItem item = (FeedItem) object;
                if (showRead || !item.isRead()) {
                    adapter.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private Channel getFeed() {
        return (feed != null) ? feed : FeedsManager.getInstance(getActivity()).getCurrentFeed();
    }

    private void listenTo(Channel channel) {
        if (listenedFeed != null) {
            listenedFeed.removeListener(this);
        }
        listenedFeed = channel;
        if (channel != null) {
            channel.addListener(this);
        }
    }

    /**
     * Shows the title of each item above its date; unread items are bold.
     */
    private static class ItemAdapter extends ArrayAdapter<FeedItem> {

        ItemAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            FeedItem item = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            TextView date = (TextView) view.findViewById(android.R.id.text2);

            title.setText(TextHelper.trim(item.getTitle()));
            title.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            date.setText((item.getLastUpdated() == null)
                    ? "" : FeedDateFormatter.getInstance().formatRelative(item.getLastUpdated(), getContext()));
            return view;
        }
    }
}

package ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.ImageCallback;
import app.feed.TextHelper;
import app.feed2.Channel;

import eu.incomedia.dortetor.R;

/**
 * One row per feed with its image, its title and the number of its items, or of its unread items
 * only when unreadOnly is set.
 */
public class FeedAdapter extends ArrayAdapter<Channel> {

    private final boolean unreadOnly;

    public FeedAdapter(Context context, boolean unreadOnly) {
        super(context, R.layout.feed_row, android.R.id.text1);
        this.unreadOnly = unreadOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final Channel feed = getItem(position);
        final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView count = (TextView) view.findViewById(android.R.id.text2);

        // A feed that was never updated has no title yet, so its link is shown instead.
        title.setText(TextUtils.isEmpty(feed.getTitle()) ? feed.getLink() : TextHelper.trim(feed.getTitle()));

        // Items are counted in the database, which needs the feed's row id.
        int items = 0;
        if (feed.getRowId() != null) {
            items = unreadOnly ? feed.countUnreadItems(getContext()) : feed.countItems(getContext(), false);
        }
        count.setText(String.valueOf(items));

        // Rows are recycled, so an image that arrives after the row was reused for another feed
        // is dropped.
        icon.setTag(feed);
        icon.setImageResource(R.drawable.ic_launcher);
        feed.loadImage(new ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null && icon.getTag() == feed) {
                    icon.setImageBitmap(bitmap);
                }
            }
        }, getContext());

        return view;
    }
}

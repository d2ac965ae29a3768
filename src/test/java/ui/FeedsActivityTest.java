package ui;

import android.widget.ListView;

import org.junit.Test;
import java.util.concurrent.locks.Lock;
import org.robolectric.Robolectric;

import app.feed2.Channel;
import eu.incomedia.dortetor.R;
import testutil.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class FeedsActivityTest extends AppTest {
    @Test
    public void startShowsStoredFeeds() throws Exception {
        new Channel("First", "http://a.example/feed", "").save(context);
        new Channel("Second", "http://b.example/feed", "").save(context);
        // the loading layout stays while the feeds load
        Lock lock = heldFeedsLock();
        final FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.loading_alert_line1));
        assertNull(activity.findViewById(R.id.fab));
        lock.unlock();
        waitFor(() -> activity.findViewById(R.id.fab) != null);
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Second", ((Channel) list.getAdapter().getItem(0)).getTitle());
    }
}

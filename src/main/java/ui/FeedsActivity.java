/*
 * Shows the user's feeds on one screen. Narrow layouts show a single list that opens ItemsActivity
 * for the chosen feed. Wide layouts show two panes that switch between a feeds-and-items mode and
 * an items-and-content mode. onCreate first shows a loading layout and loads the feeds on a
 * background AsyncTask. When the load ends, it sets the real layout, picks the pane mode and
 * handles any feed URL that came in with the intent. Feed additions and updates run as LoadingTask
 * subclasses held in static fields, so a recreated activity can take over a running task in
 * onResume. The shared FeedsManager holds the current feed and item, and its change events reach
 * this activity only between onResume and onPause.
 */
package ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import app.dortetor.AppPreferences;
import app.dortetor.FeedsManager;
import app.dortetor.RegistrationManager;
import app.feed2.Channel;
import app.feed.NetworkUtils;
import app.feed.ResultCallback;

import eu.incomedia.dortetor.R;

import ui.adapters.FeedAdapter;
import ui.context.ContextProvider;
import ui.fragments.ContentFragment;
import ui.fragments.FeedsFragment;
import ui.fragments.ItemsFragment;
import ui.utils.ClipboardUtils;
import ui.utils.MenuManager;
import ui.utils.UiUtils;

public class FeedsActivity extends AppCompatActivity implements
        FeedsManager.OnFeedsChangedListener, FeedsManager.OnItemChangedListener, ContextProvider,
        FeedsFragment.OnFeedSelectedListener, ItemsFragment.OnItemSelectedListener {

    /**
     * Singleton fetched in onCreate. The current feed and current item it holds are how selections
     * travel between the panes and to ItemsActivity, since no intent carries them.
     */
    FeedsManager feedManager = null;

    /**
     * In two-pane feeds mode this is the FeedsFragment built by setupPanes. In single-pane mode it
     * is the fragment declared in the layout.
     */
    private FeedsFragment leftFragment = null;
    /**
     * Holds the items list, which sits in the right container in feeds mode and in the left
     * container in content mode.
     */
    private ItemsFragment itemsFragment = null;
    /**
     * Non-null while the two-pane layout shows the content pane. onCreateOptionsMenu,
     * onItemSelected and onBackPressed use it as the mode flag.
     */
    private ContentFragment rightFragment = null;

    private MenuManager menuHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setupWindowTransitions(getWindow());

        // True when the system recreates the activity. In that case feeds are reloaded only if the
        // manager is empty, and the launching intent is not handled again.
        final boolean restored = savedInstanceState != null;
        feedManager = FeedsManager.getInstance(this);
        menuHelper = new MenuManager(this);

        // The loading layout stays up until finishLoading replaces it. The three alert lines
        // appear only while the preferences report that categories are not yet updated.
        setContentView(R.layout.activity_loading);
        if (!AppPreferences.getInstance(this).areCategoriesUpdated()) {
            findViewById(R.id.loading_alert_line1).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_alert_line2).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_alert_line3).setVisibility(View.VISIBLE);
        }

        /*
            AsyncTask - Async Loading of the feeds
         */
        loadTask = new AsyncTask<Context, Integer, Context>() {

            // Runs on the UI thread once the background load returns, and hands the activity that
            // was passed to execute on to finishLoading.
            @Override
            protected void onPostExecute(Context result) {
                finishLoading(result);
            }

            @Override
            protected Context doInBackground(Context... params) {
                return loadInBackground(params);
            }

            // Runs on a worker thread. It reloads through the application context on a fresh start
            // or when the manager has no feeds, and returns params[0] (the activity itself)
            // unchanged.
            protected Context loadInBackground(Context... params) {
                if (!restored || feedManager.getFeedCount() == 0) {
                    feedManager.loadFeeds(getApplicationContext());
                }
                return params[0];
            }

            protected void finishLoading(Context result) {
                super.onPostExecute(result);
                // Setting this flag releases the feed-update task, whose background loop polls it
                // before touching the manager.
                feedsLoaded = true;
                try {
                    setContentView(R.layout.activity_feeds);

                    // Only the wide layout has a left_container, so its presence decides twoPane.
                    // With no current item the feeds and items panes are built; otherwise
                    // initPanes goes straight to items and content.
                    if (findViewById(R.id.left_container) != null) {
                        twoPane = true;
                        if (feedManager.getCurrentItem() == null) {
                            setupPanes();
                        } else {
                            initPanes(restored);
                        }
                    } else {
                        leftFragment = (FeedsFragment) getFragmentManager()
                                .findFragmentById(R.id.feeds_fragment);
                    }

                    // A feed_url extra takes precedence. URI data and the clipboard are considered
                    // only when that extra is absent.
                    if (!restored) {
                        if (!handleFeedUrlExtra(getIntent())) {
                            handleUriIntent(getIntent());
                        }
                    }
                } catch (Exception e) {
                    // Errors while building the layout are logged and dropped, so the progress
                    // restore below still runs.
                    Log.d(FeedsActivity.class.getSimpleName(), e.getMessage());
                }

                // A task started before the layout existed, or by an earlier instance, gets its
                // dialog shown again. When both kinds exist, the update task wins.
                if (feedUpdateTask != null) {
                    feedUpdateTask.restoreProgress();
                } else if (feedAddTask != null) {
                    feedAddTask.restoreProgress();
                }
            }
        };
        // The activity is the single parameter, and it comes back as result in finishLoading.
        loadTask.execute(this);

        /*
            Launch the registration service;
         */
        RegistrationManager.getInstance(this).startRegistrationService(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!handleFeedUrlExtra(intent)) {
            handleUriIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The manager is told to stop refreshing. A load still in flight is then cancelled so it
        // does not rebuild this activity's layout.
        feedManager.stopRefresh();
        if (loadTask != null) {
            // A load still running when the activity is destroyed is cancelled rather than left to
            // rebuild a layout that is going away.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The feed list adapter is refreshed on every return, so changes made while this activity
        // was paused show up.
        FeedsFragment fragment = (FeedsFragment) getFragmentManager().findFragmentById(R.id.feeds_fragment);
        if (fragment != null) {
            FeedAdapter adapter = (FeedAdapter) fragment.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Listeners are paired with the removals in onPause, so manager events only reach an
        // activity that is in the foreground.
        feedManager.addFeedListener(this);
        feedManager.addItemListener(this);

        // The tasks are static, so this instance takes over their dialogs and results. At most
        // one progress dialog is restored; an update task takes precedence over an add task.
        if (feedUpdateTask != null) {
            // The task fields are static and can outlive the instance that started them. This
            // instance therefore becomes their listener, and their dialogs and result handling now
            // use it.
            feedUpdateTask.listener = this;
        }
        if (feedAddTask != null) {
            feedAddTask.listener = this;
        }
        if (feedUpdateTask != null) {
            feedUpdateTask.restoreProgress();
        } else if (feedAddTask != null) {
            feedAddTask.restoreProgress();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are dismissed on pause while the tasks keep running. Their loading flag is
        // untouched, so restoreProgress in the next onResume can show them again.
        if (feedUpdateTask != null) {
            feedUpdateTask.stopProgress();
        }
        if (feedAddTask != null) {
            feedAddTask.stopProgress();
        }
        feedManager.removeFeedListener(this);
        feedManager.removeItemListener(this);
    }

    /* ------------------------------------------------------------------------- */
    /* Menu Management */
    /* ------------------------------------------------------------------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for onOptionsItemSelected and for the navigation update in
        // onItemSelected.
        this.menu = menu;
        // Three menus are possible: single-pane, two-pane feeds mode, and two-pane content mode
        // when rightFragment is set. invalidateOptionsMenu after a pane switch brings control back
        // here to choose again.
        if (!twoPane) {
            return menuHelper.inflateFeedsMenu(menu, getMenuInflater());
        } else { // twoPane
            if (rightFragment == null) {
                return menuHelper.inflateFeedsMenuLarge(menu, getMenuInflater());
            } else {
                return menuHelper.inflateContentMenuLarge(menu, getMenuInflater(), this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHelper.onItemSelected(menu, item, this);
    }

    /* ------------------------------------------------------------------------- */
    /* Panel Interfaces Implementations */
    /* ------------------------------------------------------------------------- */

    @Override
    public void onFeedSelected() {
        // In single-pane mode, or in two-pane mode before an items fragment exists, this opens
        // ItemsActivity. Before Lollipop it uses explicit slide animations, and after that a scene
        // transition. Otherwise it rebuilds the feeds and items panes for the new current feed.
        if (!twoPane || itemsFragment == null) {
            final Intent intent = new Intent(this, ItemsActivity.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            } else {
                Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
                startActivity(intent, bundle);
            }
        } else {
            setupPanes();
        }
    }

    @Override
    public void onItemSelected() {
        // In single-pane mode this does nothing. In two-pane mode the first selection switches to
        // content mode through initPanes(false), which always rebuilds. After that, the content
        // fragment is swapped only when the manager's current item differs from the one shown. In
        // that case it swaps with the forward animation and refreshes the navigation items.
        if (twoPane) {
            if (rightFragment == null) {
                initPanes(false);
            } else {
                if (feedManager.getCurrentItem() != null
                        && !feedManager.getCurrentItem().equals(rightFragment.getContent())) {
                    onItemChanged(true);
                    if (menu != null) {
                        menuHelper.updateNavigationItems(menu, this);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In content mode, Back clears the current item and returns to the feeds and items panes
        // instead of leaving the activity.
        if (twoPane && rightFragment != null) {
            feedManager.setCurrentItem(null);
            setupPanes();
        } else {
            super.onBackPressed();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                overridePendingTransition(R.animator.slide_in_left_objectanimator, R.animator.slide_out_right_objectanimator);
            }
        }
    }

    @Override
    public void onFeedsChanged(String state) {
        // State names are compared ignoring case, and other states are ignored. "feeds" shows or
        // hides the right pane by feed count, and "currentFeed" points the items pane at the new
        // feed. The view work is posted with runOnUiThread, so it runs on the UI thread whatever
        // thread raised the event.
        if (      state.equalsIgnoreCase("feeds")
                && twoPane) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.right_container).setVisibility((feedManager.getFeedCount() > 0) ? View.VISIBLE : View.GONE);
                }
            });
        } else if (       state.equalsIgnoreCase("currentFeed")
                && twoPane && (itemsFragment != null) ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemsFragment.setFeed(feedManager.getCurrentFeed());
                }
            });
        }
    }

    @Override
    public void onItemChanged(boolean forward) {
        // forward true slides the new content in from the right and the old out to the left. false
        // mirrors both.
        final int enterAnim = (forward) ? R.animator.slide_in_right_objectanimator : R.animator.slide_in_left_objectanimator;
        final int exitAnim = (forward) ? R.animator.slide_out_left_objectanimator : R.animator.slide_out_right_objectanimator;
        // Acts only while the content pane is shown. The old ContentFragment is removed and a new
        // one replaces it in the right container.
        if (twoPane && (rightFragment != null) ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(enterAnim, exitAnim);
                    transaction.remove(rightFragment);
                    rightFragment = new ContentFragment();
                    transaction.replace(R.id.right_container, rightFragment);
                    // commitAllowingStateLoss lets the swap go through even after the activity
                    // state has been saved. The swap may then be lost if the activity is restored.
                    transaction.commitAllowingStateLoss();
                }
            });
        }
    }

    /* ------------------------------------------------------------------------- */
    /* Feed addition */
    /* ------------------------------------------------------------------------- */

    public void onAddNewFeedButtonClick(final View view) {
        // verify if network is available
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Without a network, only an error dialog is shown and no input field is offered.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.feed_add_error_title))
                    .setMessage(getResources().getString(R.string.feed_connection_error_description))
                    .show();
        } else {
            final EditText input = new EditText(this);
            input.setHint(R.string.add_feed_hint);
            input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

            // restore clipboard
            String text = ClipboardUtils.getText(this);
            input.setText((NetworkUtils.isFeedUrl(text)) ? text : "http://");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_activity_add_feed)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, int whichButton) {
                            String url = input.getText().toString();

                            input.setInputType(InputType.TYPE_NULL);
                            input.clearFocus();
                            try {
                                dialogInterface.dismiss();
                            } catch (Exception e) {
                                Log.v("FeedsActivity", "Exception catched", e);
                            }

                            // This task is not stored in a static field. Unlike LoadingTask, its
                            // progress dialog is not restored after recreation, and every call
                            // goes through the FeedsActivity that opened the dialog.
                            new AsyncTask<String, Void, Boolean>() {
                                private ProgressDialog progressDialog;
                                private Channel feed;

                                @Override
                                protected Boolean doInBackground(String... params) {
                                    return addFeed(params);
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    onResult(result);
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    progressDialog = ProgressDialog.show(FeedsActivity.this, "", FeedsActivity.this.getResources().getString(R.string.loading));
                                }

                                // The feed is added and then updated with true. If the update
                                // fails, the feed is removed again so no empty feed remains. On
                                // success it becomes the current feed.
                                protected Boolean addFeed(String... params) {
                                    feed = feedManager.addFeed(params[0], FeedsActivity.this);
                                    if (!feedManager.updateFeed(feed, true, FeedsActivity.this)) {
                                        feedManager.removeFeed(feed, FeedsActivity.this);
                                        return false;
                                    } else {
                                        feedManager.setCurrentFeed(feed);
                                        return true;
                                    }
                                }

                                protected void onResult(Boolean result) {
                                    super.onPostExecute(result);
                                    try {
                                        // Dismissal errors are ignored so the result handling
                                        // below still runs.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                    if (!result) {
                                        new AlertDialog.Builder(FeedsActivity.this)
                                                .setTitle(FeedsActivity.this.getResources().getString(R.string.feed_add_error_title))
                                                .setMessage(FeedsActivity.this.getResources().getString(R.string.feed_add_error_description))
                                                .show();
                                    } else {
                                        // On success the two-pane layout is rebuilt in feeds mode
                                        // so the new feed appears. Single-pane mode needs nothing
                                        // further.
                                        if (twoPane) {
                                            setupPanes();
                                        }
                                    }
                                }
                            }.execute(url);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            input.clearFocus();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .show();
        }
    }

    /* ------------------------------------------------------------------------- */
    /* TwoPane Helpers */
    /* ------------------------------------------------------------------------- */

    final void setupPanes() {
        // Switches to the feeds and items mode. The up arrow is hidden because this is the top
        // level.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // With no content pane, fresh fragments are added into empty containers. The right
        // container is hidden while there are no feeds, matching onFeedsChanged.
        if (rightFragment == null) {
            leftFragment = new FeedsFragment();
            leftFragment.setUnreadOnly(true);

            itemsFragment = new ItemsFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.right_container, itemsFragment)
                    .add(R.id.left_container, leftFragment)
                    .commit();

            findViewById(R.id.right_container).setVisibility((feedManager.getFeedCount() > 0) ? View.VISIBLE : View.GONE);
        } else {
            // Coming back from content mode, the old items and content fragments are removed. A
            // new items list that hides read items goes on the right, and a feeds list goes on the
            // left, with the backward slide. The current item is cleared and the menu rebuilt for
            // feeds mode.
            final ItemsFragment oldItemsFragment, newItemsFragment;
            oldItemsFragment = itemsFragment;
            newItemsFragment = new ItemsFragment();
            FeedsFragment feedsFragment = this.leftFragment = new FeedsFragment();
            newItemsFragment.setShowReadItems(false);
            feedsFragment.setUnreadOnly(true);
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_left_objectanimator,
                            R.animator.slide_out_right_objectanimator)
                    .remove(oldItemsFragment)
                    .remove(this.rightFragment)
                    .replace(R.id.right_container, newItemsFragment)
                    .replace(R.id.left_container, feedsFragment)
                    .commit();

            this.rightFragment = null;
            this.itemsFragment = newItemsFragment;
            feedManager.setCurrentItem(null);

            invalidateOptionsMenu();
        }

        // The floating button appears only in feeds mode; initPanes hides it.
        final View fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        // Resolves the theme's primary colours into colors[0] and colors[1], reusing one
        // TypedValue and reading its data right after each resolve. Applying them undoes the feed
        // palette that initPanes applied.
        int[] colors = new int[] { 0, 0 };
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        colors[0] = value.data;
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        colors[1] = value.data;
        UiUtils.applyColors(colors, this);
    }

    private void initPanes(boolean restored) {
        // Switches to items and content mode, with an up arrow because Back returns to feeds mode.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Everything is rebuilt unless the activity was restored with a current item. The feeds
        // fragment and any old items fragment are removed. A new items list that shows read items
        // goes on the left, and a new ContentFragment goes on the right.
        if (feedManager.getCurrentItem() == null || !restored) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            rightFragment = new ContentFragment();
            final ItemsFragment oldItemsFragment, newItemsFragment;
            oldItemsFragment = itemsFragment;
            newItemsFragment = new ItemsFragment();
            newItemsFragment.setShowReadItems(true);
            if (this.leftFragment != null) {
                transaction.remove(this.leftFragment);
            }
            transaction
                    .setCustomAnimations(R.animator.slide_in_right_objectanimator,
                            R.animator.slide_out_left_objectanimator);
            // A fresh start on a current item has no items fragment yet.
            if (oldItemsFragment != null) {
                transaction.remove(oldItemsFragment);
            }
            transaction
                    .replace(R.id.left_container, newItemsFragment)
                    .replace(R.id.right_container, this.rightFragment)
                    .commit();
            this.itemsFragment = newItemsFragment;
            invalidateOptionsMenu();
        } else {
            // When restored with a current item, fresh items and content fragments are added
            // without removing anything first.
            this.leftFragment = new FeedsFragment();
            leftFragment.setUnreadOnly(true);
            itemsFragment = new ItemsFragment();
            rightFragment = new ContentFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.right_container, rightFragment)
                    .add(R.id.left_container, itemsFragment)
                    .commit();
        }

        final View fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        final FeedsActivity activity = this;
        // Requires a current feed. Its palette loads asynchronously, and the colours are applied
        // only when a palette comes back.
        feedManager.getCurrentFeed().loadPalette(new ResultCallback() {
            @Override
            public void onResult(android.support.v7.graphics.Palette palette) {
                if (palette != null) {
                    UiUtils.applyPalette(palette, activity);
                }
            }
        }, this);
    }

    /* ------------------------------------------------------------------------- */
    /* Loading Tasks : feed update, feed addition */
    /* ------------------------------------------------------------------------- */

    private static FeedsActivity.LoadingTask feedAddTask = null;
    /**
     * Static, so each field keeps the latest task of its kind across activity recreation. They are
     * not cleared when a task ends, and restoreProgress then finds loading false and shows
     * nothing.
     */
    private static FeedsActivity.LoadingTask feedUpdateTask = null;
    /**
     * Per instance; onDestroy cancels it.
     */
    private AsyncTask<Context, Integer, Context> loadTask = null;

    /**
     * An inner class, so getResources and feedManager in it and in its subclasses go through the
     * activity that created the task. Dialogs, by contrast, use the listener's context, which
     * onResume moves to the current instance.
     */
    abstract class LoadingTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog dialog = null;
        /**
         * True from onPreExecute until onResult, and it decides whether restoreProgress shows a
         * dialog again.
         */
        private boolean loading = false;
        ContextProvider listener;

        LoadingTask(ContextProvider context) {
            this.listener = context;
        }

        void stopProgress() {
            dismissProgress();
        }

        /**
         * Dismissing first means repeated calls, such as from finishLoading and then onResume,
         * never stack two dialogs.
         */
        void restoreProgress() {
            dismissProgress();
            if (loading) {
                showProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            // Any dialog left from an earlier run is closed before a new one opens.
            dismissProgress();
            showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        /**
         * Subclasses call this first, so the progress dialog is gone before any result dialog or
         * pane change.
         */
        protected void onResult(Boolean result) {
            loading = false;
            dismissProgress();
            super.onPostExecute(result);
        }

        private void showProgress() {
            if (listener != null) {
                // No dialog is shown while there is no listener.
                dialog = ProgressDialog.show(listener.getContext(), "", getResources().getString(R.string.loading));
            }
        }

        private void dismissProgress() {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                    // The reference is cleared only after a successful dismiss, so a failed
                    // dismiss leaves it for a later call to retry.
                    dialog = null;
                } catch (Exception e) {
                    Log.d("FeedsActivity", "Cannot dismiss a dialog", e);
                }
            }
        }
    }

    /**
     * Set once in finishLoading. The task result handlers read it on whichever activity is
     * currently the listener.
     */
    boolean twoPane = false;
    /**
     * Volatile because the UI thread writes it while the feed-update task's worker thread polls
     * it.
     */
    volatile boolean feedsLoaded = false;
    private Menu menu = null;

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Returns true when a feed URL was found and an add task started.
     */
    private boolean handleUriIntent(Intent intent) {
        /*
            Retrieve the uri from the intent data, then from the clipboard if the intent is empty.
         */
        Uri uri = intent.getData();
        String url = (uri == null) ? null : uri.toString();
        String clipboardText;
        // Thanks to short-circuiting, the clipboard is read only when the intent has no data, and
        // used only if isX5FeedUrl accepts it. It is then emptied so the same URL is not added
        // again on a later launch.
        if ((url == null) && NetworkUtils.isX5FeedUrl(clipboardText = ClipboardUtils.getText(this))) {
            ClipboardUtils.setText(this, "");
            url = clipboardText;
        }

        /*
            Add the feed.
         */
        boolean result = (url != null) && !url.isEmpty();
        // A null or empty URL starts no task, and false is returned.
        if (result) {
            // Replaces any earlier add task in the static field. The result handler reaches the
            // activity through the listener, which may be a newer instance than the one that
            // started the task.
            feedAddTask = new FeedsActivity.LoadingTask(this) {
                @Override
                protected void onPostExecute(Boolean result) {
                    onResult(result);
                }

                @Override
                protected void onResult(Boolean result) {
                    super.onResult(result);
                    // The listener is always a FeedsActivity here, because this and onResume are
                    // its only setters.
                    FeedsActivity activity = (FeedsActivity) listener.getContext();
                    // On success the feed is opened in whichever mode the current activity uses.
                    // On failure an error dialog is shown.
                    if (result) {
                        if (activity.twoPane) {
                            activity.onItemSelected();
                        } else {
                            activity.onFeedSelected();
                        }
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.feed_add_error_title))
                                .setMessage(getResources().getString(R.string.feed_add_error_description))
                                .show();
                    }
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    return addFeedFromUri(params);
                }

                protected Boolean addFeedFromUri(String... params) {
                    // Unlike the dialog path, this checks for a null feed and uses the application
                    // context for the update and removal. On success it also sets the first unread
                    // item as current, so selection lands on it.
                    feed = feedManager.addFeed(params[0], FeedsActivity.this);
                    if ((feed == null) || !feedManager.updateFeed(feed, true, FeedsActivity.this.getApplicationContext())) {
                        if (feed != null) {
                            feedManager.removeFeed(feed, FeedsActivity.this.getApplicationContext());
                        }
                        return false;
                    } else {
                        feedManager.setCurrentFeed(feed);
                        feedManager.setCurrentItem(feed.findFirstUnread());
                        return true;
                    }
                }

                private Channel feed = null;
            };
            feedAddTask.execute(url);
        }

        return result;
    }

    /**
     * A "feed_url" extra names an existing feed to refresh. A true return makes the callers skip
     * the URI path.
     */
    private boolean handleFeedUrlExtra(Intent intent) {
        Bundle extras = intent.getExtras();
        boolean result = (extras != null) && extras.containsKey("feed_url");
        if (result) {
            feedUpdateTask = new FeedsActivity.LoadingTask(this) {
                private Channel feed = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The screen is kept on during the update and released in onResult, both on
                    // the listener's window.
                    if (listener.getContext() instanceof Activity) {
                        ((Activity)listener.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onResult(result);
                }

                @Override
                protected void onResult(Boolean result) {
                    super.onResult(result);
                    if (listener.getContext() instanceof Activity) {
                        ((Activity)listener.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    FeedsActivity activity = (FeedsActivity) listener.getContext();
                    if (result) {
                        if (activity.twoPane) {
                            activity.onItemSelected();
                        } else {
                            activity.onFeedSelected();
                        }
                    } else {
                        new AlertDialog.Builder(listener.getContext())
                                .setTitle(listener.getContext().getResources().getString(R.string.feed_update_error_title))
                                .setMessage(listener.getContext().getResources().getString(R.string.feed_update_error_description))
                                .show();
                    }
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    return updateFeed(params);
                }

                protected Boolean updateFeed(String... params) {
                    try {
                        // Wait for the feeds to be loaded, then give the network a few more seconds.
                        int count = 0;
                        // Waits without limit until the creating activity has loaded its feeds,
                        // then waits up to five more one-second sleeps for a network. With no
                        // network, count goes 0→5 over five sleeps, the sixth check fails and the
                        // update is attempted anyway. An interrupt or other error returns false.
                        while (!FeedsActivity.this.feedsLoaded
                                || (!NetworkUtils.isNetworkAvailable(listener.getContext()) && count++ < 5)) {
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        // Stop trying.
                        return false;
                    }

                    // The feed must already exist in the manager. An unknown URL fails without
                    // adding anything.
                    feed = feedManager.getFeedByUrl(params[0]);
                    if (feed == null) {
                        return false;
                    }
                    // Passes false here, where both add paths pass true. On success the first
                    // unread item becomes current, as in the add-from-URI task.
                    boolean result = feedManager.updateFeed(feed, false, getApplicationContext());
                    if (!result) {
                        return false;
                    } else {
                        feedManager.setCurrentFeed(feed);
                        feedManager.setCurrentItem(feed.findFirstUnread());
                        return true;
                    }
                }
            };
            // The extra's string value is the URL the task looks up.
            feedUpdateTask.execute(extras.getString("feed_url"));
        }
        return result;
    }
}

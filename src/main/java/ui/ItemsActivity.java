package ui;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.dortetor.FeedsManager;
import app.feed2.Channel;
import app.feed.ResultCallback;

import eu.incomedia.dortetor.R;

import ui.fragments.ItemsFragment;
import ui.utils.MenuManager;
import ui.utils.UiUtils;

/**
 * Lists the items a feed has received.
 *
 */
public class ItemsActivity extends AppCompatActivity implements ItemsFragment.OnItemSelectedListener {
	/**
	 * Built in onCreate; every options-menu action is delegated to it.
	 */
	private MenuManager menuManager = null;
	/**
	 * Stored by onCreateOptionsMenu and null until the menu is first created;
	 * onOptionsItemSelected passes it on as it is.
	 */
	private Menu menu = null;
	private FeedsManager feedService;
	/**
	 * Kept so that onDestroy can cancel the load.
	 */
	private AsyncTask<Object, Void, Boolean> loadTask = null;
	
	/**
	 * Inflates the layout and starts loading the items of the current feed.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// configure the transitions
		if (Build.VERSION.SDK_INT >= 21) {
			UiUtils.setupWindowTransitions(getWindow());
		}

		// configure the action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// set the activity title
		setTitle(R.string.app_name);
		
		// get the services
		menuManager = new MenuManager(this);
		feedService = FeedsManager.getInstance(this);

		// setup the layout
		setContentView(R.layout.activity_loading);
		
		// Loads the current feed's items off the main thread, then swaps the loading layout for
		// the items layout.
		class LoadTask extends AsyncTask<Object, Void, Boolean> {
			@Override
			protected Boolean doInBackground(final Object[] params) {
				return loadCurrentFeed(params);
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				showContent(result);
			}
			
			protected void showContent(final Boolean result) {
				super.onPostExecute(result);
				
				// Runs whatever the result, so the items layout replaces the loading one even when
				// no feed was loaded.
				setContentView(R.layout.activity_items);
			}
			
			/**
			 * params must be {FeedsManager, Context} in that order. Returns false if either is
			 * null or there is no current feed, and true once loadItems has returned.
			 */
			protected Boolean loadCurrentFeed(final Object... params) {
				Boolean result = false;
				if (params[0] != null && params[1] != null) {
					final FeedsManager feeds = (FeedsManager)params[0];
					final Channel feed = feeds.getCurrentFeed();
					if (feed == null) {
						result = false;
					} else {
						feed.loadItems((Context)params[1]);
						result = true;
					}
				}
				return result;
			}
		}
		
		// load the items
		// setContentView() is done on post execute
		loadTask = new LoadTask().execute(feedService, this);
		
		// load the current feed image (to colorize the bar)
		final ItemsActivity activity = this;
		// Runs alongside the item load; the bar is recoloured only when a non-null palette comes
		// back.
		if (feedService.getCurrentFeed() != null) {
			feedService.getCurrentFeed().loadPalette(new ResultCallback() {
				@Override
				public void onResult(final android.support.v7.graphics.Palette palette) {
					if (palette != null) {
						UiUtils.applyPalette(palette, activity);
					}
				}
			}, this);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// animate (only on compat)
		if (Build.VERSION.SDK_INT < 21) {
			// This must follow the finishing call directly to replace the default animation.
			overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			// A cancelled AsyncTask does not call onPostExecute, so a destroyed activity gets no
			// layout set.
			loadTask.cancel(true);
		}
	}

	/**
	 * Updates the list after the activity is rendered again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// reset the selected item
		feedService.setCurrentItem(null);
		
		// reload the items
		if (getFragmentManager() != null) {
			// The fragment belongs to the items layout, which is set only after loading, so it can
			// be absent here.
			final ItemsFragment items = (ItemsFragment)getFragmentManager().findFragmentById(R.id.items_fragment);
			if (items != null) {
				items.reload();
			}
		}
	}

	@Override
	public void onItemSelected() {
		// start the activity
		final Intent intent = new Intent(this, ContentActivity.class);
		
		// on slide animation
		if (Build.VERSION.SDK_INT < 21) {
			startActivity(intent);
			// This must come right after startActivity to replace the default animation.
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		} else {
			startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
		}
	}

	/**
	 * Builds the items menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) { 
		this.menu = menu;
		
		return menuManager.inflateItemsMenu(menu, getMenuInflater());
	}
	
	/**
	 * Adjusts the item states before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// update the hide/show menu item
		menuManager.updateReadMenuItems(menu);
		return true;
	}
	
	/**
	 * Handles the action menu item clicks.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// The stored menu is null if the menu was never created.
		return menuManager.onItemSelected(menu, item, this);
    }
}

package ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.dortetor.AppPreferences;
import app.dortetor.FeedsManager;
import app.feed2.FeedItem;

import eu.incomedia.dortetor.R;

import ui.InformationActivity;
import ui.SettingsActivity;

/**
 * Shared menu handling for the feed, item and content screens; all state is read from FeedsManager
 * and AppPreferences.
 */
public class MenuManager {
	private Context context = null;
	private FeedsManager appState = null;
	
	public MenuManager(final Context context) {
		// member variables
		this.context = context;
		this.appState = FeedsManager.getInstance(context);
	}
	
	/**
	 * All inflate methods return true so that the menu is shown.
	 */
	public boolean inflateFeedsMenu(final Menu menu, final MenuInflater inflater) {
		// inflate the full menu
		inflater.inflate(R.menu.feeds, menu);
		return true;
	}
	
	public boolean inflateFeedsMenuLarge(final Menu menu, final MenuInflater inflater) {
		// inflate the menu with the high priority items on large screens
		inflater.inflate(R.menu.feeds_sw400dp, menu);
		return true;
	}
	
	public boolean inflateItemsMenu(final Menu menu, final MenuInflater inflater) {
		// inflate the items menu
		inflater.inflate(R.menu.items, menu);
		return true;
	}
	
	/**
	 * Inflates the content action bar menu and sets the enabled state accordingly.
	 */
	public boolean inflateContentMenu(final Menu menu, final MenuInflater inflater, final Activity activity) {
		// inflate the content menu
		inflater.inflate(R.menu.content, menu);
		
		// set the enabled state of the next and previous nodes
		updateNavigationItems(menu, activity);
		
		// setup the share intent
		updateShareIntent(menu);
		
		return true;
	}
	
	public boolean inflateContentMenuLarge(final Menu menu, final MenuInflater inflater, final Activity activity) {
		// inflate the content menu
		inflater.inflate(R.menu.content_sw400dp, menu);
		
		// set the enabled state of the next and previous nodes
		updateNavigationItems(menu, activity);
		
		// setup the share intent
		updateShareIntent(menu);

		return true;
	}

	/**
	 * Returns false for ids it does not handle so the caller can fall back to default handling.
	 * menu must be non-null for the next and prev ids, since updateNavigationItems dereferences
	 * it.
	 */
	public boolean onItemSelected(final Menu menu, final MenuItem item, final Activity activity) {
		int id = item.getItemId();
		boolean result = true;
		
		if (id == R.id.action_update_all) {
			// update all
			FeedUpdater.updateAllFeeds(context);
		} else if (id == R.id.action_update) {
			// update the selected feed
			FeedUpdater.updateFeed(appState.getCurrentFeed(), context);
		} else if (id == R.id.action_show_read) {
			// show all items
			AppPreferences.getInstance(context).setShowReadItems(true);
		} else if (id == R.id.action_hide_read) {
			// hide all items
			AppPreferences.getInstance(context).setShowReadItems(false);
		} else if (id == R.id.action_content_next) {
			// go to the next node
			if (appState.hasPreviousItem(activity)) {
				// The next action moves by previousItem and the prev action by nextItem.
				// updateNavigationItems enables them with the same pairing, so both places must
				// change together.
				appState.previousItem(activity);
				// update the share intent
			    updateShareIntent(menu);
			}
			
			// update the menu item states
			this.updateNavigationItems(menu, activity);
		} else if (id == R.id.action_content_prev) {
			// go to the previous node
			if (appState.hasNextItem(activity)) {
				appState.nextItem(activity);
				// update the share intent
				updateShareIntent(menu);
			}
			
			// update the menu item states
			updateNavigationItems(menu, activity);
		} else if (id == R.id.action_content_unread) {
			// mark as unread
			appState.getCurrentItem().setRead(false);
			// Marking an item unread saves the whole current feed to persist the flag.
			appState.getCurrentFeed().save(context);
		} else if (id == R.id.action_content_abuse) {
			// report abuse
			try {
				// Any failure to open the page, including no app to handle the link, shows an
				// error dialog instead.
				final Uri url = Uri.parse("http://www.newsreader.example/abuse.html?feed=" + Uri.encode(appState.getCurrentFeed().getLink()));
				final Intent intent = new Intent(Intent.ACTION_VIEW, url);
				activity.startActivity(intent);
			} catch (Exception e) {
				final Resources res = activity.getResources();
				new AlertDialog.Builder(activity)
					.setTitle(res.getString(R.string.error))
					.setMessage(res.getString(R.string.content_link_open_error))
					.show();
			}
		} else if (id == R.id.action_settings) {
			// show the settings screen
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		} else if (id == R.id.action_info) {
			// show the info screen
			activity.startActivity(new Intent(activity, InformationActivity.class));
		} else if (id == android.R.id.home) {
			// up navigation -> back
			activity.onBackPressed();
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Updates the contents menu share action provider.
	 */
	public void updateShareIntent(final Menu menu) {
		// get the current item
		final FeedItem node = appState.getCurrentItem();
		// Without a current item nothing is set, and any earlier share intent stays.
		if (node != null) {
			final Intent shareIntent = new Intent();
	        shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.putExtra(Intent.EXTRA_TEXT, node.getLink());
	        shareIntent.setType("text/plain");

	        try {
	        	final MenuItem item = menu.findItem(R.id.action_content_share);
	        	((ShareActionProvider)MenuItemCompat.getActionProvider(item)).setShareIntent(shareIntent);
	        } catch (Exception e) {
	        	// A missing share item or provider is only logged at verbose level.
	        	Log.v("MenuManager", "Error while setting the menu share intent", e);
	        }
		}
	}
	
	public void updateReadMenuItems(final Menu menu) {
		// Exactly one of the pair is visible: hide while read items are shown, show otherwise.
		// Nothing changes if either item is missing.
		final MenuItem hideRead = menu.findItem(R.id.action_hide_read);
		final MenuItem showRead = menu.findItem(R.id.action_show_read);
		final Resources resources = context.getResources();
		final boolean show = AppPreferences.getInstance(context).isShowReadItems();
		
		// check the references
		if (hideRead != null && showRead != null && resources != null) {
			// set the visible state
			hideRead.setVisible(show);
			showRead.setVisible(!show);
		}
	}
	
	/**
	 * Updates the enabled state of the navigation items.
	 */
	public void updateNavigationItems(final Menu menu, final Context context) {
		// set the enabled state of the next node
		final MenuItem nextMenuItem = menu.findItem(R.id.action_content_next);
		// Menus without these items are skipped, so both the regular and large content menus can
		// use this.
		if (nextMenuItem != null) {
			nextMenuItem.setEnabled(appState.hasPreviousItem(context));
		}
		
		// set the enabled state of the prev node
		final MenuItem prevMenuItem = menu.findItem(R.id.action_content_prev);
		if (prevMenuItem != null) {
			prevMenuItem.setEnabled(appState.hasNextItem(context));
		}
	}
}

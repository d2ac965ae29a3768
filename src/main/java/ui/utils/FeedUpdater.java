/*
 * Refreshes one feed or all feeds from the network behind a non-cancelable progress dialog. Both
 * entry points first check connectivity and, without a network, only show an error dialog and
 * start no task. Otherwise an AsyncTask keeps the screen on and shows the dialog in onPreExecute,
 * runs the FeedsManager update in the background, and in onPostExecute clears the screen-on flag
 * and dismisses the dialog. The flag is set and cleared only when the context is an Activity,
 * because only then is there a window to flag.
 */
package ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.WindowManager;

import app.dortetor.FeedsManager;
import app.feed2.Channel;
import app.feed.NetworkUtils;

import eu.incomedia.dortetor.R;

public class FeedUpdater {
	/**
	 * Updates the given feed.
	 */
	public static void updateFeed(final Channel channel, final Context context) {
		// check if we have a network connection
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// display an error 
			final Resources resources = context.getResources();
			new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.feed_update_error_title))
				.setMessage(resources.getString(R.string.feed_update_error_description))
				.show();
		} else {
			// progress dialog
			final ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.loading));
			// Not cancelable, so the user cannot dismiss it while the update runs; only
			// finishUpdate closes it.
			dialog.setCancelable(false);
			
			class UpdateTask extends AsyncTask<Channel, Void, Boolean> {
				@Override
				protected Boolean doInBackground(final Channel[] params) {
					// Runs on a background thread; params[0] is the channel passed to execute.
					return updateChannel(params);
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					finishUpdate(result);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// keep the screen on
					if (context instanceof Activity) {
						((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					// show the progress dialog
					dialog.show();
				}
				
				protected Boolean updateChannel(final Channel... params) {
					// The returned Boolean reaches finishUpdate, which does not branch on it, so
					// success and failure end the same way.
					return FeedsManager.getInstance(context).updateFeed(params[0], true, context);
				}
				
				protected void finishUpdate(final Boolean result) {
					super.onPostExecute(result);

					// allow the screen to turn off again
					if (context instanceof Activity) {
						((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					
					// Dismissing can throw once the dialog's window is gone, for example after the
					// activity was destroyed; the exception is swallowed so the task still ends.
					try {
						// close the dialog
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
			
			// call the task
			new UpdateTask().execute(channel);
		}
	}

	/**
	 * Updates all Feeds.
	 */
	public static void updateAllFeeds(final Context context) {
		// check if we have a network connection
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// display an error 
			final Resources resources = context.getResources();
			new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.feed_update_error_title))
				.setMessage(resources.getString(R.string.feed_update_error_description))
				.show();
		} else {
			// Here the dialog is a field created in onPreExecute, unlike the single-feed task,
			// which builds it before execute.
			class UpdateTask extends AsyncTask<String, Void, String> {
				// progress dialog
				private ProgressDialog dialog = null;
				
				@Override
				protected String doInBackground(String[] params) {
					return updateAll(params);
				}

				@Override
				protected void onPostExecute(final String result) {
					finishUpdate(result);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// keep the screen on
					if (context instanceof Activity) {
						((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					
					// show the progress dialog
					dialog = ProgressDialog.show(context,
							"",
							context.getResources().getString(R.string.loading),
							true,
							false);
					dialog.setCancelable(false);
				}
				
				protected String updateAll(final String... params) {
					// Always returns null; the String result type carries nothing.
					FeedsManager.getInstance(context).updateAllFeeds(true, false, context);
					return null;
				}
				
				protected void finishUpdate(final String result) {
					super.onPostExecute(result);
					
					// allow the screen to turn off again
					if (context instanceof Activity) {
						((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					
					try {
						// remove the progress dialog
						dialog.dismiss();
					} catch (Exception e) {
						// ignore
					}
				}			
			}
			
			// call the task
			new UpdateTask().execute();
		}
	}
}

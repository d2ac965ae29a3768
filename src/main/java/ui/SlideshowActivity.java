/*
 * Shows the images of the current feed item as swipeable pages, one fragment per image attachment,
 * built on demand by a state-saving pager adapter from the list FeedsManager holds for the current
 * item. Back and the up arrow step one page left and leave the activity only from the first page.
 */
package ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import app.dortetor.FeedsManager;
import app.feed2.Attachment;

import eu.incomedia.dortetor.R;

import java.util.List;

import ui.fragments.SlideshowFragment;
import ui.utils.UiUtils;

/**
 * Displays the image slideshow when viewing content with images.
 *
 */
public class SlideshowActivity extends AppCompatActivity {
	private ViewPager pager;
	
	/**
	 * Inflates the layout.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// configure the transitions
		UiUtils.setupWindowTransitions(getWindow());

		// configure the action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// setup the layout
		setContentView(R.layout.activity_slideshow);
		pager = (ViewPager)findViewById(R.id.slideshow_pager);
		// Requires a current item to be selected before this activity starts, since getImages() is
		// called on it directly.
		final SlideshowAdapter adapter = new SlideshowAdapter(getSupportFragmentManager(),
				FeedsManager.getInstance(this).getCurrentItem().getImages());
		pager.setAdapter(adapter);
	}
	
	/**
	 * The pager adapter.
	 *
	 */
	private class SlideshowAdapter extends FragmentStatePagerAdapter {
		private final List<Attachment> pages;
		
		SlideshowAdapter(final FragmentManager fm, final List<Attachment> pages) {
			super(fm);
			this.pages = pages;
		}

		// creates the page fragment for the given position
		@Override
		public Fragment getItem(final int position) {
			final SlideshowFragment fragment = new SlideshowFragment();
			// Each page gets only the URL of the attachment at its position, which runs from 0 to
			// getCount() - 1.
			fragment.setImageUrl(pages.get(position).getUrl());
			return fragment;
		}

		// the number of pages
		@Override
		public int getCount() {
			return pages.size();
		}
	}
	
	@Override
	public void onBackPressed() {
		// For example, on page 3 Back shows page 2; only page 0 lets the default handling finish
		// the activity.
		if (pager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
			// The up arrow behaves like Back, so it also walks back one page at a time instead of
			// leaving at once.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = false;
		}
		
		return result;
	}
}

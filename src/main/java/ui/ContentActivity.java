/*
 * Shows one item in a ContentFragment in portrait and swaps that fragment with a slide each time
 * FeedsManager reports a move to the next or previous item. It listens for those item changes only
 * between onResume and onPause. In landscape it opens FeedsActivity and finishes instead. On
 * creation it tints the screen from the current feed's palette when a feed is set. MenuManager
 * builds and handles the options menu.
 */
package ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import app.dortetor.FeedsManager;
import app.feed.ResultCallback;

import eu.incomedia.dortetor.R;

import ui.fragments.ContentFragment;
import ui.utils.MenuManager;
import ui.utils.UiUtils;

public class ContentActivity extends AppCompatActivity implements FeedsManager.OnItemChangedListener {

    private FeedsManager appManager;
    /**
     * Always the fragment currently in content_container; onItemChanged swaps the reference along
     * with the fragment so the next remove targets the one on screen.
     */
    private ContentFragment contentFragment;
    /**
     * Kept from onCreateOptionsMenu because MenuManager.onItemSelected is passed the whole menu,
     * not just the tapped item.
     */
    private Menu menu;
    private MenuManager menuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setupWindowTransitions(getWindow());

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("");

        setContentView(R.layout.activity_content);

        menuHelper = new MenuManager(this);

        appManager = FeedsManager.getInstance(this);
        contentFragment = new ContentFragment();
        // Only a fresh start adds a fragment; after recreation the framework has already restored
        // one, so that instance is looked up rather than adding a second.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_container, contentFragment)
                    .commit();
        } else {
            contentFragment = (ContentFragment) getFragmentManager().findFragmentById(R.id.content_container);
        }
        final ContentActivity activity = this;
        if (appManager.getCurrentFeed() != null) {
            appManager.getCurrentFeed().loadPalette(new ResultCallback() {
                @Override
                public void onResult(android.support.v7.graphics.Palette paletteResult) {
                    // A null palette leaves the default colours in place.
                    if (paletteResult != null)
                        UiUtils.applyPalette(paletteResult, activity);
                }
            }, this);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Below Lollipop the slide-back animation is applied here as an activity transition
        // override after the back press.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onItemChanged(final boolean isForward) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {


            // Forward: the new content enters from the right and the old exits to the left;
            // backward mirrors this.
            final int enterAnim = isForward ? R.animator.slide_in_right_objectanimator : R.animator.slide_in_left_objectanimator;
            final int exitAnim = isForward ? R.animator.slide_out_left_objectanimator : R.animator.slide_out_right_objectanimator;

            // Posting to the UI thread lets onItemChanged be called from any thread;
            // commitAllowingStateLoss does not throw if state was already saved, but then the
            // change may be lost on restore.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    transaction.setCustomAnimations(enterAnim, exitAnim);
                    transaction.remove(contentFragment);
                    contentFragment = new ContentFragment();
                    transaction.replace(R.id.content_container, contentFragment);
                    transaction.commitAllowingStateLoss();

                }
            });


        } else {
            // Moving forward, the old fragment slides toward the start edge while the new one
            // enters from the end edge, each over 250 ms.
            Slide slide = new Slide(isForward ? Gravity.START : Gravity.END);
            slide.setDuration(250);

            // The exit transition is set before the remove so that the removal plays it.
            contentFragment.setExitTransition(slide);
            transaction.remove(contentFragment);

            contentFragment = new ContentFragment();

            slide = new Slide(isForward ? Gravity.END : Gravity.START);
            slide.setDuration(250);

            contentFragment.setEnterTransition(slide);
            // Overlap lets the enter slide begin without waiting for the exit slide to finish.
            contentFragment.setAllowEnterTransitionOverlap(true);

            transaction.replace(R.id.content_container, contentFragment);

            // Unlike commitAllowingStateLoss in the pre-Lollipop branch, a plain commit throws if
            // the activity has already saved its state.
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return menuHelper.inflateContentMenu(menu, getMenuInflater(), this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        return menuHelper.onItemSelected(menu, item, this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Landscape is handled by FeedsActivity, so this activity hands over to it and ends
        // without registering for item changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startActivity(new Intent(this, FeedsActivity.class));
            finish();
        } else {
                appManager.addItemListener(this);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with addItemListener in onResume, so FeedsManager stops calling
        // this activity while it is paused.
        appManager.removeItemListener(this);
    }
}

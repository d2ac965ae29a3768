/*
 * Shows one image from a URL given through setImageUrl or restored from saved state. Once the view
 * exists, an AsyncTask shows the loading view and asks the shared ImageCache to load the bitmap.
 * When the cache calls back with a non-null bitmap, the work moves to the UI thread, which sets
 * the image and swaps the loading view for the content view. The URL is written back to the state
 * bundle so a recreated fragment can load it again.
 */
package ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.feed.ImageCache;
import app.feed.ImageCallback;

import eu.incomedia.dortetor.R;

public class SlideshowFragment extends Fragment {

    /**
     * Bundle key under which the URL is saved and restored.
     */
    private static String imageUrlKey = "image_url";
    private String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring here, in onCreateView, puts the URL in place before onViewCreated reads it to
        // start the load.
        if (savedInstanceState != null) {
            // restore values
            if (savedInstanceState.containsKey(imageUrlKey)) {
                this.imageUrl = savedInstanceState.getString(imageUrlKey);
            }
        }
        return inflater.inflate(R.layout.fragment_slideshow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageCache imageCache = ImageCache.getInstance(getActivity().getApplicationContext());
        final ImageView imageView = (ImageView) view.findViewById(R.id.slideshow_image);

        // load image
        new AsyncTask() {

            // Returns true when a load was requested and false for a null or empty URL. The bitmap
            // itself arrives later through the callback, not as this result.
            protected Boolean loadImage(String... strings) {
                String imageUrl = strings[0];
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // load async bitmap
                    imageCache.loadAsync(imageUrl, new ImageCallback() {

                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            // A null bitmap changes nothing, so the loading view stays visible.
                            if (bitmap != null) {
                                // wait for activity
                                Activity activity = getActivity();
                                // getActivity is null once the fragment is detached, and in that
                                // case the loaded bitmap is dropped.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // fill image
                                            imageView.setImageBitmap(bitmap);

                                            // The view is looked up again here because it may have
                                            // been destroyed while the image was loading.
                                            View view = getView();
                                            if (view != null) {
                                                View slideshowContent = view.findViewById(R.id.slideshow_content);
                                                if (slideshowContent != null) {
                                                    slideshowContent.setVisibility(View.VISIBLE);
                                                }
                                                View slideshowLoading = view.findViewById(R.id.slideshow_loading);
                                                if (slideshowLoading != null) {
                                                    slideshowLoading.setVisibility(View.GONE);
                                                }
                                            }
                                        }

                                    });
                                }
                            }
                        }

                    });
                    return true;
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // show progress
                View view = getView();
                if (view != null) {
                    View slideshowLoading = view.findViewById(R.id.slideshow_loading);
                    if (slideshowLoading != null) {
                        slideshowLoading.setVisibility(View.VISIBLE);
                    }
                    View slideshowContent = view.findViewById(R.id.slideshow_content);
                    if (slideshowContent != null) {
                        slideshowContent.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadImage((String[])objects);
            }

        }.execute(new String[]{imageUrl});
    }

    /**
     * Only affects a load if it is called before onViewCreated starts the task.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save values
        if (imageUrl != null && !imageUrl.isEmpty()) {
            outState.putString(imageUrlKey, imageUrl);
        }
    }

}

/*
 * Shows one feed item, taking the current channel and item from the shared FeedsManager once the
 * activity exists. It fills the header text, a position or unread counter and an HTML body in a
 * WebView. It shows a button for each kind of attachment the item has, then marks the item read
 * and saves it. Clicks come back to this fragment. The header opens the item link in another app,
 * the gallery button opens SlideshowActivity, and the video or sound button hands the first
 * attachment to a system viewer, falling back to MediaActivity. The field content keeps the shown
 * item for the click handling.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dortetor.FeedsManager;
import app.dortetor.AppPreferences;
import app.feed.FeedDateFormatter;
import app.feed.TextHelper;
import app.feed2.Attachment;
import app.feed2.Channel;
import app.feed2.FeedItem;

import eu.incomedia.dortetor.R;

import ui.MediaActivity;
import ui.SlideshowActivity;

@SuppressLint(value = { "SetJavaScriptEnabled" })
public class ContentFragment extends Fragment implements View.OnClickListener {

    // Stays null until showContent runs; the video and sound branches of onClick read their
    // attachment lists from it.
    private FeedItem content = null;
    private FeedsManager feedManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field because the header click in onClick reads the current item's link
        // through it again.
        feedManager = FeedsManager.getInstance(getActivity());
        Channel channel = feedManager.getCurrentFeed();
        FeedItem item = feedManager.getCurrentItem();
        // When either the channel or the item is missing, nothing is filled in and content stays
        // null.
        if (channel != null && item != null) {
            showContent(channel, item);
        }
    }

    public FeedItem getContent() {
        return content;
    }

    private void showContent(Channel channel, FeedItem item) {
        View view = getView();
        // With no view, only a log line is written, so the item is neither shown nor marked read.
        if (view == null) {
            Log.d(ContentFragment.class.getSimpleName(), "Null view");
        } else {
            final TextView itemCounter = (TextView) view.findViewById(R.id.item_counter);
            final WebView contentBody = (WebView) view.findViewById(R.id.content_body);
            final View progressBar = view.findViewById(R.id.content_progress_bar);
            TextView subTitle = (TextView) view.findViewById(R.id.content_sub_title);
            TextView dateTime = (TextView) view.findViewById(R.id.contentDateTime);
            View clickableLayout = view.findViewById(R.id.clickable_layout);
            Activity activity = getActivity();
            TextView title = (TextView) getView().findViewById(R.id.content_title);
            String subTitleText = "";
            WebSettings settings = contentBody.getSettings();
            Resources resources = getActivity().getResources();

            // The spinner appears only for a non-empty description and is hidden again in
            // onPageFinished; getDescription must not return null here or below.
            if (item.getDescription().length() > 0) {
                progressBar.setVisibility(View.VISIBLE);
            }

            content = item;

            // The subtitle becomes "<content_by> Ann <content_in> News" for author Ann in channel
            // News, or just "<content_in> News" when there is no author or author name.
            if (item.getAuthor() != null) {
                if (item.getAuthor().getName() != null) {
                    subTitleText = resources.getString(R.string.content_by) + " " +
                            item.getAuthor().getName() + " ";
                }
            }

            subTitleText += resources.getString(R.string.content_in) + " " + channel.getTitle();

            // With no update time, the date view keeps whatever text the layout gave it.
            if (item.getLastUpdated() != null) {
                FeedDateFormatter dateFormatter = FeedDateFormatter.getInstance();
                dateTime.setText(dateFormatter.formatDateTime(item.getLastUpdated()));
            }

            activity.setTitle(activity.getResources().getString(R.string.app_name));

            subTitle.setText(subTitleText);
            title.setText(TextHelper.trim(item.getTitle()));
            clickableLayout.setOnClickListener(this);

            // With read items shown, this is the 1-based position over the total, e.g. index 2 of
            // 10 items gives "3 / 10"; if indexOf returns -1 the text starts with "0". Otherwise
            // the unread count less one is shown. That count is taken before setRead runs at the
            // end of this method.
            if (AppPreferences.getInstance(getActivity()).isShowReadItems()) {
                itemCounter.setText((channel.getItems(getActivity()).indexOf(item) + 1) +
                        " / " + channel.countItems(getActivity(), false));
            } else {
                itemCounter.setText(getActivity().getResources().getString(R.string.still_unreaded, channel.countUnreadItems(getActivity()) - 1));
            }

            contentBody.setBackgroundColor(Color.TRANSPARENT);
            settings.setDefaultFontSize(14);
            settings.setDefaultTextEncodingName("utf-8");
            // Scripts in the item HTML stay off, although the class suppresses the lint warning
            // for enabling them.
            settings.setJavaScriptEnabled(false);
            settings.setLoadWithOverviewMode(true);

            contentBody.setWebChromeClient(new WebChromeClient());
            // This replaces the transparent background set above, so the WebView ends with black
            // at an alpha of 1 out of 255.
            contentBody.setBackgroundColor(Color.argb(1, 0, 0, 0));

            contentBody.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Resetting the layout params after each load lets the WebView's height wrap
                    // the loaded content while it fills the parent's width.
                    contentBody.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (!url.startsWith("//")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                    return false;
                }

                // API 24+ form of the same rule, testing the request's URL string.
                @TargetApi(24)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (!request.getUrl().toString().startsWith("//")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                    return false;
                }
            });

            // load protocol-relative image sources over http
            String description = item.getDescription().replace("src=\"//", "src=\"http://");
            // The HTML is loaded with no base URL, declared as UTF-8, to match the default
            // encoding set above.
            contentBody.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
            // Each media button is only made visible here when its attachment list is non-empty;
            // nothing in this method hides a button again.
            if (item.getImages().size() > 0) {
                Button button = (Button) view.findViewById(R.id.content_view_gallery_button);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }

            if (item.getVideos().size() > 0) {
                Button button = (Button) view.findViewById(R.id.content_view_video_button);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }

            if (item.getAudios().size() > 0) {
                Button button = (Button) view.findViewById(R.id.content_view_sound_button);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }

            // mark article as read
            item.setRead(true);
            // The read flag is saved every time an item is shown, not only the first time.
            item.save(getActivity());

        }
    }

    @Override
    public void onClick(View view) {
        // This listener is registered on the header layout and on the three media buttons set up
        // in showContent.
        switch (view.getId()) {

            case R.id.clickable_layout:
                try {
                    // The link comes from the manager's current item rather than from content. Any
                    // exception, such as a null link or no app to open it, shows an error dialog
                    // instead.
                    Uri uri = Uri.parse(feedManager.getCurrentItem().getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Resources resources = getActivity().getResources();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(resources.getString(R.string.error))
                            .setMessage(resources.getString(R.string.content_link_open_error))
                            .show();
                }
                break;

            case R.id.content_view_gallery_button:
                if (getActivity() != null) {
                    // No extras are passed, so the slideshow has to pick its images without help
                    // from this fragment.
                    Intent intent = new Intent(getActivity(), SlideshowActivity.class);
                    getActivity().startActivity(intent);
                }
                break;

            // Video and sound share one path; only the first attachment of the matching list is
            // opened.
            case R.id.content_view_video_button:
            case R.id.content_view_sound_button:
                if (getActivity() != null) {
                    Attachment attachment;

                    if (view.getId() == R.id.content_view_video_button) {
                        attachment = content.getVideos().get(0);
                    } else {
                        attachment = content.getAudios().get(0);
                    }

                    // A system viewer is tried first with the attachment's URL and MIME type. Only
                    // ActivityNotFoundException triggers the fallback to MediaActivity with the
                    // same data; other exceptions pass through.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(attachment.getUrl()), attachment.getType());
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(getActivity(), MediaActivity.class);
                        intent.setDataAndType(Uri.parse(attachment.getUrl()), attachment.getType());
                        getActivity().startActivity(intent);
                    }
                }
                break;
        }
    }

}

/*
 * Reads and writes plain text on the system clipboard. getText returns the text of the primary
 * clip's first item, or an empty string when there is no clip, the clip is not plain text, or the
 * item or its text is missing; setText replaces the primary clip with one plain-text item labelled
 * with the text itself.
 */
package ui.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
	public static String getText(final Context context) {
		// get the text
		String result = "";
		
		final ClipboardManager clipboard = ClipboardManager.class.cast(
				context.getSystemService(Context.CLIPBOARD_SERVICE));
		
		if (clipboard.hasPrimaryClip() == false) {
			result = "";
		} else {
			// check the primary clip
			final ClipData clipData = clipboard.getPrimaryClip();
			// A clip of another MIME type, such as a URI, yields an empty string.
			if (clipData == null || clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == false) {
				// the clip does not contain text
				result = "";
			} else {
				// check the item
				final ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
				if (item == null) {
					result = "";
				} else {
					// get the text
					final CharSequence text = item.getText();
					result = text == null ? "" : text.toString();
				}
			}
		}
		
		return result;
	}
	
	public static void setText(final Context context, final String text) {
		final ClipboardManager clipboard = ClipboardManager.class.cast(
				context.getSystemService(Context.CLIPBOARD_SERVICE));
		
		// add the items
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}

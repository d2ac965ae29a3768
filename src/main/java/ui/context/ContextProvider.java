package ui.context;

import android.content.Context;

/**
 * Gives background tasks the context their dialogs are shown in, usually the hosting activity.
 */
public interface ContextProvider {
    Context getContext();
}

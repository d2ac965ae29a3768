/*
 * Runs RegistrationManager's token refresh on the IntentService worker thread, once for each
 * queued intent, keeping the work off the main thread.
 */
package bl.services;

import android.app.IntentService;
import android.content.Intent;

import app.dortetor.RegistrationManager;

public class RegistrationIntentService extends IntentService {


    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RegistrationManager.getInstance(this).refreshToken(this);
    }


}

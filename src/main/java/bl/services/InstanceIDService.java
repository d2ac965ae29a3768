package bl.services;

import android.content.Intent;

public class InstanceIDService extends com.google.android.gms.iid.InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Token refresh work is handed to the registration service; nothing else happens
        // here.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}

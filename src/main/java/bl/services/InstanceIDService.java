package bl.services;

import android.content.Intent;

import app.dortetor.RegistrationManager;

public class InstanceIDService extends com.google.android.gms.iid.InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Token refresh work is handed to the RegistrationManager service; nothing else happens
        // here.
        startService(new Intent(this, RegistrationManager.class));
    }
}

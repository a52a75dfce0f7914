package com.ralvaza.kamapp.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the Authenticator of the account type com.ralvaza.kamapp (xml/authenticator).
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}

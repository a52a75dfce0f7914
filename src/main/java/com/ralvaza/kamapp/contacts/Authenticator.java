/*
 * Account authenticator for the system AccountManager. Adding an account returns an intent that
 * opens HomeActivity with the authenticator response attached. getAuthToken only echoes the
 * account name and a fixed account type string, with no token, and the other operations return
 * null.
 */
package com.ralvaza.kamapp.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvaza.kamapp.home.HomeActivity;

public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);

        // Kept for building the intent in addAccount
        mContext = context;
    }


    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType,
                             String authTokenType,
                             String[] requiredFeatures,
                             Bundle options) {

        // The response travels in the intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the
        // opened screen can report the result back to AccountManager.
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response);

        Bundle bundle = new Bundle();
        // Returning KEY_INTENT tells AccountManager to launch this intent instead of completing
        // the request here.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account,
                                     Bundle options) {
        return null;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account,
                               String authTokenType,
                               Bundle options) {

        final Bundle result = new Bundle();
        // The bundle carries no KEY_AUTHTOKEN, only the account name and the literal type
        // "account_type".
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "account_type");
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account,
                                    String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account,
                              String[] features) {
        return null;
    }

}

/*
 * Entry screen for the custom call and message actions shown on a contact in the phone book, told
 * apart by the intent's MIME type. It resolves the contact's lookup key from the data URI and
 * loads the ContactModel through ContactsSingleton. Once home is open, it either starts an
 * outgoing call or opens the chat with the linked server user. Without a lookup key it only opens
 * HomeActivity.
 */
package com.ralvaza.kamapp.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.utils.UtilsCalls;

public class OpenAppFromPhoneBookActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            if (getIntent().getType() != null) {
                String mime = getIntent().getType();
                if (mime.equals(getString(R.string.call_mime))) {
                    // CALL
                    Uri uri = getIntent().getData();
                    // The call path uses the intent's data URI as it is, unlike the message path
                    // below.
                    String realLookUpKey = ContactsSingleton.getInstance().getRealLookUpKeyForUri(uri, getActivity());
                    if (TextUtils.isEmpty(realLookUpKey)) {
                        openHomeActivity();
                    } else {
                        ContactsSingleton.getInstance().getContactWithLookUpKey(realLookUpKey, new ContactsSingleton.GetContact() {
                            @Override
                            public void getContact(ContactModel contactModel) {
                                // Home opens and this activity finishes before the call starts,
                                // and a null contact stops the flow there.
                                openHomeActivity();
                                if (contactModel != null) {
                                    // The outgoing call starts after a one-second delay posted
                                    // through a new Handler.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Replaces the server user's name with the phone-book
                                            // display name, so the call screen shows the locally
                                            // saved name.
                                            contactModel.userFromServer.name = contactModel.displayName;
                                            UtilsCalls.startOutgoingCall(getActivity(), contactModel.userFromServer, false);
                                        }
                                    }, 1000L);
                                }
                            }
                        });
                    }
                } else if (mime.equals(getString(R.string.message_mime))) {
                    // MESSAGE
                    Uri incorrectLookUpUri = getIntent().getData();
                    // Turns the incoming data URI into a contact lookup URI before the key is
                    // extracted.
                    Uri uri = ContactsContract.Contacts.getLookupUri(getActivity().getContentResolver(), incorrectLookUpUri);
                    String realLookUpKey = ContactsSingleton.getInstance().getRealLookUpKeyForUri(uri, getActivity());
                    if (TextUtils.isEmpty(realLookUpKey)) {
                        openHomeActivity();
                    } else {
                        ContactsSingleton.getInstance().getContactWithLookUpKey(realLookUpKey, new ContactsSingleton.GetContact() {
                            @Override
                            public void getContact(ContactModel contactModel) {
                                openHomeActivity();
                                if (contactModel != null) {
                                    contactModel.userFromServer.name = contactModel.displayName;
                                    ChatActivity.startChatActivityWithTargetUser(getActivity(), contactModel.userFromServer, null, null, false, null);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing HomeActivity in its task, NEW_TASK allows
     * the launch, and finish removes this entry screen.
     */
    private void openHomeActivity() {
        Intent homeScreenIntent = new Intent(getActivity(), HomeActivity.class);
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeScreenIntent);
        finish();
    }
}

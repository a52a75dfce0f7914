/*
 * Wraps the app's default SharedPreferences with typed getters and setters, named accessors for
 * session, profile, passcode, permission and keyboard values, and a JSON-encoded sticker click
 * counter. Every writer opens its own editor and calls apply, so the in-memory value changes at
 * once while the disk write happens later. A multi-key setter such as setUserData is therefore
 * several separate commits. Each reader falls back to a fixed default when its key is absent. The
 * two sign-out paths also empty the stored contacts and the favorites held by ContactsSingleton.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.models.Sticker;
import com.ralvaza.kamapp.models.StickerCategory;
import com.ralvaza.kamapp.models.UserModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import timber.log.Timber;

public class Preferences {
    /**
     * The context's default preferences file, which Android hands out as one shared instance per
     * process, so values written through one Preferences object are seen by every other.
     */
    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getCustomString(String key) {
        // An absent key yields an empty string, so a missing value looks the same as a stored
        // empty one; getPrivateUUID checks hasPreferences first to return null instead.
        return sharedPreferences.getString(key, "");
    }

    public void setCustomString(String key, String value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.apply();
    }

    public Set<String> getCustomStringSet(String key) {
        // Returns null, not an empty set, when the key is absent; by the SharedPreferences
        // contract the returned set must not be modified, so copy it before changing it.
        return sharedPreferences.getStringSet(key, null);
    }

    public void setCustomStringSet(String key, Set<String> value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putStringSet(key, value);
        sharedPrefsEditor.apply();
    }

    public void setCustomBoolean(String key, boolean value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putBoolean(key, value);
        sharedPrefsEditor.apply();
    }

    public boolean getCustomBoolean(String key) {
        // False when the key is absent, which haveAskedForPermission and isPasscodeEnabled rely on
        // before anything has been stored.
        return sharedPreferences.getBoolean(key, false);
    }

    public void setCustomInt(String key, int value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putInt(key, value);
        sharedPrefsEditor.apply();
    }

    public int getCustomInt(String key) {
        // Returns -1 when absent, so getKeyboardHeight returns -1 until a height has been saved.
        return sharedPreferences.getInt(key, -1);
    }

    public void setCustomLong(String key, long value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putLong(key, value);
        sharedPrefsEditor.apply();
    }

    public Long getCustomLong(String key) {
        // Returns -1 when absent; the primitive long is boxed into the Long return type, so the
        // result is never null.
        return sharedPreferences.getLong(key, -1);
    }

    public void setCustomFloat(String key, float value) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putFloat(key, value);
        sharedPrefsEditor.apply();
    }

    public float getCustomFloat(String key) {
        try {
            // getFloat throws ClassCastException when the key holds another type; the fallback
            // then reads it as an int and widens it, so a stored int 3 comes back as 3.0.
            return sharedPreferences.getFloat(key, Float.valueOf(0));
        } catch (Exception e) {
            // value may have been stored as an int
            return sharedPreferences.getInt(key, 0);
        }
    }

    public void setToken(String token) {
        setCustomString("token", token);
    }

    public String getToken() {
        return getCustomString("token");
    }

    public void setPushToken(String pushToken) {
        setCustomString("push_token", pushToken);
    }

    public String getPushToken() {
        return getCustomString("push_token");
    }

    /**
     * Copies the profile fields into separate keys; the thumbnail and picture keys are written
     * only when the avatar and that image exist, so an earlier value stays in place otherwise.
     */
    public void setUserData(UserModel userModel) {

        setCustomString("_idUSER", userModel._id);
        setCustomString("user_idUSER", userModel.userid);
        setCustomString("nameUSER", userModel.name);
        setCustomLong("createdUSER", userModel.created);
        setCustomString("descriptionUSER", userModel.description);
        setCustomString("PHONE_NUMBER", userModel.phoneNumber);

        if (userModel.avatar != null && userModel.avatar.thumbnail != null) {
            setCustomString("thumbnailUSER", userModel.avatar.thumbnail.nameOnServer);
        }

        if (userModel.avatar != null && userModel.avatar.picture != null) {
            setCustomString("pictureUSER", userModel.avatar.picture.nameOnServer);
        }

    }

    /**
     * Unlike the UserModel overload, all four keys are written unconditionally, and a null
     * argument removes its key; id, creation time and phone number are left untouched.
     */
    public void setUserData(String name, String description, String thumbnail, String picture) {
        setCustomString("nameUSER", name);
        setCustomString("descriptionUSER", description);
        setCustomString("thumbnailUSER", thumbnail);
        setCustomString("pictureUSER", picture);
    }

    public void setUserImageData(String thumbnail, String picture) {
        setCustomString("thumbnailUSER", thumbnail);
        setCustomString("pictureUSER", picture);
    }

    public void signOut() {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        // Clears every key, including the push token, passcode and sticker counts, unlike
        // invalidToken.
        sharedPrefsEditor.clear().apply();

        ContactsJsonDB.removeAllContactsAsync(null);
        ContactsSingleton.getInstance().clearFavorites();

        // deleteInstanceId blocks on network I/O, so it runs on AsyncTask's shared background
        // executor; a failure is only logged and the local sign-out still stands.
        AsyncTask.execute(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                Timber.d("FIREBASE INSTANCE DELETE");
            } catch (IOException e) {
                e.printStackTrace();
                Timber.d("FIREBASE INSTANCE DELETE ERROR");
            }
        });
    }

    /**
     * Removes only the session and sign-up keys listed, plus the stored contacts; the push token,
     * passcode, profile fields and sticker counts remain.
     */
    public void invalidToken() {
        removePreference("SHA1_PASSWORD");
        removePreference("rememberMeUSER");
        removePreference("SIGN_UP_FLOW");
        removePreference("SIGN_UP_TEMP_FORMATTED_NUMBER");
        removePreference("token");
        removePreference("ORGANIZATION_ID_123123123");
        removePreference("PHONE_NUMBER");
        removePreference("LAST_TIME_CONTACT_SYNCED_TIMESTAMP");
        removePreference("FIRST_TIME_CONTACT_UPDATE");
        ContactsJsonDB.removeAllContactsAsync(null);
        ContactsSingleton.getInstance().clearFavorites();
    }

    public void setPasscode(boolean isActive, String passcode) {
        setCustomBoolean("PASSCODE_ENABLED", isActive);
        setCustomString("PASSCODE_STRING", passcode);
    }

    public boolean isPasscodeEnabled() {
        return getCustomBoolean("PASSCODE_ENABLED");
    }

    public String getPasscodeString() {
        return getCustomString("PASSCODE_STRING");
    }

    public void removePreference(String key) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.remove(key);
        sharedPrefsEditor.apply();
    }

    public void clear() {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.clear();
        sharedPrefsEditor.apply();
    }


    public boolean hasPreferences(String key) {
        return sharedPreferences.contains(key);
    }

    public String getPrivateUUID() {
        if (hasPreferences("PRIVATE_UUID")) {
            return getCustomString("PRIVATE_UUID");
        }
        return null;
    }

    public void setPrivateUUID(String privateUUID) {
        setCustomString("PRIVATE_UUID", privateUUID);
    }

    /**
     * Reads the JSON list, bumps the matching sticker's count or appends the sticker with a count
     * of one, then writes the whole list back. Matching uses Sticker's equals through contains and
     * indexOf. Example: with A stored at 3, clicking A stores A=4; clicking a new B appends B=1.
     * If the stored JSON fails to parse, the exception is printed and nothing is written, so that
     * click is lost.
     */
    public void increaseClickSticker(Sticker sticker) {
        String stickersStr = getStickersString();
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(stickersStr)) {
            try {
                StickerCategory category = gson.fromJson(stickersStr, StickerCategory.class);
                if (category.list.contains(sticker)) {
                    int index = category.list.indexOf(sticker);
                    category.list.get(index).timesClicked++;
                } else {
                    sticker.timesClicked = 1;
                    category.list.add(sticker);
                }
                setRecentStickers(gson.toJson(category));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            StickerCategory category = new StickerCategory();
            category.list = new ArrayList<>();
            sticker.timesClicked = 1;
            category.list.add(sticker);
            try {
                setRecentStickers(gson.toJson(category));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getStickersString() {
        // The same key literal is written by setRecentStickers; the two must stay in step.
        return sharedPreferences.getString("STICKERS_COUNT7", "");
    }

    public StickerCategory getStickersLikeObject() {
        String stickersStr = getStickersString();
        // Returns null both when nothing is stored and, below, when parsing fails.
        if (TextUtils.isEmpty(stickersStr)) return null;
        Gson gson = new Gson();
        try {
            StickerCategory categ = gson.fromJson(stickersStr, StickerCategory.class);
            // most clicked stickers first
            Collections.sort(categ.list, new Comparator<Sticker>() {
                @Override
                public int compare(Sticker o1, Sticker o2) {
                    // Descending by count: stickers clicked 1, 4 and 2 times come out as 4, 2, 1.
                    return o2.timesClicked - o1.timesClicked;
                }
            });
            return categ;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public void setRecentStickers(String str) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putString("STICKERS_COUNT7", str);
        sharedPrefsEditor.apply();
    }

    public boolean haveAskedForPermission(String permissionName) {
        return getCustomBoolean(permissionName);
    }

    /**
     * Stores true under each permission name as its own key, sharing the key space with every
     * other preference.
     */
    public void markPermissionsAsAsked(String... permissionNames) {
        for (String permName: permissionNames){
            setCustomBoolean(permName, true);
        }
    }

    public void setContactsPermission(boolean status) {
        setCustomBoolean("contactsPermissionStatus", status);
    }

    public boolean getContactsPermission() {
        return getCustomBoolean("contactsPermissionStatus");
    }

    public void setKeyboardHeight(int keyboardHeight) {
        setCustomInt("keyboardHeight", keyboardHeight);
    }

    public int getKeyboardHeight() {
        return getCustomInt("keyboardHeight");
    }
}

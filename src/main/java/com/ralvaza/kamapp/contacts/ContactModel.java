/*
 * A phone-book contact, optionally linked to a server user, that can be passed between components
 * as a Parcel, sorted by name and shown in search results. Its identity is the server user id when
 * both contacts have one, and the lookup key otherwise. The nested comparator orders chats, not
 * contacts, with the newest last message first.
 */
package com.ralvaza.kamapp.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactModel extends BaseModel implements Parcelable, Comparable<ContactModel>, SearchAdapter.SearchableModel {
    /**
     * UI-only flags: they are not written to the parcel, and the transient modifier keeps them out
     * of Gson and Java serialization.
     */
    public transient boolean isSelected = false;
    public transient boolean areStatusUpdatesMuted = false;

    public long contactId;
    public String lookUpKey;
    public String displayName;
    public long timestamp;
    public List<PhoneModel> numbers;
    public boolean isFavorite;
    public UserModel userFromServer;

    public ArrayList<String> favoritesNumbers;
    public String favoritesNumbersInString;

    public ContactModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both together.
     */
    protected ContactModel(Parcel in) {
        contactId = in.readLong();
        lookUpKey = in.readString();
        displayName = in.readString();
        timestamp = in.readLong();
        numbers = in.createTypedArrayList(PhoneModel.CREATOR);
        isFavorite = in.readByte() != 0;
        userFromServer = in.readParcelable(UserModel.class.getClassLoader());
        favoritesNumbers = in.createStringArrayList();
        favoritesNumbersInString = in.readString();
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactModel that = (ContactModel) o;
        // The server id decides only when both contacts have a server user. If either lacks one,
        // lookUpKey decides, so a linked and an unlinked entry with the same key are equal.
        if (userFromServer != null && that.userFromServer != null) {
            return userFromServer._id != null ? userFromServer._id.equals(that.userFromServer._id) : that.userFromServer._id == null;
        }
        return lookUpKey != null ? lookUpKey.equals(that.lookUpKey) : that.lookUpKey == null;
    }

    @Override
    public int hashCode() {
        // equals may match on either the server user id or lookUpKey, so no single field gives
        // a hash that agrees with it; a constant keeps the equals/hashCode contract.
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(displayName).append(" - ").append(lookUpKey).append(": ");
        for (PhoneModel phone : numbers) {
            sb.append("\n").append(phone.formattedNumber + ", ").append(phone.number);
        }
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public int compareTo(@NonNull ContactModel another) {
        // Case and surrounding spaces are ignored, and the sign is flipped, so sorting gives
        // reverse alphabetical order. For example, "bob" against "Alice" compares "bob" to
        // "alice", gets a positive value and returns a negative one, putting bob first.
        String name1 = displayName.trim().toLowerCase();
        String name2 = another.displayName.trim().toLowerCase();
        return -name1.compareTo(name2);
    }

    public static class SortByDescendingTimeComparator implements Comparator<ChatsModel> {
        public int compare(ChatsModel first, ChatsModel second) {
            // A chat with no last message counts as time 0, so it sorts after any chat with a
            // positive created time. The result is negated so that larger times come first.
            long time1 = first.lastMessage != null ? first.lastMessage.created : 0;
            long time2 = second.lastMessage != null ? second.lastMessage.created : 0;
            return -Long.compare(time1, time2);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeString(lookUpKey);
        dest.writeString(displayName);
        dest.writeLong(timestamp);
        // The write order must mirror the Parcel constructor.
        dest.writeTypedList(numbers);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeParcelable(userFromServer, flags);
        dest.writeStringList(favoritesNumbers);
        dest.writeString(favoritesNumbersInString);
    }

    @Override
    public int getDefaultAvatarDrawable() {
        return R.drawable.ic_avatar_contact;
    }

    @Override
    public String getAvatarUrl() {
        // The avatar comes from the linked server user, not from the phone book.
        return Utils.getAvatarUrl(userFromServer);
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public long getTime() {
        // Contacts supply no time, icons or description to the shared list interface, so these
        // return -1 or null.
        return -1;
    }

    @Override
    public int getMediaIconDrawable() {
        return -1;
    }

    @Override
    public int getMessageStatusDrawable() {
        return -1;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSearchString() {
        // Search matches on the display name only.
        return displayName;
    }
}

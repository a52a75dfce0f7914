/*
 * Parcelable user record used to parse server data, to check privacy rules and to compare users
 * during sync. parseFromLinkedTree builds a user from a Gson map and falls back to the
 * setDefaultValue placeholders when _id is absent. The should-show methods combine this user's
 * privacy settings with the global PrivacyConfiguration and a contacts lookup. equals and hashCode
 * use the same five fields, while checkIfTwoModelsEqualsForSync compares only name, description
 * and avatar. writeToParcel and the protected Parcel constructor must keep the same field order.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.contacts.ContactsSingleton;

import java.util.List;

public class UserModel extends BaseModel implements Parcelable {
    public String _id;
    public String name;
    public String userid;
    public String password;
    public String description;
    public boolean isSenderInContacts;
    public long created;
    public long tokenGeneratedAt;
    public int status;
    public AvatarModel avatar;
    public int onlineStatus;
    public List<String> muted;
    public List<String> blocked;
    public PrivacyModel privacy;
    public String phoneNumber;
    public String displayName;
    public List<String> pushToken;
    public boolean isSelected;

    public String __myImageStringFromPreferences;

    public String myToken;

    @Override
    public String toString() {
        return "UserModel{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", userid='" + userid + '\'' +
                ", password='" + password + '\'' +
                ", description='" + description + '\'' +
                ", created=" + created +
                ", tokenGeneratedAt=" + tokenGeneratedAt +
                ", status=" + status +
                ", avatar=" + avatar +
                ", onlineStatus=" + onlineStatus +
                ", isSelected=" + isSelected +
                '}';
    }

    /**
     * Gson stores untyped JSON numbers as Double, so created, status and each image size are cast
     * to double and rounded, for example 1500.0 becomes 1500. Missing or null keys leave the field
     * at its Java default, and the map itself must be non-null.
     */
    public static UserModel parseFromLinkedTree(LinkedTreeMap linkedTreeMap) {
        UserModel userModel;

        // Without an _id the map counts as no user, and the method returns a placeholder model
        // from setDefaultValue rather than null.
        if (linkedTreeMap.get("_id") != null) {
            userModel = new UserModel();
            userModel._id = (String) linkedTreeMap.get("_id");
            if (linkedTreeMap.get("created") != null) {
                userModel.created = (long) Math.round(((double) linkedTreeMap.get("created")));
            }
            if (linkedTreeMap.get("description") != null) {
                userModel.description = (String) linkedTreeMap.get("description");
            }
            if (linkedTreeMap.get("name") != null) {
                userModel.name = (String) linkedTreeMap.get("name");
            }
            if (linkedTreeMap.get("status") != null) {
                userModel.status = (int) Math.round(((double) linkedTreeMap.get("status")));
            }
            if (linkedTreeMap.get("userid") != null) {
                userModel.userid = (String) linkedTreeMap.get("userid");
            }
            if (linkedTreeMap.get("phoneNumber") != null) {
                userModel.phoneNumber = (String) linkedTreeMap.get("phoneNumber");
            }
            if (linkedTreeMap.get("isSenderInContacts") != null) {
                // The value must be a JSON boolean, which Gson holds as a Boolean that is unboxed
                // here.
                userModel.isSenderInContacts = (boolean) linkedTreeMap.get("isSenderInContacts");
            }
            if (linkedTreeMap.get("avatar") != null) {
                // avatar must itself be a map; its thumbnail and picture entries are optional
                // nested maps.
                LinkedTreeMap avatarValue = (LinkedTreeMap) linkedTreeMap.get("avatar");
                LinkedTreeMap thumbnailValue = (LinkedTreeMap) avatarValue.get("thumbnail");
                LinkedTreeMap pictureValue = (LinkedTreeMap) avatarValue.get("picture");

                userModel.avatar = new AvatarModel();
                // picture gets an empty ImageAvatarModel first, so once avatar exists it is never
                // null in this method, even without a picture entry; a present picture entry
                // replaces it below.
                userModel.avatar.picture = new ImageAvatarModel();
                if (thumbnailValue != null) {
                    userModel.avatar.thumbnail = new ImageAvatarModel();
                    String originalName = (String) thumbnailValue.get("originalName");
                    // size must be present and numeric here, because unboxing a missing value
                    // throws; the string fields may be absent and then stay null.
                    long size = (long) Math.round(((double) thumbnailValue.get("size")));
                    String mimeType = (String) thumbnailValue.get("mimeType");
                    String nameOnServer = (String) thumbnailValue.get("nameOnServer");
                    userModel.avatar.thumbnail.nameOnServer = nameOnServer;
                    userModel.avatar.thumbnail.size = size;
                    userModel.avatar.thumbnail.originalName = originalName;
                    userModel.avatar.thumbnail.mimeType = mimeType;
                }
                if (pictureValue != null) {
                    userModel.avatar.picture = new ImageAvatarModel();
                    String originalName = (String) pictureValue.get("originalName");
                    long size = (long) Math.round(((double) pictureValue.get("size")));
                    String mimeType = (String) pictureValue.get("mimeType");
                    String nameOnServer = (String) pictureValue.get("nameOnServer");
                    userModel.avatar.picture.nameOnServer = nameOnServer;
                    userModel.avatar.picture.size = size;
                    userModel.avatar.picture.originalName = originalName;
                    userModel.avatar.picture.mimeType = mimeType;
                }
            }
        } else {
            userModel = new UserModel();
            userModel.setDefaultValue();
        }

        return userModel;
    }

    /**
     * Equality uses _id, name, userid, description and created, the same fields hashCode mixes, so
     * equal models hash alike; avatar, privacy and the other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Using getClass rather than instanceof means an instance of a subclass is never equal to
        // a plain UserModel.
        if (o == null || getClass() != o.getClass())
            return false;

        UserModel userModel = (UserModel) o;

        if (created != userModel.created)
            return false;
        if (_id != null ? !_id.equals(userModel._id) : userModel._id != null)
            return false;
        if (name != null ? !name.equals(userModel.name) : userModel.name != null)
            return false;
        if (userid != null ? !userid.equals(userModel.userid) : userModel.userid != null)
            return false;
        return !(description != null ? !description.equals(userModel.description) : userModel.description != null);

    }

    /**
     * Standard 31-multiplier combination in which a null field adds 0 and created is folded to an
     * int by XORing its high and low 32 bits, as Long.hashCode does.
     */
    @Override
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (userid != null ? userid.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (int) (created ^ (created >>> 32));
        return result;
    }

    /**
     * Outside the two shortcuts, the result is true when privacy.lastSeen is 2, the configuration
     * is 1 or 2, and serverId is in the contacts. Failing that, it needs privacy.lastSeen 1 or 2,
     * configuration 2 and isSenderInContacts. Example: privacy 2 and configuration 1 for a user
     * not in the contacts gives false, while privacy 1 and configuration 2 with isSenderInContacts
     * set gives true.
     */
    public boolean shouldShowLastSeen(String serverId) {
        PrivacyConfiguration privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();
        if (privacy == null) {
            // If no privacy module data send by server then show it.
            return true;
        } else {
            // This branch runs unless both values equal 1; when both are 1 the method returns true
            // at once.
            if (privacy.lastSeen != 1 || privacyConfiguration.lastSeen != 1) {
                if (privacy.lastSeen == 2 && (privacyConfiguration.lastSeen == 1 || privacyConfiguration.lastSeen == 2) && isInMyContactsList(serverId)) {
                    return true;
                } else {
                    return (privacy.lastSeen == 1 || privacy.lastSeen == 2) && privacyConfiguration.lastSeen == 2 && this.isSenderInContacts;
                }
            } else {
                return true;
            }
        }
    }


    /**
     * Should show profile picture when the show config flag was : ONLY MY CONTACTS, EVERYBODY
     *
     * @return true if should show otherwise return false
     */
    public boolean shouldShowProfilePicture() {
        // Returns true when privacy is null, when profilePhoto is 1, or when it is 2 and
        // isSenderInContacts is set; any other value, such as 0 or 3, returns false.
        if (this.privacy == null) {
            return true;
        } else if (this.privacy.profilePhoto == 1
                || (this.privacy.profilePhoto == 2 && this.isSenderInContacts)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as shouldShowProfilePicture, applied to privacy.about.
     */
    public boolean shouldShowAbout() {
        if (this.privacy == null) {
            return true;
        } else if (this.privacy.about == 1
                || (this.privacy.about == 2 && this.isSenderInContacts)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if the seen time is between allowed send time.
     */
    public boolean shouldShowReadReceipt(long seenTime) {
        // Both the global configuration and this user's privacy must pass, and each passes when
        // its readReceipt is -1, 0 or greater than seenTime. Unlike the other checks, a null
        // privacy returns false. Example: configuration 0, privacy.readReceipt 5000 and seenTime
        // 4000 give true; with seenTime 6000 the privacy test fails and the result is false.
        PrivacyConfiguration privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();
        if (privacyConfiguration.readReceipt == -1 // Show to everyone
                || privacyConfiguration.readReceipt == 0 // Show to everyone
                || privacyConfiguration.readReceipt > seenTime) {
            if (privacy != null
                    && (privacy.readReceipt == -1 // Show to everyone
                    || privacy.readReceipt == 0 // Show to everyone
                    || privacy.readReceipt > seenTime)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Any non-null contact returned for the id from the shared ContactsSingleton counts as
     * present; being static, it needs no UserModel instance.
     */
    public static boolean isInMyContactsList(String userServerId) {
        return ContactsSingleton.getInstance().getContactFromServerId(userServerId) != null;
    }

    /**
     * Leaves every field at its Java default, for example _id null and created 0, unlike
     * setDefaultValue.
     */
    public UserModel() {
    }

    /*
    Fills placeholder values when no user data is available.
     */
    public void setDefaultValue() {
        // _id "-1" is the value parseFromLinkedTree leaves on a user built from a map without _id.
        this._id = "-1";
        this.name = "No Name";
        this.userid = "Undefined";
        this.description = "Undefined";
        // created takes the current time, so two placeholder models made in different milliseconds
        // are not equal under equals.
        this.created = System.currentTimeMillis();
        this.status = 0;
        // Fields not set here, such as privacy, phoneNumber and muted, keep whatever they held
        // before the call.
        this.avatar = null;
        this.onlineStatus = 0;
        this.isSelected = false;
    }


    /*
        Check first and second avatar, name and description be equal.
     */
    public static boolean checkIfTwoModelsEqualsForSync(UserModel first, UserModel second) {
        // Both arguments must be non-null; only the field comparisons handle null. avatar is
        // compared through AvatarModel's equals, and ids and timestamps are not checked.
        if (first.description != null ? !first.description.equals(second.description) : second.description != null)
            return false;
        if (first.name != null ? !first.name.equals(second.name) : second.name != null)
            return false;
        if (first.avatar != null ? !first.avatar.equals(second.avatar) : second.avatar != null)
            return false;

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field declared in this class is written in declaration order, with each boolean stored
     * as a single byte; a null string list is written so that createStringArrayList returns null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.name);
        dest.writeString(this.userid);
        dest.writeString(this.password);
        dest.writeString(this.description);
        dest.writeByte(this.isSenderInContacts ? (byte) 1 : (byte) 0);
        dest.writeLong(this.created);
        dest.writeLong(this.tokenGeneratedAt);
        dest.writeInt(this.status);
        // flags are passed on to nested parcelables; a null avatar or privacy is written as a null
        // marker.
        dest.writeParcelable(this.avatar, flags);
        dest.writeInt(this.onlineStatus);
        dest.writeStringList(this.muted);
        dest.writeStringList(this.blocked);
        dest.writeParcelable(this.privacy, flags);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.displayName);
        dest.writeStringList(this.pushToken);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeString(this.__myImageStringFromPreferences);
        dest.writeString(this.myToken);
    }

    /**
     * Reads must match writeToParcel one for one, because adding or reordering a field on only one
     * side shifts every later read.
     */
    protected UserModel(Parcel in) {
        this._id = in.readString();
        this.name = in.readString();
        this.userid = in.readString();
        this.password = in.readString();
        this.description = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        this.isSenderInContacts = in.readByte() != 0;
        this.created = in.readLong();
        this.tokenGeneratedAt = in.readLong();
        this.status = in.readInt();
        this.avatar = in.readParcelable(AvatarModel.class.getClassLoader());
        this.onlineStatus = in.readInt();
        this.muted = in.createStringArrayList();
        this.blocked = in.createStringArrayList();
        this.privacy = in.readParcelable(PrivacyModel.class.getClassLoader());
        this.phoneNumber = in.readString();
        this.displayName = in.readString();
        this.pushToken = in.createStringArrayList();
        this.isSelected = in.readByte() != 0;
        this.__myImageStringFromPreferences = in.readString();
        this.myToken = in.readString();
    }

    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            return new UserModel(source);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}

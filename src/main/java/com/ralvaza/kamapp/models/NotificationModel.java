/*
 * Holds the parts of a push notification, each delivered as its own JSON string.
 * generateFromStrings decodes each non-empty string with Gson into one of the nested classes and
 * copies roomId as is. The nested classes then convert themselves into the app's models
 * (UserModel, AvatarModel, FileModel, RoomModel, GroupModel) through their get...FromThisModel
 * methods. A part whose string is null or empty keeps its current value, which is null on a fresh
 * instance.
 */
package com.ralvaza.kamapp.models;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

public class NotificationModel implements Serializable {

    public From from;
    public Message message;
    public File file;
    public Location location;
    public String roomId;
    public Room room;
    public Group group;
    /**
     * Not set by generateFromStrings and not printed by toString, so callers must fill it
     * separately.
     */
    public long timestamp;

    @Override
    public String toString() {
        return "NotificationModel{" +
                "from=" + from +
                ", message=" + message +
                ", file=" + file +
                ", location=" + location +
                ", roomId='" + roomId + '\'' +
                ", room=" + room +
                ", group=" + group +
                '}';
    }

    /**
     * Each non-empty argument must be JSON that fits its nested class, or Gson throws while
     * parsing. The fields are independent, so the order of the steps does not matter. A new Gson
     * instance is built on every call.
     */
    public void generateFromStrings(String from, String message, String roomId,
                                    String file, String location, String room, String group) {
        Gson gson = new Gson();
        if(!TextUtils.isEmpty(from))
            this.from = gson.fromJson(from, From.class);
        if(!TextUtils.isEmpty(message))
            this.message = gson.fromJson(message, Message.class);
        // Unlike the other parts, roomId has no emptiness check, so a null or empty argument
        // overwrites any earlier value.
        this.roomId = roomId;
        if(!TextUtils.isEmpty(file))
            this.file = gson.fromJson(file, File.class);
        if(!TextUtils.isEmpty(location))
            this.location = gson.fromJson(location, Location.class);
        if(!TextUtils.isEmpty(room))
            this.room = gson.fromJson(room, Room.class);
        if(!TextUtils.isEmpty(group))
            this.group = gson.fromJson(group, Group.class);
    }

    public class From implements Serializable {
        public String id;
        public Avatar avatar;
        public long created;
        public String name;
        public String thumb;

        /**
         * Copies id, name and created, and builds the avatar through getAvatarModelFromThisModel,
         * so the result's avatar is never null. thumb is not copied.
         */
        public UserModel getUserModelFromThisModel() {
            UserModel userModel = new UserModel();
            userModel._id = this.id;
            userModel.name = this.name;
            userModel.created = this.created;
            userModel.avatar = this.getAvatarModelFromThisModel();

            return userModel;
        }

        /**
         * Always returns a new AvatarModel. If avatar is null, its thumbnail and picture stay at
         * their defaults. Otherwise each image that is present is copied field by field into a
         * fresh ImageAvatarModel, so the result shares no objects with this model.
         */
        public AvatarModel getAvatarModelFromThisModel() {
            AvatarModel avatar = new AvatarModel();

            if (this.avatar != null) {
                if (this.avatar.thumbnail != null) {
                    ImageAvatarModel thumbnail = new ImageAvatarModel();
                    thumbnail.mimeType = this.avatar.thumbnail.mimeType;
                    thumbnail.nameOnServer = this.avatar.thumbnail.nameOnServer;
                    thumbnail.originalName = this.avatar.thumbnail.originalName;
                    thumbnail.size = this.avatar.thumbnail.size;

                    avatar.thumbnail = thumbnail;
                }

                if (this.avatar.picture != null) {
                    ImageAvatarModel picture = new ImageAvatarModel();
                    picture.mimeType = this.avatar.picture.mimeType;
                    picture.nameOnServer = this.avatar.picture.nameOnServer;
                    picture.originalName = this.avatar.picture.originalName;
                    picture.size = this.avatar.picture.size;

                    avatar.picture = picture;
                }
            }

            return avatar;
        }
    }

    public class Avatar implements Serializable {
        public AvatarImage picture;
        public AvatarImage thumbnail;
    }

    public class AvatarImage implements Serializable {
        public String mimeType;
        public String nameOnServer;
        public String originalName;
        public long size;
    }

    public class Message implements Serializable {
        public String id;
        public String message;
        public int type;
        public long created;

        @Override
        public String toString() {
            return "Message{" +
                    "id='" + id + '\'' +
                    ", message='" + message + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    public class File implements Serializable {
        public FileDetails file;
        public FileDetails thumb;

        /**
         * Requires this.file to be non-null, since its fields are read without a check. thumb is
         * optional.
         */
        public FileModel getFileModelFromThisModel() {
            FileModel imageModel = new FileModel();

            FileModelDetails detailsFile = new FileModelDetails();
            detailsFile.name = this.file.name;
            // The long size becomes text; for example, 2048 becomes "2048".
            detailsFile.size = String.valueOf(this.file.size);
            detailsFile.id = this.file.id;
            detailsFile.mimeType = this.file.mimeType;
            detailsFile.duration = this.file.duration;

            imageModel.file = detailsFile;

            // Without a thumb, imageModel.thumb keeps its default. duration is copied only for the
            // main file, not for the thumb.
            if(this.thumb != null) {
                FileModelDetails detailsThumb = new FileModelDetails();
                detailsThumb.name = this.thumb.name;
                detailsThumb.size = String.valueOf(this.thumb.size);
                detailsThumb.id = this.thumb.id;
                detailsThumb.mimeType = this.thumb.mimeType;

                imageModel.thumb = detailsThumb;
            }

            return imageModel;
        }
    }

    public class FileDetails implements Serializable {
        public String name;
        public long size;
        public String id;
        public String mimeType;
        public float duration;
    }

    public class Location implements Serializable {
        public String lat;
        public String lng;

        @Override
        public String toString() {
            return "Location{" +
                    "lat='" + lat + '\'' +
                    ", lng='" + lng + '\'' +
                    '}';
        }
    }

    public class Room implements Serializable {
        public String id;
        public String name;
        public String thumb;
        public String owner;
        public long created;

        /**
         * Copies id, name, created and owner into a new RoomModel. thumb is not carried over.
         */
        public RoomModel getRoomModelFromThisModel() {
            RoomModel roomModel = new RoomModel();

            roomModel._id = this.id;
            roomModel.name = this.name;
            roomModel.created = this.created;
            roomModel.owner = this.owner;

            return roomModel;
        }
    }

    public class Group implements Serializable {
        public String id;
        public String name;
        public String thumb;
        public long created;

        /**
         * Copies id, name and created into a new GroupModel. thumb is not carried over.
         */
        public GroupModel getGroupModelFromThisModel() {
            GroupModel groupModel = new GroupModel();

            groupModel._id = this.id;
            groupModel.name = this.name;
            groupModel.created = this.created;

            return groupModel;
        }
    }
}

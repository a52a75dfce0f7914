/*
 * Checks that Message keeps its fields along each path the app moves it on: parsed from the
 * server's JSON, written back as Gson JSON for the database, parcelled inside a FavoriteModel, and
 * emitted as a send event. It also checks equality by localID and how a sent message takes over
 * the server's copy.
 */
package com.ralvaza.kamapp.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.ralvaza.kamapp.utils.EmitJsonCreator;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageTest {

    // a "newmessage" as the server sends it
    private static final String SERVER_JSON = "{\"_id\":\"m1\",\"localID\":\"L1\",\"userID\":\"u1\","
            + "\"roomID\":\"1-u1-u2\",\"type\":3,\"message\":\"Calle Mayor 1\",\"created\":1700000000000,"
            + "\"location\":{\"lat\":40.4,\"lng\":-3.7},\"user\":{\"_id\":\"u1\",\"name\":\"Ana\"},"
            + "\"seenBy\":[{\"at\":5,\"user\":\"u2\"}],\"deliveredTo\":[{\"at\":4,\"userId\":\"u2\"}],"
            + "\"sentTo\":[\"u2\"],\"file\":{\"file\":{\"id\":\"f1\",\"name\":\"a.jpg\",\"mimeType\":\"image/jpeg\"}}}";

    @Test
    public void serverMessageSurvivesTheDatabaseJsonAndAParcel() throws Exception {
        Gson gson = new Gson();
        Message message = gson.fromJson(SERVER_JSON, Message.class);
        message.localPath = "/media/a.jpg";
        message.isSelected = true;

        // MessageJsonDB keeps gson.toJson(message); screen state stays out, local paths stay in
        String stored = gson.toJson(message);
        // isSelected must not appear in the stored JSON, while localPath must survive.
        // yearOfCreated is expected back as -1 after the round trip.
        assertFalse(new JSONObject(stored).has("isSelected"));
        Message fromDb = gson.fromJson(stored, Message.class);
        assertEquals("/media/a.jpg", fromDb.localPath);
        assertEquals(-1, fromDb.yearOfCreated);

        // FavoriteModel parcels its message as intents carry it
        FavoriteModel favorite = new FavoriteModel();
        favorite.messageModel = fromDb;
        Parcel parcel = Parcel.obtain();
        favorite.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Message back = FavoriteModel.CREATOR.createFromParcel(parcel).messageModel;
        parcel.recycle();

        // back equals the parsed original. The field checks below confirm that the parcel carried
        // nested location, file, user, sentTo and the seen and delivered lists.
        assertTrue(back.equals(message));
        assertEquals("1-u1-u2", back.roomID);
        assertEquals(3, back.type);
        assertEquals(1700000000000L, back.created);
        assertEquals(-3.7, back.location.lng, 0);
        assertEquals("a.jpg", back.file.file.name);
        assertEquals("Ana", back.getUser().name);
        assertEquals(1, back.sentTo.size());
        assertTrue(back.isSeen() && back.isDelivered());
        assertTrue(back.isFromUser(message.getUser()));
    }

    @Test
    public void sentTextGoesOutEncryptedAndTakesTheServerCopy() throws Exception {
        Message sent = new Message();
        sent.localID = "L1";
        sent.type = 1;
        sent.status = 1;
        sent.isUploading = true;
        // The message is encrypted before it is emitted, as the app would hold it.
        // getDecryptedMessage must still give back "hola".
        sent.message = Cryptor.getInstance().encryptString("hola");

        JSONObject item = EmitJsonCreator.createEmitSendMessage(sent, new Gson());
        assertEquals("L1", item.getString("localID"));
        // isUploading is local upload state and must stay out of the emitted JSON.
        assertFalse(item.has("isUploading"));
        assertFalse(item.getString("message").contains("hola"));
        assertEquals("hola", sent.getDecryptedMessage());

        Message echo = new Gson().fromJson(SERVER_JSON, Message.class);
        // The server echo shares only localID L1 with sent, yet it is equal and has the same hash
        // code, while a message with L2 is not equal. Matching a returned message to the one sent
        // therefore rests on localID.
        assertTrue(sent.equals(echo));
        assertEquals(sent.hashCode(), echo.hashCode());
        Message other = new Message();
        other.localID = "L2";
        assertFalse(sent.equals(other));

        echo.status = 2;
        // copyMessage takes the server's _id, status and seen state, so sent now reads as seen.
        sent.copyMessage(echo);
        assertEquals("m1", sent._id);
        assertEquals(2, sent.status);
        assertTrue(sent.isSeen());
    }
}

/*
 * Drives the web-login QR scan from Home's menu against a local server. Frames are handed straight
 * to BarcodeCaptureActivity.onFrame. A code the server does not know brings up an error dialog,
 * while a code issued to the web client links the signed-in user to it and finishes the scanner.
 */
package com.ralvaza.kamapp.qrcode;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.ErrorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Kamapp Web login from Home's menu; the camera's preview frames are the device part. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    /** A 320×240 NV21 camera frame showing the QR code of text on white. */
    private static byte[] frameWithQrCode(String text) throws Exception {
        // NV21 holds width×height luma bytes followed by half as many interleaved chroma bytes, so
        // a 320×240 frame needs 115200 bytes. Luma 255 is white, and chroma 128 leaves it
        // uncoloured.
        int width = 320, height = 240;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The 200×200 code is centred, with (320−200)/2 = 60 columns and (240−200)/2 = 20 rows of
        // margin. Each dark module sets its luma byte to 0.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y)) frame[(y + 20) * width + x + 60] = 0;
        return frame;
    }

    @Test
    public void unknownCodeIsRefusedAndTheWebClientsCodeLinksTheUser() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            UserModel me = signedUpEarlier();
            HomeActivity home = next(launch(), HomeActivity.class);
            shadowOf(home).clickMenuItem(R.id.menuKamAppWeb);
            BarcodeCaptureActivity scanner = next(home, BarcodeCaptureActivity.class);
            View sending = scanner.findViewById(R.id.pbSendingCode);

            scanner.onFrame(new byte[320 * 240 * 3 / 2], 320, 240); // nothing to read: nothing sent
            assertFalse(sending.isShown());

            scanner.onFrame(frameWithQrCode("no-such-code"), 320, 240);
            Dialog refused = dialog();
            assertEquals(ErrorUtils.parseError(scanner.getResources(), 4000098), text(refused, R.id.tvMessage));
            // The negative button dismisses the refusal, and the scanner stays open for another
            // code.
            click(refused, R.id.btnNegative);
            assertFalse(scanner.isFinishing());

            // the web client asks for a code and shows it; the scan links this user to it
            String code = web(server, "qrcode/new").get("code").getAsString();
            // Once the scanned code is accepted the scanner finishes. The server's answer for that
            // code then names this user's id.
            scanner.onFrame(frameWithQrCode(code), 320, 240);
            waitFor(scanner::isFinishing);
            assertTrue(scanner.isFinishing());
            assertEquals(me._id, web(server, "qrcode/" + code).getAsJsonObject("user").get("_id").getAsString());
        }
    }

    /** The web client's requests: data of the answer. */
    private static JsonObject web(ServerStandIn server, String path) throws Exception {
        // Fetches baseUrl plus api/v2/ and the path with a plain GET, parses the body with Gson
        // and returns its data object. try-with-resources closes the reader.
        try (InputStreamReader in = new InputStreamReader(new URL(server.baseUrl() + "api/v2/" + path).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class).getAsJsonObject("data");
        }
    }
}

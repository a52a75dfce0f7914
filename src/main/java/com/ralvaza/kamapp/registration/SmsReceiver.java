/*
 * Turns incoming SMS broadcasts into in-app broadcasts: each PDU in the "pdus" extra becomes an
 * SmsMessage whose sender address and body are sent with action "SMS_RECEIVED", restricted by
 * setPackage to this app. Intents without extras or without "pdus" produce nothing.
 */
package com.ralvaza.kamapp.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String sender;
        String msg_body;
        if (extras != null) {
            if (extras.containsKey("pdus")) {
                Object[] pdus = (Object[]) extras.get("pdus");
                if (pdus != null) {
                    int part = 0;
                    for (Object pdu : pdus) {
                        SmsMessage smsMessage;
                        // On API 19 and above, each iteration takes the message for its own PDU. A multipart SMS
                        // therefore gives one broadcast per PDU, each carrying its own part.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                            // part advances with the loop, so it indexes the message for the
                            // current pdu; messages is rebuilt from the intent on each pass.
                            smsMessage = messages[part++];
                        } else {
                            // Below API 19 the raw byte[] PDU is decoded directly.
                            smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                        }
                        sender = smsMessage.getOriginatingAddress();
                        msg_body = smsMessage.getMessageBody();
                        // Sender and text travel as extras keyed "sender" and "msg_body".
                        context.sendBroadcast(new Intent("SMS_RECEIVED").setPackage(context.getPackageName()).putExtra("sender", sender).putExtra("msg_body", msg_body));
                    }
                }
            }
        }
    }
}

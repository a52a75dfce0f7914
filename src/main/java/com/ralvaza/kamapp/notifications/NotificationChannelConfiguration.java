package com.ralvaza.kamapp.notifications;

import java.io.Serializable;

public class NotificationChannelConfiguration implements Serializable {

    public boolean preview; // enable message preview
    public int vibrate; // vibration type, 0 turns vibration off
    public int popup; // select how will app react when new message arrives
    public int light; // light color, 0 turns the light off
    public String tone; // select tone that will be played when new message arrives
}

package com.ralvaza.kamapp.models.socket_models;

/**
 * Socket "device_blocked": the id of the device the server blocked.
 */
public class DeviceBlockedModelFromSocket {

    public String UUID;
}

package com.ralvaza.kamapp.models.post_models;

/**
 * Body of qrcode/use: the scanned code.
 */
public class QRCodePostModel {

    public String code;

    public QRCodePostModel(String code) {
        this.code = code;
    }
}

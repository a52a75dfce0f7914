/*
 * Shared code and time fields for the models; toString shows only code.
 */
package com.ralvaza.kamapp.models;

public class BaseModel {
    public int code;
    public long time;

    @Override
    public String toString() {
        return "BaseModel{" +
                "code=" + code +
                '}';
    }
}

/*
 * Response model carrying a single string payload in data, which toString prints.
 */
package com.ralvaza.kamapp.models;

public class TestApiModel extends BaseModel {

    public String data;

    @Override
    public String toString() {
        return "TestApiModel{" +
                ", data='" + data + '\'' +
                '}';
    }
}

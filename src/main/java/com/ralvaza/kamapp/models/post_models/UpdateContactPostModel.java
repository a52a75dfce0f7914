/*
 * Request body listing contacts, each entry pairing a user id with a display name; the caller's
 * list is held as given.
 */
package com.ralvaza.kamapp.models.post_models;

import java.util.List;

/**
 * Body of user/updateContacts: the phonebook name the user gave each contact.
 */
public class UpdateContactPostModel {

    public List<UpdateContactPostModelInside> contacts;

    public UpdateContactPostModel(List<UpdateContactPostModelInside> contacts) {
        this.contacts = contacts;
    }

    /**
     * Static nested so entries can be built without an outer instance; one entry per contact.
     */
    public static class UpdateContactPostModelInside {
        public String userId;
        public String name;

        public UpdateContactPostModelInside(String userId, String name) {
            this.userId = userId;
            this.name = name;
        }
    }
}

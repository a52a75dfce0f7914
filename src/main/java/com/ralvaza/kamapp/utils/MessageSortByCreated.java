/*
 * Orders Message objects by their created value in ascending order, and equal values compare as 0.
 */
package com.ralvaza.kamapp.utils;

import com.ralvaza.kamapp.models.Message;

import java.util.Comparator;

public class MessageSortByCreated implements Comparator<Message> {
    @Override
    public int compare(Message msgFirst, Message msgSec) {
        if (msgFirst.created > msgSec.created)
            return 1;
        else if (msgFirst.created < msgSec.created)
            return -1;
        else
            return 0;
    }
}

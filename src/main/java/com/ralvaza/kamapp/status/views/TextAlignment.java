/*
 * Source-only annotation for text alignment values; it declares no members.
 */
package com.ralvaza.kamapp.status.views;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TextAlignment {
}

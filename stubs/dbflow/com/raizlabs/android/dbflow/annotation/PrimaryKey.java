// Stand-in for DBFlow's @PrimaryKey: a marker; the checked-in *_Table adapters hold the key logic.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface PrimaryKey {

    boolean autoincrement() default false;
}

// Stand-in for DBFlow's @Table (DBFlow 4 is served by no registry): names a model's table and database.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /** The table name; empty means the class's simple name. */
    String name() default "";

    Class<?> database();
}

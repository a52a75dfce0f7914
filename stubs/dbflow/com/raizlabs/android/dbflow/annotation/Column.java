// Stand-in for DBFlow's @Column: a marker; the checked-in *_Table adapters map the columns.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Column {
}

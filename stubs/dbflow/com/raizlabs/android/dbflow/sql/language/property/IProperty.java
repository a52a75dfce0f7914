// Stand-in for DBFlow's IProperty: a column that queries can name.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {

    /** The quoted column name. */
    String getName();
}

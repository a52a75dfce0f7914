// Stand-in for DBFlow's Property: a typed column of a table; its methods build conditions.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

import java.util.Collection;

public class Property<T> implements IProperty {

    private final String name;

    public Property(Class<?> table, String columnName) {
        // This stub ignores the table argument; DBFlow's Property keeps it so the column can be
        // qualified with its table.
        this.name = QueryBuilder.quoteIfNeeded(columnName);
    }

    @Override
    public String getName() {
        return name;
    }

    public Operator<T> eq(T value) {
        return new Operator<>(name, " = ", value);
    }

    public Operator<T> is(T value) {
        return eq(value);
    }

    public Operator<T> isNot(T value) {
        return new Operator<>(name, " != ", value);
    }

    public Operator<T> in(Collection<T> values) {
        return new Operator<>(name, " IN ", values);
    }

    public Operator<T> isNull() {
        return new Operator<>(name, " IS NULL", null);
    }

    public Operator<T> lessThan(T value) {
        return new Operator<>(name, " < ", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return new Operator<>(name, " <= ", value);
    }

    public Operator<T> greaterThan(T value) {
        return new Operator<>(name, " > ", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return new Operator<>(name, " >= ", value);
    }

    public Operator<T> like(String pattern) {
        return new Operator<>(name, " LIKE ", pattern);
    }
}

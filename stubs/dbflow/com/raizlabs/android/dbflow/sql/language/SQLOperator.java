// Stand-in for DBFlow's SQLOperator: a condition that writes its SQL with '?' and collects the
// values to bind.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {

    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}

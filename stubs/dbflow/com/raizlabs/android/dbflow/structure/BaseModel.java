// Stand-in for DBFlow's BaseModel: a model saves and updates itself through its table's adapter.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel {

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> getModelAdapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }

    /** Updates the row when it exists, else inserts it. */
    public boolean save() {
        return getModelAdapter().getModelSaver().save(this);
    }

    /** Updates the row with this model's key; false when there is none. */
    public boolean update() {
        return getModelAdapter().getModelSaver().update(this);
    }
}

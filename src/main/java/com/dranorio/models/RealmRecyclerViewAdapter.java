package com.dranorio.models;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Base of the RecyclerView adapters that are built on the results of a Realm query.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    protected final RealmResults<T> adapterData;

    public RealmRecyclerViewAdapter(RealmResults<T> data) {
        this.adapterData = data;
    }
}

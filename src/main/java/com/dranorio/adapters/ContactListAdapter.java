/*
 * Lists contacts in a RecyclerView and narrows them by name prefix through Android's Filter.
 * moContactLists holds the full list and mDisplayedValues holds the rows currently bound, and both
 * start as the same list passed to the constructor. performFiltering builds the match list, and
 * publishResults swaps it into mDisplayedValues and redraws. getItemCount and onBindViewHolder
 * therefore follow the latest published result.
 */
package com.dranorio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.R;
import com.dranorio.models.ContactList;

import java.util.ArrayList;

/** Adapter per ricerca contatti */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> implements Filterable
{
    Context mContex;
    /**
     * Full list that each filtering pass starts from.
     */
    ArrayList<ContactList> moContactLists;
    /**
     * Rows currently shown; replaced by every published filter result.
     */
    ArrayList<ContactList> mDisplayedValues;

    public ContactListAdapter(Context aContex, ArrayList<ContactList> aoContactList)
    {
        mContex = aContex;
        moContactLists = aoContactList;
        mDisplayedValues = aoContactList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View moView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactlist_design, parent, false);
        return new ViewHolder(moView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position)
    {
        // position indexes mDisplayedValues, not the full list, so bound rows follow the current
        // filter.
        holder.mtxtContactName.setText(mDisplayedValues.get(position).getContactName());
        holder.mtxtContactNumber.setText(mDisplayedValues.get(position).getContactNumber());
    }

    @Override
    public int getItemCount() {
        return mDisplayedValues.size();
    }

    @Override
    public Filter getFilter()
    {
        Filter moFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The cast holds because performFiltering only stores ArrayList<ContactList> in
                // values. A full refresh is used because the row count can change arbitrarily.
                mDisplayedValues = (ArrayList<ContactList>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults moResults = new FilterResults();
                ArrayList<ContactList> moFilteredArrayNames = new ArrayList<>();

                // If the full list is null, it is rebuilt as a copy of the displayed rows.
                if (moContactLists == null)
                    moContactLists = new ArrayList<>(mDisplayedValues);
                // A null or empty query returns the full list itself, which restores every row.
                if (charSequence == null || charSequence.length() == 0)
                {
                    moResults.count = moContactLists.size();
                    moResults.values = moContactLists;
                }
                else
                {
                    // The query is lowercased once and each name below is lowercased too, so
                    // matching ignores case. For example, "ma" matches "Mario" and "MARTA" but not
                    // "Emma", because startsWith checks only the beginning.
                    charSequence = charSequence.toString().toLowerCase();

                    for (int i = 0; i < moContactLists.size(); i++)
                    {
                        String data = moContactLists.get(i).contactName;
                        if (data.toLowerCase().startsWith(charSequence.toString()))
                        {
                            // Each match is added as a new ContactList built from the name and
                            // number.
                            moFilteredArrayNames.add(new ContactList(moContactLists.get(i).contactName,moContactLists.get(i).contactNumber));
                        }
                    }

                    moResults.count = moFilteredArrayNames.size();
                    moResults.values = moFilteredArrayNames;
                }
                return moResults;
            }
        };
        return moFilter;
    }


    /**
     * Holds the name and number views found once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView mtxtContactName, mtxtContactNumber;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mtxtContactNumber = itemView.findViewById(R.id.txtContactNumber);
            mtxtContactName = itemView.findViewById(R.id.txtContactName);
        }
    }
}

/*
 * Shows a list of Business items as rows with name and address, and narrows that list by a typed
 * prefix. The first filter pass copies the shown list into originalValues, and every later pass
 * filters from that copy. Each result replaces displayedValues when it is published. getCount,
 * getItem and getView read displayedValues, not the list held by the ArrayAdapter superclass. Rows
 * are reused through a holder stored in each row's view tag, and getSeletedItem reads a row's
 * position back from that tag.
 */
package com.garsano.themagicturnfree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garsano.themagicturnfree.R;
import com.garsano.themagicturnfree._Global;
import com.garsano.themagicturnfree._Utility;
import com.garsano.themagicturnfree.data.Business;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<Business> implements Filterable {

    /**
     * Cache of one row's views, kept as that row's tag; position is rewritten on every bind so it
     * matches the item the row shows now.
     */
    public class SearchProductHolder {
        public TextView searcBusinessName;
        public TextView searchBusinessAddress;
        public TextView searchBusinessDistance;
        public int position;
    }

    /**
     * Created on the first getFilter call and reused afterwards, so filtering state carries over
     * between calls.
     */
    private Filter mFilter;
    /**
     * Null until the first filter pass; from then on it is the full list that every pass filters
     * from.
     */
    private List<Business> originalValues;
    /**
     * Starts as the constructor's own list, so adds made before any filtering change the caller's
     * list; after a filter pass it is a new list built by the filter.
     */
    private List<Business> displayedValues;
    private int layout;
    private Context context;
    /**
     * Holder of the row bound most recently; setCustomFonts reads this field, so it must be
     * assigned before that call.
     */
    private SearchProductHolder holder;


    /**
     * layout is the row resource that getView inflates; textViewResourceId is only passed on to
     * ArrayAdapter.
     */
    public SearchAdapter(Context context, ArrayList<Business> business, int layout, int textViewResourceId) {
        super(context, textViewResourceId, business);
        this.displayedValues = business;
        this.layout = layout;
        this.context = context;
    }

    /**
     * Before any filter pass the item joins the shown list. After one, it is appended to the
     * unfiltered snapshot and shown only after the next filter pass copies originalValues into
     * displayedValues.
     */
    public void add(Business object) {
        if (originalValues == null) {
            displayedValues.add(object);
        } else {
            originalValues.add(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayedValues.size();
    }

    @Override
    public Business getItem(int position) {
        return displayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same Business can get a different id
        // after a filter pass.
        return position;
    }

    public int getSeletedItem(View view) {
        // The view's tag holds the row's holder, which keeps the item position
        return ((SearchProductHolder) view.getTag()).position;
    }


    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // With no recycled row, inflate one and build its holder; otherwise take the holder back
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layout, null);

            holder = new SearchProductHolder();
            holder.searcBusinessName = (TextView) convertView.findViewById(R.id.tv_BusinessName);
            holder.searchBusinessAddress = (TextView) convertView.findViewById(R.id.tv_BusinessAddress);
            holder.searchBusinessDistance = (TextView) convertView.findViewById(R.id.tv_BusinessDistance);

            // Fonts are applied only when a row is inflated, because recycled rows keep the
            // typefaces they already have.
            setCustomFonts();

            convertView.setTag(holder);
        } else {
            holder = (SearchProductHolder) convertView.getTag();
        }

        // Stored so that getSeletedItem can map a clicked row back to its index in
        // displayedValues.
        holder.position = position;
        holder.searcBusinessName.setText(displayedValues.get(position).getBusinessName());
        holder.searchBusinessAddress.setText(displayedValues.get(position).getBusinessAddress());

        return convertView;

    }

    private void setCustomFonts() {
        _Utility.setFont(context, holder.searcBusinessName , _Global.FONT_BRANDON_MEDIUM);
        _Utility.setFont(context, holder.searchBusinessAddress , _Global.FONT_BRANDON_MEDIUM);
        _Utility.setFont(context, holder.searchBusinessDistance , _Global.FONT_BRANDON_MEDIUM);
    }


    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The copy is made only once, because later passes replace displayedValues and could
            // no longer see the items they filtered out.
            if (originalValues == null) {
                originalValues = new ArrayList<Business>(displayedValues); // saves the original data in originalValues
            }

            // A null or empty prefix returns a copy of the full snapshot, which brings every item
            // back.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Business> list = new ArrayList<Business>(originalValues);
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                // The loop runs over a copy, so items appended to originalValues during a pass do
                // not change it.
                ArrayList<Business> values = new ArrayList<Business>(originalValues);
                final int count = values.size();
                final ArrayList<Business> newValues = new ArrayList<Business>();

                for (int i = 0; i < count; i++) {
                    final Business value = values.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // The name must start with the prefix, or one of its space-separated words
                    // must. For example, "caf" matches "Café Roma" and "Old Cafe" (second word)
                    // but not "Bistrocafe".
                    if (!valueText.startsWith(prefixString)) {

                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                // Stops after the first matching word, so an item is added only
                                // once even if several of its words match.
                                break;
                            }
                        }
                    } else {
                        newValues.add(value);
                    }
                }


                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            //noinspection unchecked
            displayedValues = (List<Business>) results.values;
            // A non-empty result refreshes the list; an empty result calls
            // notifyDataSetInvalidated instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
}

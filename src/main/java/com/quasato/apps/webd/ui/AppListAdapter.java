package com.quasato.apps.webd.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView Adapter for displaying a list of apps
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * Viewholder for app list items
     */
    class ViewHolder {
        public ViewHolder() {
        }

        ImageView icon;
        TextView label;
    }

    List<AppInfo> items = new ArrayList<AppInfo>();
    /**
     * When non-null, it replaces items for getCount, getItem and getView. null means no filter is
     * applied.
     */
    List<AppInfo> filteredItems = null;
    private LayoutInflater layoutInflater;
    int defaultColor;
    int highlightColor;
    boolean highlight = false;

    /**
     * Create the instance
     *
     * @param context        the Context that uses this object
     * @param showHighlight  if true, the text is shown in the 'highlightColor' color,
     *                       otherwise in the 'defaultColor' color
     * @param highlightColor the text color used when highlighting
     * @param defaultColor   the text color used when not highlighting
     */
    public AppListAdapter(Context context, boolean showHighlight, int
            highlightColor, int defaultColor) {
        super();

        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.highlight = showHighlight;
        this.highlightColor = highlightColor;
        this.defaultColor = defaultColor;

        this.items.clear();
        this.filteredItems = null;


    }

    /**
     * Add an AppListItem to the list
     */
    public void addItem(AppInfo item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Checks whether the specified appId is contained by the list of items.
     *
     * @param appId the appId to check
     * @return true, if an AppListItem is in the list which matches the
     * specified appId
     */
    public boolean containsId(int appId) {
        boolean contains = false;

        // Linear scan on uid over the unfiltered items. Returns false for an empty list.
        for (AppInfo info : items) {
            if (info.getUid() == appId) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        if (filteredItems != null) {
            return filteredItems.size();
        } else {
            return items.size();
        }
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter'
     *                 s data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // Position -1 yields null. Other out-of-range positions throw from List.get.
        Object item = (position == -1) ? null : (filteredItems != null ?
                filteredItems.get(position) : items.get(position));
        return item;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set
     *                 whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     * You can either create a View manually or inflate it from an XML layout file.
     * When the View is inflated, the parent View (GridView, ListView...) will
     * apply layout parameters defined in the layout file. You can also specify
     * different layout parameters
     *
     * @param position    The position of the item within the adapter's data set of
     *                    the item whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     * @see android.widget.Adapter#getView(int, android.view.View, android.view
     * .ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the child views once per recycled row. Reused rows take them from
        // the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.app_list_item,
                    parent, false);
            // cache view fields into the holder
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            // associate the holder with the view for later lookup
            convertView.setTag(holder);
        } else {
            //get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }

        AppInfo properties = (AppInfo) getItem(position);

        holder.label.setText(properties.getLabel());
        // All rows share one colour, picked by the constructor flag.
        holder.label.setTextColor(highlight ? highlightColor : defaultColor);
        holder.icon.setImageDrawable(properties.getIcon());
        return convertView;

    }

    /**
     * Obtains the items in this AppListAdapter which have either been added via
     * the addItem method or via set setItems method.
     *
     * @return the items
     */
    public List<AppInfo> getItems() {
        // Returns the live list, not a copy. Changes made through it are not followed by
        // notifyDataSetChanged.
        return items;
    }

    /**
     * Clears an existing filter
     */
    public void clearFilter() {
        filteredItems = null;
        notifyDataSetChanged();
    }

    /**
     * @param targetItems the items to set
     */
    public void setItems(List<AppInfo> targetItems) {
        // Copies into the existing list, so references obtained from getItems stay valid. A null
        // argument just empties the list.
        items.clear();
        if (targetItems != null) {
            for (int i = 0; i < targetItems.size(); i++) {
                items.add(targetItems.get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the filtered items
     *
     * @param targetItems the targetItems to set
     */
    public void setFilteredItems(List<AppInfo> targetItems) {
        // Keeps the caller's list reference, so later changes to that list show on the next
        // redraw.
        this.filteredItems = targetItems;
        notifyDataSetChanged();
    }
}

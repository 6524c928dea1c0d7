/*
 * Supplies a grid view with one tile per list entry, inflating row_home_grid only when no recycled
 * row is passed in. It then sets the entry's icon resource and title.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.model.HomeMenuItem;

/**
 * Tiles of a home screen grid: each HomeMenuItem shows its icon over its title.
 */
public class HomeGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is untyped; getView casts each entry to HomeMenuItem, so an entry of any other type
     * fails with ClassCastException.
     */
    private ArrayList items;

    public HomeGridAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row already holds both views; only their contents are replaced.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.row_home_grid, parent, false);
        }
        HomeMenuItem item = (HomeMenuItem) items.get(position);
        ImageView iconView = row.findViewById(R.id.home_grid_icon);
        TextView titleView = row.findViewById(R.id.home_grid_title);
        iconView.setImageResource(item.getIconRes());
        titleView.setText(item.getTitle());
        return row;
    }
}

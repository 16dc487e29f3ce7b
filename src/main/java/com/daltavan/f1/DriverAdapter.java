/*
 * Builds one Android list row per TimingRow for a timing table. getView reuses a recycled row view
 * or inflates R.layout.row. It writes the rank and eight slot strings into fixed TextViews, and
 * colors each one by passing its flag byte through colorFor. The adapter's own drivers field is
 * read directly by index rather than through getItem.
 */
package com.daltavan.f1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DriverAdapter extends ArrayAdapter<TimingRow> {

    private Context context;
    /**
     * Same list reference handed to the superclass; getView indexes into it with the adapter
     * position.
     */
    private List<TimingRow> drivers;

    public DriverAdapter(Context context, int textViewResourceId, List<TimingRow> drivers){
        super(context, textViewResourceId, drivers);
        this.context=context;
        this.drivers=drivers;
    }

    // Maps a timing flag to its text color; unknown flags give transparent.
    public int colorFor(byte color){
        // Starts as transparent so flag 0, or any value outside 1 to 7, leaves the text drawn
        // invisibly.
        int colorCode = Color.TRANSPARENT;
        switch(color){
            case 1:
                colorCode=Color.WHITE;
                break;
            case 2:
                colorCode=Color.RED;
                break;
            case 3:
                colorCode=Color.GREEN;
                break;
            case 4:
                colorCode=Color.MAGENTA;
                break;
            case 5:
                colorCode=Color.BLUE;
                break;
            case 6:
                colorCode=Color.YELLOW;
                break;
            case 7:
                // The last case needs no break because the switch ends here.
                colorCode=Color.GRAY;
        }
        return colorCode;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        View view = contentView;
        // A null contentView means there is no recycled row to reuse, so a fresh one is inflated
        // without a parent.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) this.context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row, null);
        }

        // Position must lie within the list's size, or get throws IndexOutOfBoundsException.
        TimingRow row = drivers.get(position);

        // A null entry skips all filling, so the view is returned with whatever text it already
        // held.
        if (row != null) {
                TextView nameTextView = (TextView) view.findViewById(R.id.driverName);
                nameTextView.setText(row.getSlot1());
                nameTextView.setTextColor(colorFor(row.getSlot1Flag()));

                TextView positionTextView = (TextView) view.findViewById(R.id.driverPos);
                // Rank comes from the list index, not the row: position 0 shows "1". Its color
                // comes from the row's position flag.
                positionTextView.setText(Integer.toString(position + 1));
                positionTextView.setTextColor(colorFor(row.getPosition()));

                // View ids are offset by one from the getters, because getSlot1 already feeds the
                // name: view slot1 shows getSlot2, and so on up to slot7 showing getSlot8.
                TextView slot1TextView = (TextView) view.findViewById(R.id.slot1);
                slot1TextView.setText(row.getSlot2());
                slot1TextView.setTextColor(colorFor(row.getSlot2Flag()));

                TextView slot2TextView = (TextView) view.findViewById(R.id.slot2);
                slot2TextView.setText(row.getSlot3());
                slot2TextView.setTextColor(colorFor(row.getSlot3Flag()));

                TextView slot3TextView = (TextView) view.findViewById(R.id.slot3);
                slot3TextView.setText(row.getSlot4());
                slot3TextView.setTextColor(colorFor(row.getSlot4Flag()));

                TextView slot4TextView = (TextView) view.findViewById(R.id.slot4);
                slot4TextView.setText(row.getSlot5());
                slot4TextView.setTextColor(colorFor(row.getSlot5Flag()));

                TextView slot5TextView = (TextView) view.findViewById(R.id.slot5);
                slot5TextView.setText(row.getSlot6());
                slot5TextView.setTextColor(colorFor(row.getSlot6Flag()));

                TextView slot6TextView = (TextView) view.findViewById(R.id.slot6);
                slot6TextView.setText(row.getSlot7());
                slot6TextView.setTextColor(colorFor(row.getSlot7Flag()));

                TextView slot7TextView = (TextView) view.findViewById(R.id.slot7);
                slot7TextView.setText(row.getSlot8());
                slot7TextView.setTextColor(colorFor(row.getSlot8Flag()));
        }
        return view;
    }
}

/*
 * Builds list rows that pair each title with the preview image at the same position. The row
 * background uses the night-mode or day colour chosen at construction. Titles and images are
 * parallel arrays, so images needs at least as many entries as titles.
 */
package it.mm.android.relaxbeach;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PreviewAdapter extends ArrayAdapter<String> {

    private final String[] titles;
    private final Integer[] images;
    private final Activity activity;
    private final boolean nightMode;

    public PreviewAdapter(Activity context,
                          String[] values, Integer[] images, boolean nightMode) {
        super(context, R.layout.list_item_preview, values);
        this.activity = context;
        this.titles = values;
        this.images = images;
        this.nightMode = nightMode;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The recycled view argument is ignored, so each call inflates a fresh row.
        View rowView = inflater.inflate(R.layout.list_item_preview, null, true);

        View bg = rowView.findViewById(R.id.bgPreview);
        TextView titleTextView = rowView.findViewById(R.id.tvPreview);
        ImageView imageView = rowView.findViewById(R.id.ivPreview);

        bg.setBackgroundResource(nightMode ? R.color.nm_titleBackground : R.color.titleBackground);
        titleTextView.setText(titles[position]);
        imageView.setImageResource(images[position]);
        return rowView;
    }
}

/*
 * Shows the rows of an info table as styled text rows in a single-group expandable list, with the
 * group header hidden and kept expanded. setData supplies the table and rows; the first call
 * creates the adapter and later calls refresh it. setColors, setFont and setFontSize store styling
 * that the adapter applies only when it inflates a new row view. Rows that were inflated earlier
 * keep the styling they were given.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.model.InfoTable;
import co.branotec.model.InfoTableData;

import java.util.ArrayList;
import java.util.List;

public class InfoTableView extends ExpandableListView {

    private Context context;
    private InfoTable table;
    /**
     * Children of the single group; setData may set this to null, which getChildrenCount treats as
     * no rows.
     */
    private List<InfoTableData> rows = new ArrayList<>();
    private BaseExpandableListAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Null keeps the typeface from the row layout.
     */
    private Typeface fontTypeface;
    private int blockWidth;
    /**
     * Text size in pixels for title and value; subtitles use 3 px less.
     */
    private int fontSizePx;
    /**
     * Colour ints from setColors. Until setColors is called they are 0, which is fully
     * transparent.
     */
    private int titleColor;
    private int subtitleColor;
    private int dividerColor;
    private int valueColor;

    public InfoTableView(Context context, int blockWidth, int blockHeight) {
        super(context);
        this.context = context;
        this.blockWidth = blockWidth;

        inflater = LayoutInflater.from(this.context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Default child divider until setColors replaces it.
        setChildDivider(new ColorDrawable(Color.parseColor("#444444")));
        // Group divider taken from the platform white colour resource, one pixel high.
        setDivider(getResources().getDrawable(android.R.color.white));
        setDividerHeight(1);
    }

    public void setData(InfoTable table, List<InfoTableData> rows) {
        this.table = table;
        this.rows = rows;

        // The adapter reads table and rows straight from these fields, so later calls only need to
        // refresh it.
        if (adapter == null) {
            adapter = new InfoTableAdapter(this.context);
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each argument is a hex string without '#', for example "FF8800" parses as 0xFFFF8800. A
     * malformed string makes Color.parseColor throw IllegalArgumentException.
     */
    public void setColors(String titleColor, String subtitleColor, String valueColor, String dividerColor) {
        this.titleColor = Color.parseColor("#" + titleColor);
        this.subtitleColor = Color.parseColor("#" + subtitleColor);
        this.valueColor = Color.parseColor("#" + valueColor);
        this.dividerColor = Color.parseColor("#" + dividerColor);

        setChildDivider(new ColorDrawable(this.dividerColor));
        setDivider(getResources().getDrawable(android.R.color.white));
        setDividerHeight(1);
    }

    public void setFont(Typeface font) {
        fontTypeface = font;
    }

    /**
     * The first letter is capitalised and the name is mapped to an asset, so "abc" loads
     * fonts/Abc-Regular.ttf.
     */
    public void setFont(String font) {
        font = font.substring(0, 1).toUpperCase() + font.substring(1);
        fontTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font + "-Regular.ttf");
    }

    /**
     * The display metrics feed only the log lines. The size itself uses blockWidth alone: for
     * example, size 10 with a 500 px block gives (10 / 5) * 500 / 100 = 10 px. The cast requires
     * an Activity context.
     */
    public void setFontSize(int size) {
        DisplayMetrics realDisplayMetrics = getResources().getDisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(realDisplayMetrics);

        Log.i("TAG_DEBUG_FONT_SIZE", "REAL WIDTH: " + realDisplayMetrics.widthPixels);
        Log.i("TAG_DEBUG_FONT_SIZE", "BLOCK WIDTH: " + (blockWidth / realDisplayMetrics.density));

        fontSizePx = (int) ((size / 5f) * blockWidth / 100);

        Log.i("TAG_DEBUG_FONT_SIZE", "REAL FONT SIZE: " + fontSizePx);
    }

    private class InfoTableAdapter extends BaseExpandableListAdapter {

        public InfoTableAdapter(Context context) {}

        @Override
        public InfoTableData getChild(int groupPosition, int childPosition) {
            // The group position is ignored because there is only one group.
            return rows.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return rows.get(childPosition).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            RowHolder holder;

            // A new row view is inflated and styled once. Recycled views keep the typeface,
            // colours and sizes set here.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_building_directory_table, parent, false);
                holder = new RowHolder();
                convertView.findViewById(R.id.viewTitle);
                holder.titleView = convertView.findViewById(R.id.lblTitle);
                holder.subtitleView = convertView.findViewById(R.id.lblSubtitle);
                holder.subtitle2View = convertView.findViewById(R.id.lblSubtitle2);
                holder.subtitle3View = convertView.findViewById(R.id.lblSubtitle3);
                holder.valueView = convertView.findViewById(R.id.lblValue);

                if (fontTypeface != null) {
                    // Title and value are bold in the chosen font; the three subtitles are
                    // regular.
                    holder.titleView.setTypeface(fontTypeface, Typeface.BOLD);
                    holder.valueView.setTypeface(fontTypeface, Typeface.BOLD);
                    holder.subtitleView.setTypeface(fontTypeface);
                    holder.subtitle2View.setTypeface(fontTypeface);
                    holder.subtitle3View.setTypeface(fontTypeface);
                    holder.valueView.setTypeface(fontTypeface, Typeface.BOLD);
                }

                holder.titleView.setLineSpacing(0, 1.2f);

                holder.titleView.setTextColor(titleColor);
                holder.subtitleView.setTextColor(subtitleColor);
                holder.subtitle2View.setTextColor(subtitleColor);
                holder.subtitle3View.setTextColor(subtitleColor);
                holder.valueView.setTextColor(valueColor);

                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
                // For example, a fontSizePx of 20 gives 17 px subtitles.
                holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx - 3);
                holder.subtitle2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx - 3);
                holder.subtitle3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx - 3);
                holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // The holder goes into the tag on every bind, so a recycled view always carries it.
            convertView.setTag(holder);

            InfoTableData data = getChild(groupPosition, childPosition);
            holder.titleView.setText(data.getTitle());
            holder.subtitleView.setText(data.getSubtitle());
            holder.subtitle2View.setText(data.getSubtitle2());
            holder.subtitle3View.setText(data.getSubtitle3());
            holder.valueView.setText(data.getValue());

            // recycled rows may have been hidden before, so show them again when there is text
            if (data.getSubtitle() != null && !data.getSubtitle().equals("")) {
                holder.subtitleView.setText(data.getSubtitle());
                holder.subtitleView.setVisibility(VISIBLE);
            } else
                holder.subtitleView.setVisibility(GONE);

            if (data.getSubtitle2() != null && !data.getSubtitle2().equals("")) {
                holder.subtitle2View.setText(data.getSubtitle2());
                holder.subtitle2View.setVisibility(VISIBLE);
            } else
                holder.subtitle2View.setVisibility(GONE);

            if (data.getSubtitle3() != null && !data.getSubtitle3().equals("")) {
                holder.subtitle3View.setText(data.getSubtitle3());
                holder.subtitle3View.setVisibility(VISIBLE);
            } else
                holder.subtitle3View.setVisibility(GONE);

            holder.valueView.setText(data.getValue());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null rows list from setData shows as an empty group.
            if (rows == null)
                return 0;
            else
                return rows.size();
        }

        @Override
        public InfoTable getGroup(int groupPosition) {
            return table;
        }

        @Override
        public int getGroupCount() {
            // There is always exactly one group, the table itself.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Reads the table, so setData must have been given a non-null table before the list
            // asks for this.
            return table.getId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // the single group stays expanded and has no visible header
            // The group is expanded again each time its header is bound, so it cannot stay
            // collapsed.
            ((ExpandableListView) parent).expandGroup(groupPosition);

            // A blank view is returned as the header, so the group takes no visible space.
            return new View(context);
        }

        @Override
        public boolean hasStableIds() {
            // The ids from getChildId are not declared stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches a row's five text views so that binding a recycled row skips findViewById.
         */
        public class RowHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView subtitle2View;
            public TextView subtitle3View;
            public TextView valueView;
        }
    }
}

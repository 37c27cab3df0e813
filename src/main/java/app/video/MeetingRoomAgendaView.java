/*
 * Shows meeting-room agendas in an expandable list and filters them again each time a custom
 * broadcast arrives. setLayout, setColors, setFont and setFontSize configure the view, and
 * setRooms stores the rooms and runs one of two filters. groupAgendasByRoom keeps per-room copies
 * of agendas that have not ended in roomGroups, while collectAgendasByTime flattens them into
 * agendas sorted by start. Both filters install one of three adapters chosen from the layout mode;
 * in the auto mode they swap between the table and the single-agenda adapter depending on whether
 * exactly one agenda is visible. The adapters read the outer view's shared lists, modes, colors,
 * typeface and textSize, and the receiver registered in the constructor stays registered until
 * unregisterTimeReceiver is called.
 */
package app.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.MeetingRoom;
import co.branotec.model.MeetingRoomAgenda;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MeetingRoomAgendaView extends ExpandableListView {

    /**
     * The colors are parsed ARGB ints set by setColors and stay 0, which is fully transparent,
     * until it is called; rows read them only when they are first inflated.
     */
    private int titleColor;
    private int subtitleColor;
    private int agendaColor;
    private int roomColor;
    private int roomBackgroundColor;
    private int dividerColor;
    /**
     * Pixel size derived by setFontSize from the view width; rows use it and fixed offsets below
     * it, and it is 0 until setFontSize runs.
     */
    private int textSize;
    /**
     * Compared against single_column, multiple_column, multiple_column_auto_single and
     * single_agenda. It is dereferenced by setRooms and by every broadcast, so setLayout must be
     * called before either.
     */
    private String layoutMode;

    private Context context;
    private BaseExpandableListAdapter adapter;
    /**
     * Source rooms as passed to setRooms, kept by reference; the filters read them but never
     * remove agendas from their lists.
     */
    private List<MeetingRoom> rooms = new ArrayList<>();
    /**
     * Filtered room copies for the grouped display, each holding only its visible agendas; the
     * table and single-column adapters read it when displayMode is 1.
     */
    private List<MeetingRoom> roomGroups = new ArrayList<>();
    /**
     * Flat visible agendas sorted by start; the single-agenda adapter reads it, and so do the
     * other adapters when displayMode is not 1.
     */
    private List<MeetingRoomAgenda> agendas = new ArrayList<>();
    private Typeface typeface;
    private LayoutInflater inflater;
    private BroadcastReceiver timeReceiver;
    /**
     * A value of 1 limits agendas to those starting today; any other value keeps every agenda that
     * has not yet ended.
     */
    private int filterMode = 0;
    /**
     * A value of 1 groups by room unless the layout is single_agenda; any other value uses the
     * flat time-ordered list.
     */
    private int displayMode = 1;
    /**
     * Pixel width passed to the constructor; setFontSize scales the text from it.
     */
    private int width = 0;

    /**
     * Registers the receiver at once, so every instance must later be released with
     * unregisterTimeReceiver; the height argument is not used.
     */
    public MeetingRoomAgendaView(Context context, int width, int height) {
        super(context);

        this.context = context;
        this.width = width;
        this.inflater = LayoutInflater.from(this.context);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Default dividers; setColors replaces the child divider with the configured divider
        // color.
        setChildDivider(new ColorDrawable(Color.parseColor("#444444")));
        setDivider(getResources().getDrawable(android.R.color.white));
        setDividerHeight(1);

        timeReceiver = new TimeTickReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // The receiver reacts only to intents carrying this action string, so refreshes happen
        // only when that action is broadcast within the app.
        intentFilter.addAction("ZERO_SEC_BROADCAST_ACTION");

        // The context keeps a reference to the receiver, and through it to this view, until
        // unregisterTimeReceiver runs.
        this.context.registerReceiver(timeReceiver, intentFilter);
    }

    // Re-filters the agendas each time the app announces the start of a new minute.
    public class TimeTickReceiver extends BroadcastReceiver {
        /**
         * Routes exactly as setRooms does: grouped unless displayMode is not 1 or the layout is
         * single_agenda. Running the filter again drops agendas whose end has passed since the
         * previous broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG_DEBUG_ZERO_SEC", "HERE");
            if (displayMode == 1 && !layoutMode.equals("single_agenda")) {
                groupAgendasByRoom();
            } else {
                collectAgendasByTime();
            }
        }
    }

    /**
     * Call this once when the view is discarded; the platform throws IllegalArgumentException for
     * a receiver that is no longer registered.
     */
    public void unregisterTimeReceiver() {
        context.unregisterReceiver(timeReceiver);
    }

    /**
     * Builds per-room copies that hold only agendas that have not ended, optionally limited to
     * today, and counts them across all rooms. Then it either hands off to the single-agenda path
     * or installs or refreshes the grouped adapter when the shape of the groups changed.
     */
    private void groupAgendasByRoom() {

        List<MeetingRoom> visibleRooms = new ArrayList<>();
        int visibleAgendas = 0;

        // now is formatted and parsed back with seconds fixed at 00, so comparisons work at minute
        // precision. At 10:15:42 now becomes 10:15:00, and an agenda ending at 10:15 still passes
        // the not-before test below.
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The digits 00 are literal text in this pattern, so formatting always writes :00 and
        // parsing accepts only strings that end in :00.
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");

        String today = dateFormat.format(now);

        try {
            now = datetimeFormat.parse(datetimeFormat.format(now));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < rooms.size(); i++) {
            MeetingRoom meetingRoom = rooms.get(i);
            // The copy carries only id, uuid, name and description plus the filtered agendas, so
            // the source room's agenda list stays untouched.
            MeetingRoom copy = new MeetingRoom();
            copy.setId(meetingRoom.getId());
            copy.setUuid(meetingRoom.getUuid());
            copy.setName(meetingRoom.getName());
            copy.setDescription(meetingRoom.getDescription());

            List<MeetingRoomAgenda> tempAgendas = new ArrayList<>();
            for (int j = 0; j < rooms.get(i).getAgendas().size(); j++) {
                MeetingRoomAgenda meetingRoomAgenda = rooms.get(i).getAgendas().get(j);

                try {
                    // Start and end strings must match the pattern; an agenda whose start or end
                    // fails to parse is logged and skipped.
                    Date enddatetime = datetimeFormat.parse(meetingRoomAgenda.getEnddatetime());
                    Date startdatetime = datetimeFormat.parse(meetingRoomAgenda.getStartdatetime());
                    String startdate = dateFormat.format(startdatetime);

                    // An agenda is kept when it has not ended and, under filterMode 1, starts
                    // today. For example, an agenda that started yesterday and ends tomorrow is
                    // dropped under filterMode 1 and kept under filterMode 0.
                    if ((filterMode != 1 || today.equals(startdate)) && !enddatetime.before(now)) {
                        // This is a total over all rooms, and it decides the auto single-agenda
                        // switch below.
                        ++visibleAgendas;
                        tempAgendas.add(meetingRoomAgenda);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Rooms with no visible agenda are left out of the groups entirely, so group positions
            // shift when a room empties.
            if (tempAgendas.size() > 0) {
                copy.setAgendas(tempAgendas);
                visibleRooms.add(copy);
            }
        }

        // With exactly one visible agenda the auto layout switches to the single-agenda view. That
        // view reads the time-ordered list, not the room groups, which are cleared so that the
        // next grouped build refreshes.
        if (visibleAgendas == 1 && layoutMode.equals("multiple_column_auto_single")) {
            roomGroups = new ArrayList<>();
            collectAgendasByTime();
        } else {

            // Only rebuild when the room count or any room's agenda count changed.
            boolean needsRefresh = false;
            // An empty previous list always triggers a rebuild, so while nothing is visible every
            // call rebuilds and notifies.
            if (roomGroups == null || roomGroups.size() <= 0 || roomGroups.size() != visibleRooms.size()) {
                needsRefresh = true;
            } else {
                // Counts are compared position by position, which relies on the source rooms
                // keeping their order between calls.
                for (int i = 0; i < roomGroups.size(); i++) {
                    if (roomGroups.get(i).getAgendas().size() != visibleRooms.get(i).getAgendas().size()) {
                        needsRefresh = true;
                    }
                }
            }

            if (needsRefresh) {
                // The grouped view does not read the time-ordered list; it is cleared so that a
                // later single-agenda build refreshes.
                agendas = new ArrayList<>();
                // With no visible agenda the groups become empty and the adapter shows no rows.
                if (visibleAgendas == 0) {
                    roomGroups = new ArrayList<>();
                } else {
                    // A new list object replaces the old one, so the adapter sees the new groups
                    // on its next read.
                    roomGroups = new ArrayList<>();
                    for (int i = 0; i < visibleRooms.size(); i++) {
                        roomGroups.add(visibleRooms.get(i));
                    }
                }

                // First build: the adapter kind follows the layout mode. If the mode matches none
                // of the strings, adapter stays null, setAdapter receives null, and the next
                // rebuild tries again.
                if (adapter == null) {
                    if (layoutMode.equals("single_column")) {
                        adapter = new SingleColumnAdapter(context);
                    } else if (layoutMode.equals("multiple_column") || (layoutMode.equals("multiple_column_auto_single") && visibleAgendas != 1)) {
                        adapter = new TableAdapter(context);
                    } else if (layoutMode.equals("single_agenda") || (layoutMode.equals("multiple_column_auto_single") && visibleAgendas == 1)) {
                        // The single-agenda row fills the whole view, so list dividers are
                        // removed; only setColors restores them.
                        setDividerHeight(0);
                        setDivider(null);

                        adapter = new SingleAgendaAdapter(context);
                    }

                    setAdapter(adapter);
                } else {
                    // After the first build only the auto mode swaps adapters, because its choice
                    // depends on the current visible count; other modes keep their adapter and
                    // only notify it.
                    if (layoutMode.equals("multiple_column_auto_single")) {
                        if (visibleAgendas == 1) {
                            setDividerHeight(0);
                            setDivider(null);

                            adapter = new SingleAgendaAdapter(context);
                        } else {
                            adapter = new TableAdapter(context);
                        }

                        setAdapter(adapter);
                    }

                    // Makes the current adapter redraw its rows from the newly assigned lists.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Flattens every room's visible agendas into one list sorted by start, using the same
     * minute-precision filter as groupAgendasByRoom, then installs or refreshes the adapter. Each
     * kept agenda gets a room copy attached so that flat rows can still show a room name.
     */
    private void collectAgendasByTime() {

        List<MeetingRoomAgenda> visibleAgendas = new ArrayList<>();
        int visibleAgendasCount = 0;

        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");

        String today = dateFormat.format(now);
        try {
            now = datetimeFormat.parse(datetimeFormat.format(now));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < rooms.size(); i++) {
            MeetingRoom meetingRoom = rooms.get(i);
            // A fresh copy is made for each room on each call, and every kept agenda of that room
            // points to it.
            MeetingRoom copy = new MeetingRoom();
            copy.setId(meetingRoom.getId());
            copy.setUuid(meetingRoom.getUuid());
            copy.setName(meetingRoom.getName());
            copy.setDescription(meetingRoom.getDescription());

            for (int j = 0; j < rooms.get(i).getAgendas().size(); j++) {
                MeetingRoomAgenda meetingRoomAgenda = rooms.get(i).getAgendas().get(j);

                try {
                    Date enddatetime = datetimeFormat.parse(meetingRoomAgenda.getEnddatetime());
                    Date startdatetime = datetimeFormat.parse(meetingRoomAgenda.getStartdatetime());
                    String startdate = dateFormat.format(startdatetime);

                    if ((filterMode != 1 || today.equals(startdate)) && !enddatetime.before(now)) {
                        ++visibleAgendasCount;
                        // This writes into the source agenda object shared with the rooms list, so
                        // the room reference stays set on it after this call.
                        meetingRoomAgenda.setMeetingRoom(copy);
                        visibleAgendas.add(meetingRoomAgenda);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorts ascending by start. Starts were already parsed while filtering, so the catch is
        // not expected to run, and agendas with equal starts keep their room-then-list order
        // because Collections.sort is stable.
        Collections.sort(visibleAgendas, new Comparator<MeetingRoomAgenda>() {
            @Override
            public int compare(MeetingRoomAgenda o1, MeetingRoomAgenda o2) {
                try {
                    return datetimeFormat.parse(o1.getStartdatetime()).compareTo(datetimeFormat.parse(o2.getStartdatetime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });

        // Only rebuild when the sorted agenda ids differ from the shown ones.
        boolean needsRefresh = false;
        if (agendas == null || agendas.size() <= 0 || agendas.size() != visibleAgendas.size() || agendas.size() != visibleAgendas.size()) {
            needsRefresh = true;
        } else {
            for (int i = 0; i < agendas.size(); i++) {
                // Any differing id at the same position triggers a rebuild, so a reordering with
                // the same count also refreshes.
                if (agendas.get(i).getId() != visibleAgendas.get(i).getId()) {
                    needsRefresh = true;
                }
            }
        }

        if (needsRefresh) {
            // Zero visible agendas leaves an empty list, which the adapters show as no rows.
            if (visibleAgendasCount == 0) {
                agendas = new ArrayList<>();
            } else {
                agendas = new ArrayList<>();
                for (int i = 0; i < visibleAgendas.size(); i++) {
                    agendas.add(visibleAgendas.get(i));
                }

            }


            // Same selection as in groupAgendasByRoom, with the count from the time-ordered list
            // deciding the auto mode.
            if (adapter == null) {
                if (layoutMode.equals("single_column")) {
                    adapter = new SingleColumnAdapter(context);
                } else if (layoutMode.equals("multiple_column") || (layoutMode.equals("multiple_column_auto_single") && visibleAgendasCount != 1)) {
                    adapter = new TableAdapter(context);
                } else if (layoutMode.equals("single_agenda") || (layoutMode.equals("multiple_column_auto_single") && visibleAgendasCount == 1)) {
                    setDividerHeight(0);
                    setDivider(null);

                    adapter = new SingleAgendaAdapter(context);
                }

                setAdapter(adapter);
            } else {
                // In the auto mode a new adapter is created on every refresh, even when its kind
                // is unchanged.
                if (layoutMode.equals("multiple_column_auto_single")) {
                    if (visibleAgendasCount == 1) {
                        setDividerHeight(0);
                        setDivider(null);

                        adapter = new SingleAgendaAdapter(context);
                    } else {
                        adapter = new TableAdapter(context);
                    }

                    setAdapter(adapter);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each argument is a hex color without the leading hash, which is prepended here for
     * Color.parseColor; a malformed value throws IllegalArgumentException and leaves later colors
     * unset. Call it before rows are inflated, because rows read the colors only when they are
     * created.
     */
    public void setColors(String titleColor, String subtitleColor, String agendaColor,
                          String roomColor, String roomBackgroundColor, String dividerColor) {

        this.titleColor = Color.parseColor("#" + titleColor);
        this.subtitleColor = Color.parseColor("#" + subtitleColor);
        this.agendaColor = Color.parseColor("#" + agendaColor);
        this.roomColor = Color.parseColor("#" + roomColor);
        this.roomBackgroundColor = Color.parseColor("#" + roomBackgroundColor);
        this.dividerColor = Color.parseColor("#" + dividerColor);

        // Restores the list dividers, including after the single-agenda adapter removed them.
        setChildDivider(new ColorDrawable(this.dividerColor));
        setDivider(getResources().getDrawable(android.R.color.white));
        setDividerHeight(1);
    }

    /**
     * Stores the rooms and both modes and filters at once, so setLayout must already have been
     * called. Because the list is kept by reference, later changes to it are picked up on the next
     * broadcast.
     */
    public void setRooms(List<MeetingRoom> rooms, int filterMode, int displayMode) {
        this.rooms = rooms;
        this.filterMode = filterMode;
        this.displayMode = displayMode;

        if (this.displayMode != 1 || layoutMode.equals("single_agenda")) {
            collectAgendasByTime();
        } else {
            groupAgendasByRoom();
        }
    }

    /**
     * Applies only to rows inflated afterwards; while the typeface is null, rows keep the typeface
     * from their layout.
     */
    public void setFont(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Builds an asset path with the first letter upper-cased, so abc becomes
     * fonts/Abc-Regular.ttf. An empty name throws StringIndexOutOfBoundsException from substring.
     */
    public void setFont(String fontName) {
        String fontFamily = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);
        this.typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFamily + "-Regular.ttf");
    }

    /**
     * Sets textSize as a share of the constructor width, where fontSize divided by 5 is a
     * percentage. With width 1000 and fontSize 10 that is 2 percent, or 20 px; fontSize 3 gives
     * 0.6 percent, or 6 px. The context must be an Activity for the cast, and the metrics are only
     * logged.
     */
    public void setFontSize(int fontSize) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Float blockWidth = width / displayMetrics.density;

        Log.i("TAG_DEBUG_FONT_SIZE", "REAL WIDTH: " + displayMetrics.widthPixels);
        Log.i("TAG_DEBUG_FONT_SIZE", "BLOCK WIDTH: " + blockWidth);

        // This is float division, so fontSize 7 gives 1.4 percent rather than 1.
        Float percentOfWidth = Float.valueOf(fontSize) / 5;
        Float sizePx = width * percentOfWidth / 100;

        // The cast drops the fraction, so 0.6 percent of a width of 990 becomes 5 px rather than
        // 5.94.
        textSize = (int) sizePx.floatValue();

        Log.i("TAG_DEBUG_FONT_SIZE", "REAL FONT SIZE: " + textSize);
    }

    public void setLayout(String layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * Shows only the earliest visible agenda from the time-ordered list, inside one group that is
     * expanded whenever it is drawn.
     */
    private class SingleAgendaAdapter extends BaseExpandableListAdapter {

        /**
         * getChildView recomputes today for every row, so the constructor's value is only an
         * initial one.
         */
        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public SingleAgendaAdapter(Context context) {

            Date now = Calendar.getInstance().getTime();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Renders the day, the month abbreviation in the default locale and a trailing comma,
            // placed before the start time for agendas that do not start today.
            dayFormat = new SimpleDateFormat("dd MMM,");

            this.today = dateFormat.format(now);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Expanding the group from inside getGroupView keeps the only group open so its child is
         * laid out, and the returned empty View gives the group no visible header.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPosition);

            return new View(context);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // At most one child, even when several agendas are visible.
            return (agendas.size() > 0) ? 1 : 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (agendas.size() > 0) ? agendas.get(childPosition).getId() : 0;
        }

        @Override
        public MeetingRoomAgenda getChild(int groupPosition, int childPosition) {
            // This is always the first agenda, the one starting earliest, because
            // collectAgendasByTime sorts ascending.
            return (agendas.size() > 0) ? agendas.get(0) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * The single group has no room behind it, so rows take the room from the agenda.
         */
        @Override
        public MeetingRoom getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // There is one group even with no agendas; it then has no children.
            return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            ViewHolder vh;
            if (view == null) {
                view = inflater.inflate(R.layout.row_meeting_room_agenda_single_agenda, parent, false);

                // Before the first layout getHeight is 0, so the row keeps its layout-file height;
                // once the list has a height, the row takes all of it.
                if (!Double.isNaN(getHeight()) && getHeight() > 0) {
                    view.getLayoutParams().height = getHeight();
                }

                // Styling happens only for newly inflated rows; recycled rows keep the colors,
                // fonts and sizes they were created with.
                vh = new ViewHolder();
                vh.titleView = view.findViewById(R.id.lblTitle);
                vh.subtitleView = view.findViewById(R.id.lblSubtitle);
                vh.agendaView = view.findViewById(R.id.lblAgenda);
                vh.roomView = view.findViewById(R.id.lblRoom);

                if (typeface != null) {
                    vh.titleView.setTypeface(typeface, Typeface.BOLD);
                    vh.agendaView.setTypeface(typeface, Typeface.BOLD);

                    vh.subtitleView.setTypeface(typeface);
                    vh.agendaView.setTypeface(typeface);
                    vh.roomView.setTypeface(typeface);
                }

                vh.titleView.setLineSpacing(0, 1.2f);
                vh.titleView.setTextColor(titleColor);
                vh.subtitleView.setTextColor(subtitleColor);
                vh.agendaView.setTextColor(agendaColor);
                vh.roomView.setTextColor(roomColor);
                vh.roomView.setBackgroundColor(roomBackgroundColor);

                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // With textSize 20 the subtitle and room are 15 px. With textSize 8 the subtitle
                // becomes 3 px, while the room label is held at its 6 px floor.
                vh.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 5);
                vh.agendaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                vh.roomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((textSize - 5) < 6) ? 6 : textSize - 5);

            } else {
                // A recycled row reuses the holder stored in its tag instead of repeating the
                // findViewById lookups.
                vh = (ViewHolder) view.getTag();
            }
            view.setTag(vh);

            MeetingRoomAgenda meetingRoomAgenda = getChild(groupPosition, childPosition);


            vh.titleView.setText(meetingRoomAgenda.getTitle());
            // This depends on collectAgendasByTime having attached a room copy to the agenda.
            vh.roomView.setText(meetingRoomAgenda.getMeetingRoom().getName());

            // A null or empty subtitle removes the line from the layout instead of leaving a blank
            // gap.
            if (meetingRoomAgenda.getSubtitle() == null || meetingRoomAgenda.getSubtitle().equals(""))
                vh.subtitleView.setVisibility(View.GONE);
            else
                vh.subtitleView.setVisibility(View.VISIBLE);

            vh.subtitleView.setText(meetingRoomAgenda.getSubtitle());


            // Recomputed for each row, so a display left running switches to time-only text when
            // the date changes.
            today = dateFormat.format(Calendar.getInstance().getTime());

            // getStartdate must use the yyyy-MM-dd form for this match. Agendas starting today
            // show only times, such as 09:00 : 10:00, and others are prefixed with the formatted
            // start date.
            if (meetingRoomAgenda.getStartdate().equals(today)) {
                vh.agendaView.setText(meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());
            } else {
                try {
                    vh.agendaView.setText(dayFormat.format(dateFormat.parse(meetingRoomAgenda.getStartdate())) + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());
                } catch (ParseException e) {
                    vh.agendaView.setText(meetingRoomAgenda.getStartdate() + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());

                    e.printStackTrace();
                }
            }

            return view;
        }

        /**
         * Holds the row's labels, so recycled rows skip the view lookups.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView agendaView;
            public TextView roomView;
        }
    }

    /**
     * Table rows for the multiple_column layouts: with displayMode 1 there is one group per
     * visible room, otherwise one group holds the flat list.
     */
    private class TableAdapter extends BaseExpandableListAdapter {

        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public TableAdapter(Context context) {

            Date now = Calendar.getInstance().getTime();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dayFormat = new SimpleDateFormat("dd MMM,");

            this.today = dateFormat.format(now);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Groups render as empty Views and are expanded as soon as they are drawn, so the table
         * shows only agenda rows.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPosition);

            Log.i("TAG_DEBUG_ROOM", "DO HERE GROUP VIEW");

            if (roomGroups.size() <= 1) {
                return new View(context);
            }

            return new View(context);
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // In grouped mode with two or more rooms, each room shows only its first agenda in
            // source order; a single room lists up to 20. In flat mode the list is capped at 20
            // rows. For example, three rooms with 4, 2 and 1 agendas give three rows, and one room
            // with 25 agendas gives 20.
            if (displayMode == 1) {
                if (roomGroups.size() > 1) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 1;;");
                    return 1;
                } else if (roomGroups.get(groupPosition).getAgendas().size() > 20) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 10");
                    return 20;
                } else {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: " + roomGroups.get(groupPosition).getAgendas().size());
                    return roomGroups.get(groupPosition).getAgendas().size();
                }
            } else {
                return (agendas.size() > 20) ? 20 : agendas.size();
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // This getter and getChild must pick the same list that getChildrenCount counted for
            // the current displayMode.
            if (displayMode == 1)
                return roomGroups.get(groupPosition).getAgendas().get(childPosition).getId();
            else
                return agendas.get(childPosition).getId();
        }

        @Override
        public MeetingRoomAgenda getChild(int groupPosition, int childPosition) {
            if (displayMode == 1)
                return roomGroups.get(groupPosition).getAgendas().get(childPosition);
            else
                return agendas.get(childPosition);
        }

        @Override

        public long getGroupId(int groupPosition) {
            if (displayMode == 1)
                return roomGroups.get(groupPosition).getId();
            else
                return 0;
        }

        @Override
        public MeetingRoom getGroup(int groupPosition) {

            // In flat mode the single group has no room, so getGroup returns null and rows read
            // the room attached to the agenda.
            if (displayMode == 1)
                return roomGroups.get(groupPosition);
            else
                return null;
        }

        @Override
        public int getGroupCount() {

            if (displayMode == 1)
                return roomGroups.size();
            else
                return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            ViewHolder vh;
            if (view == null) {
                view = inflater.inflate(R.layout.row_meeting_room_agenda_table, parent, false);

                vh = new ViewHolder();
                // dividerView is resized by the weight rules below, together with the agenda and
                // room cells.
                vh.dividerView = view.findViewById(R.id.viewTitle);
                vh.titleView = view.findViewById(R.id.lblTitle);
                vh.subtitleView = view.findViewById(R.id.lblSubtitle);
                vh.agendaView = view.findViewById(R.id.lblAgenda);
                vh.roomView = view.findViewById(R.id.lblRoom);

                if (typeface != null) {
                    vh.titleView.setTypeface(typeface, Typeface.BOLD);
                    vh.agendaView.setTypeface(typeface, Typeface.BOLD);

                    vh.subtitleView.setTypeface(typeface);
                    vh.agendaView.setTypeface(typeface);
                    vh.roomView.setTypeface(typeface);
                }

                vh.titleView.setLineSpacing(0, 1.2f);
                vh.titleView.setTextColor(titleColor);
                vh.subtitleView.setTextColor(subtitleColor);
                vh.agendaView.setTextColor(agendaColor);
                vh.roomView.setTextColor(roomColor);
                vh.roomView.setBackgroundColor(roomBackgroundColor);

                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                vh.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 5);
                vh.agendaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                vh.roomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((textSize - 5) < 6) ? 6 : textSize - 5);

                // Checks the source rooms, not only the visible ones. With one room the room
                // column is hidden and agenda and title share the row 25/75. With several rooms in
                // portrait the weights are 25/20/55. Any other case keeps the widths from the
                // layout file.
                if (rooms.size() <= 1) {
                    vh.roomView.setVisibility(View.GONE);
                    vh.agendaView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
                    vh.dividerView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f));
                } else if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) {
                    vh.roomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
                    vh.agendaView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
                    vh.dividerView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f));
                }
            } else {
                vh = (ViewHolder) view.getTag();
            }
            view.setTag(vh);

            MeetingRoom meetingRoom = getGroup(groupPosition);
            MeetingRoomAgenda meetingRoomAgenda = getChild(groupPosition, childPosition);
            // Rows with displayMode 0 take the room copy attached during collectAgendasByTime;
            // otherwise the room group supplies the name.
            MeetingRoom shownRoom = (displayMode == 0) ? meetingRoomAgenda.getMeetingRoom() : meetingRoom;

            vh.titleView.setText(meetingRoomAgenda.getTitle());
            vh.roomView.setText(shownRoom.getName());

            if (meetingRoomAgenda.getSubtitle() == null || meetingRoomAgenda.getSubtitle().equals(""))
                vh.subtitleView.setVisibility(View.GONE);
            else
                vh.subtitleView.setVisibility(View.VISIBLE);

            vh.subtitleView.setText(meetingRoomAgenda.getSubtitle());


            // As in the single-agenda rows, today is taken fresh for every row, so the date prefix
            // follows the current date.
            today = dateFormat.format(Calendar.getInstance().getTime());

            if (meetingRoomAgenda.getStartdate().equals(today)) {
                vh.agendaView.setText(meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());
            } else {
                try {
                    vh.agendaView.setText(dayFormat.format(dateFormat.parse(meetingRoomAgenda.getStartdate())) + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());
                } catch (ParseException e) {
                    vh.agendaView.setText(meetingRoomAgenda.getStartdate() + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());

                    e.printStackTrace();
                }
            }

            return view;
        }

        public class ViewHolder {
            public View dividerView;
            public TextView titleView;
            public TextView subtitleView;
            public TextView agendaView;
            public TextView roomView;
        }
    }

    /**
     * Single-column rows with a rounded room badge; grouping and counting work as in the table
     * adapter, and only the row layout and the time text differ.
     */
    private class SingleColumnAdapter extends BaseExpandableListAdapter {

        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public SingleColumnAdapter(Context context) {

            Date now = Calendar.getInstance().getTime();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dayFormat = new SimpleDateFormat("dd MMM,");

            this.today = dateFormat.format(now);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Empty group Views that are expanded on draw leave only the agenda rows visible, as in
         * the table adapter.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

            ((ExpandableListView) parent).expandGroup(groupPosition);


            Log.i("TAG_DEBUG_ROOM", "DO HERE GROUP VIEW");

            if (roomGroups.size() <= 1) {
                return new View(context);
            }

            return new View(context);
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Same counting as the table: one row per room when several rooms are grouped, up to
            // 20 rows otherwise.
            if (displayMode == 1) {
                if (roomGroups.size() > 1) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 1;;");
                    return 1;
                } else if (roomGroups.get(groupPosition).getAgendas().size() > 20) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 10");
                    return 20;
                } else {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: " + roomGroups.get(groupPosition).getAgendas().size());
                    return roomGroups.get(groupPosition).getAgendas().size();
                }
            } else {
                return (agendas.size() > 20) ? 20 : agendas.size();
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            if (displayMode == 1)
                return roomGroups.get(groupPosition).getAgendas().get(childPosition).getId();
            else
                return agendas.get(childPosition).getId();
        }

        @Override
        public MeetingRoomAgenda getChild(int groupPosition, int childPosition) {

            if (displayMode == 1)
                return roomGroups.get(groupPosition).getAgendas().get(childPosition);
            else
                return agendas.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {

            if (displayMode == 1)
                return roomGroups.get(groupPosition).getId();
            else
                return 0;
        }

        @Override
        public MeetingRoom getGroup(int groupPosition) {

            if (displayMode == 1)
                return roomGroups.get(groupPosition);
            else
                return null;
        }

        @Override
        public int getGroupCount() {

            if (displayMode == 1)
                return roomGroups.size();
            else
                return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            ViewHolder vh;
            if (view == null) {
                view = inflater.inflate(R.layout.row_meeting_room_agenda, parent, false);

                vh = new ViewHolder();
                vh.titleView = view.findViewById(R.id.lblTitle);
                vh.subtitleView = view.findViewById(R.id.lblSubtitle);
                vh.agendaView = view.findViewById(R.id.lblAgenda);
                vh.roomView = view.findViewById(R.id.lblRoom);

                if (typeface != null) {
                    // Only the title is set bold here, and the other labels use the regular face.
                    vh.titleView.setTypeface(typeface, Typeface.BOLD);

                    vh.subtitleView.setTypeface(typeface);
                    vh.agendaView.setTypeface(typeface);
                    vh.roomView.setTypeface(typeface);
                }

                vh.titleView.setLineSpacing(0, 1.2f);
                vh.titleView.setTextColor(titleColor);
                vh.subtitleView.setTextColor(subtitleColor);
                vh.agendaView.setTextColor(agendaColor);
                vh.roomView.setTextColor(roomColor);
                // The badge background is a shape resource recolored through GradientDrawable, so
                // bg_corner_radius must remain a shape drawable or the cast throws
                // ClassCastException.
                vh.roomView.setBackgroundResource(R.drawable.bg_corner_radius);
                ((GradientDrawable) vh.roomView.getBackground()).setColor(roomBackgroundColor);

                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Here the subtitle is 1 px and the agenda 3 px below the title; textSize 20 gives
                // 19 px, 17 px and a 15 px room badge.
                vh.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                vh.agendaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
                vh.roomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (((textSize - 5) < 6) ? 6 : textSize - 5));

                // With one source room the badge is hidden and the title's margins are cleared, so
                // the title starts at the edge of the row.
                if (rooms.size() <= 1) {
                    vh.roomView.setVisibility(View.GONE);

                    LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) vh.titleView.getLayoutParams();
                    titleParams.setMargins(0, 0, 0, 0);
                    vh.titleView.setLayoutParams(titleParams);
                }
            } else {
                vh = (ViewHolder) view.getTag();
            }
            view.setTag(vh);

            MeetingRoom meetingRoom = getGroup(groupPosition);
            MeetingRoomAgenda meetingRoomAgenda = getChild(groupPosition, childPosition);
            MeetingRoom shownRoom = (displayMode == 0) ? meetingRoomAgenda.getMeetingRoom() : meetingRoom;

            vh.titleView.setText(meetingRoomAgenda.getTitle());
            vh.roomView.setText(shownRoom.getName());

            if (meetingRoomAgenda.getSubtitle() == null || meetingRoomAgenda.getSubtitle().equals(""))
                vh.subtitleView.setVisibility(View.GONE);
            else
                vh.subtitleView.setVisibility(View.VISIBLE);

            vh.subtitleView.setText(meetingRoomAgenda.getSubtitle());


            today = dateFormat.format(Calendar.getInstance().getTime());

            // There are four cases, depending on whether the start is today and whether the agenda
            // ends on its start date. A same-day agenda today reads 09:00 - 10:00. A multi-day
            // agenda today adds the formatted end date before the end time. Other days prefix the
            // formatted start date, and multi-day agendas on other days format both dates.
            if (meetingRoomAgenda.getStartdate().equals(today)) {
                if (meetingRoomAgenda.getStartdate().equals(meetingRoomAgenda.getEnddate())) {
                    vh.agendaView.setText(meetingRoomAgenda.getStarttime() + " - " + meetingRoomAgenda.getEndtime());
                } else {
                    try {
                        vh.agendaView.setText(meetingRoomAgenda.getStarttime() + " - " + dayFormat.format(dateFormat.parse(meetingRoomAgenda.getEnddate())) + " " + meetingRoomAgenda.getEndtime());
                    } catch (ParseException e) {
                        // If the end date cannot be parsed, the raw end date string is shown.
                        vh.agendaView.setText(meetingRoomAgenda.getStarttime() + " - " + meetingRoomAgenda.getEnddate() + " " + meetingRoomAgenda.getEndtime());
                    }
                }
            } else {
                if (meetingRoomAgenda.getStartdate().equals(meetingRoomAgenda.getEnddate())) {
                    try {
                        vh.agendaView.setText(dayFormat.format(dateFormat.parse(meetingRoomAgenda.getStartdate())) + " " + meetingRoomAgenda.getStarttime() + " - " + meetingRoomAgenda.getEndtime());
                    } catch (ParseException e) {
                        // If parsing fails, the raw start date is shown, with a colon between the
                        // start and end times.
                        vh.agendaView.setText(meetingRoomAgenda.getStartdate() + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());

                        e.printStackTrace();
                    }
                } else {
                    try {
                        vh.agendaView.setText(dayFormat.format(dateFormat.parse(meetingRoomAgenda.getStartdate())) + " " + meetingRoomAgenda.getStarttime() + " - " + dayFormat.format(dateFormat.parse(meetingRoomAgenda.getEnddate())) + " " + meetingRoomAgenda.getEndtime());
                    } catch (ParseException e) {
                        vh.agendaView.setText(meetingRoomAgenda.getStartdate() + " " + meetingRoomAgenda.getStarttime() + " : " + meetingRoomAgenda.getEndtime());

                        e.printStackTrace();
                    }
                }

            }

            return view;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView agendaView;
            public TextView roomView;
        }
    }
}

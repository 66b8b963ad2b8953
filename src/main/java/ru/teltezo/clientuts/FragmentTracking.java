/*
 * Shows a single list whose rows depend on the static MODE (objects, events, folders, search or
 * alerts) and routes taps and long-press menu choices to the map, to server requests or to
 * dialogs. Data arrives through processRequest, which reloads UnitListAdapter's static data. The
 * list is refreshed only while the fragment is both resumed (view_created) and visible
 * (view_visible); otherwise the refresh waits for onResume or setUserVisibleHint(true). Taps and
 * menu actions hand data to the map by writing FragmentMap's static fields before calling
 * MainActivity. The long-press menu exists only in OBJECTS mode and stores the pressed unit in
 * FragmentMap.CURRENT_UNIT, which the command, event, trace and external-map actions then read.
 */
package ru.teltezo.clientuts;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.w3c.dom.Node;

public final class FragmentTracking  extends Fragment {

    /**
     * Menu item IDs that onContextItemSelected switches on; each must be distinct from every other
     * ID added to this menu.
     */
    private static final int M_COMMAND = 3011;
    private static final int M_EVENT = 3012;
    private static final int M_REPORT = 3013;
    private static final int M_TRACE = 3010;
    private static final int M_YANDEX_MAP = 3014;

    private static final int TRACE_FOR_1HOUR  = 2010;
    private static final int TRACE_FOR_3HOUR  = 2011;
    private static final int TRACE_FOR_TODAY = 2012;
    private static final int TRACE_FOR_YESTERDAY = 2013;
    private static final int TRACE_INTERVAL = 2014;

    private static final int REPORT_MOTION  = 2021;
    private static final int REPORT_SPEED = 2022;
    private static final int REPORT_ZONES  = 2023;
    private static final int REPORT_FUEL = 2024;

    /**
     * All menu and submenu items share this group ID.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_HOME = 0;

    private static FragmentTracking instance = null;

    private boolean view_created = false;
    private boolean view_visible = false;

    private UnitListAdapter adapter = null;
    private ListView TRACK_VIEW = null;

    public static final int OBJECTS = 0;
    public static final int EVENTS = 1;
    public static final int FOLDERS = 2;
    public static final int SEARCH = 3;
    public static final int ALERTS = 4;
    /**
     * Static, so the current list mode outlives any single instance and onCreateView reapplies it
     * to a newly created view.
     */
    public static int MODE = OBJECTS;

    public static final FragmentTracking getInstance() {
        if (instance == null) instance = new FragmentTracking();
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking, container, false);
        TRACK_VIEW = view.findViewById(R.id.track_view);
        adapter = new UnitListAdapter(getContext());
        TRACK_VIEW.setAdapter(adapter);
        TRACK_VIEW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(MODE) {
                    case OBJECTS: {
                        // Tapping a unit clears the trace flag and the current event and then sets
                        // the tapped unit before the map is shown.
                        FragmentMap.DISP_UNIT_TRACE = false;
                        FragmentMap.CURRENT_EVENT = null;
                        FragmentMap.CURRENT_UNIT = (ModelUnit) adapter.getItem(position);
                        MainActivity.main_activity.dispalyMap();
                    }
                    break;

                    case ALERTS: {
                        ModelAlert ma = (ModelAlert) adapter.getItem(position);
                        String ll = ma.ll;
                        // Alerts without a position are ignored: null, blank or "*" after
                        // trimming. A positioned alert is rebuilt as a ModelEvent from its time,
                        // position, title and event.
                        if (ll!=null && !ll.trim().equals("*") && !ll.trim().equals("")) {
                            FragmentMap.DISP_UNIT_TRACE = false;
                            FragmentMap.CURRENT_EVENT = new ModelEvent(ma.time, ma.ll, ma.title, ma.event);
                            // Alert taps set this flag; message taps clear it.
                            FragmentMap.ALERT_EVENT = true;
                            MainActivity.main_activity.dispalyMap();
                        }
                    }
                    break;

                    case EVENTS: {
                        ModelEvent me = (ModelEvent) adapter.getItem(position);
                        String ll = me.ll;
                        // Events open the map only when their position is non-blank; unlike
                        // alerts, "*" is not filtered here.
                        if (ll!=null && !ll.trim().equals("")) {
                            FragmentMap.DISP_UNIT_TRACE = false;
                            FragmentMap.CURRENT_EVENT = me;
                            FragmentMap.ALERT_EVENT = false;
                            MainActivity.main_activity.dispalyMap();
                        }
                    }
                    break;

                    case FOLDERS: {
                        ModelFolder mf = (ModelFolder) adapter.getItem(position);
                        // Folder taps send FOLDER_SET with #IDENT# replaced by the folder's ident
                        // and do not open the map.
                        String text = HttpUtils.FOLDER_SET;
                        text = text.replace("#IDENT#", "" + mf.ident);
                        HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_FOLDER_SET, text, true);
                    }
                }
                // Runs after every tap in every mode, including taps that were ignored above.
                adapter.notifyDataSetChanged();
            }
        });
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(TRACK_VIEW);
        // Reapplies the stored MODE with selCreated false, so creating the view never calls
        // dispalyMain.
        setListMode(MODE, false);
        adapter.notifyDataSetChanged();
        return view;
    }

    public void setListMode(int mode, boolean selCreated) {
        MODE = mode;
        // When a mode change comes from a user action and this fragment is not visible,
        // MainActivity.dispalyMain is called before the list is refreshed.
        if (selCreated) {
            if (!view_visible) MainActivity.main_activity.dispalyMain();
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Filled on the first command request and kept in static fields after that; the names are read
     * from resources once, so they stay in the language that was active at that time.
     */
    private static String[] xCOMMANDS_NAME = null;
    private static String[] xCOMMANDS_BODY = null;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (MODE == OBJECTS) {
            // The pressed unit is stored now because onContextItemSelected reads it from
            // FragmentMap.CURRENT_UNIT rather than from the selected item.
            FragmentMap.CURRENT_UNIT = (ModelUnit) adapter.getItem(info.position);
            menu.setHeaderTitle(FragmentMap.CURRENT_UNIT.title);
            menu.add(UNIQUE_FRAGMENT_GROUP_HOME, M_COMMAND, 0, getActivity().getString(R.string.TIT_COMMAND));
            menu.add(UNIQUE_FRAGMENT_GROUP_HOME, M_EVENT, 0, getActivity().getString(R.string.TIT_EVENT));
            // Submenus are added without IDs; selection is handled through the IDs of their child
            // items.
            SubMenu trace = menu.addSubMenu(getActivity().getString(R.string.TIT_TRACE));
            trace.add(UNIQUE_FRAGMENT_GROUP_HOME, TRACE_FOR_1HOUR, 0, getActivity().getString(R.string.FOR_1HOUR));
            trace.add(UNIQUE_FRAGMENT_GROUP_HOME, TRACE_FOR_3HOUR, 0, getActivity().getString(R.string.FOR_3HOUR));
            trace.add(UNIQUE_FRAGMENT_GROUP_HOME, TRACE_FOR_TODAY, 0, getActivity().getString(R.string.FOR_TODAY));
            trace.add(UNIQUE_FRAGMENT_GROUP_HOME, TRACE_FOR_YESTERDAY, 0, getActivity().getString(R.string.FOR_YESTERDAY));
            trace.add(UNIQUE_FRAGMENT_GROUP_HOME, TRACE_INTERVAL, 0, getActivity().getString(R.string.FOR_INTERVAL));
            SubMenu report = menu.addSubMenu(getActivity().getString(R.string.TIT_REPORT));
            report.add(UNIQUE_FRAGMENT_GROUP_HOME, REPORT_MOTION, 0, getActivity().getString(R.string.REPORT_MOTION));
            report.add(UNIQUE_FRAGMENT_GROUP_HOME, REPORT_SPEED, 0, getActivity().getString(R.string.REPORT_SPEED));
            report.add(UNIQUE_FRAGMENT_GROUP_HOME, REPORT_ZONES, 0, getActivity().getString(R.string.REPORT_ZONES));
            report.add(UNIQUE_FRAGMENT_GROUP_HOME, REPORT_FUEL, 0, getActivity().getString(R.string.REPORT_FUEL));
            menu.add(UNIQUE_FRAGMENT_GROUP_HOME, M_YANDEX_MAP, 0, getActivity().getString(R.string.YANDEX_MAP));
        }
    }

    public void processRequest(Node node, int command) {
        // Data is reloaded even when the list is not shown, so a deferred refresh later displays
        // the latest data.
        UnitListAdapter.reloadData(node, command);
        displayInfo();
    }

    private void displayInfo() {
        // Both flags must be true; a refresh skipped here is caught up by onResume or
        // setUserVisibleHint(true), since both call this method.
        if (view_created && view_visible) {
           adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        view_created = true;
        displayInfo();
    }

    @Override
    public final void onPause() {
        view_created = false;
        super.onPause();
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            view_visible = true;
            displayInfo();
        } else {
            view_visible = false;
        }
    }

    public final boolean isTrackingVisible() { return view_visible; }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        try {
            // Every bound passed to requestForTrace is in epoch milliseconds.
            long current_time = System.currentTimeMillis();
            // Today's start and end bounds. Yesterday ends the millisecond before today's start.
            long today_start = CommonUtils.getCalendarStartOfDay(current_time).getTimeInMillis();
            long today_end   = CommonUtils.getCalendarEndOfDay(current_time).getTimeInMillis();
            switch (item.getItemId()) {
                case M_COMMAND:
                {
                    String device_type = FragmentMap.CURRENT_UNIT.device_type;
                    // Only these four device types get a command list; for any other type the user
                    // sees a warning dialog instead.
                    if (device_type.equals("SIGNAL_FLEX") || device_type.equals("SIGNAL_FLEX3") || device_type.equals("GLONASSGUARD") || device_type.equals("GLONASSGUARDV2")) {
                        if (xCOMMANDS_NAME==null) {
                            xCOMMANDS_NAME = new String[] { getContext().getString(R.string.LOCK_ENGINE), getContext().getString(R.string.UNLOCK_ENGINE) };
                            xCOMMANDS_BODY = new String[] { "2011", "2012" };
                        }
                        CommandListDialog.prepareCommandMenu(xCOMMANDS_NAME, xCOMMANDS_BODY);
                    } else {
                        CommonUtils.warningDialog(getContext().getString(R.string.WARNING), getContext().getString(R.string.NO_AVAIL_COMMANDS));
                    }
                }
                break;

                case M_EVENT:
                {
                    // The tab title is set first, then the events request for the current unit is
                    // sent, then MODE switches to EVENTS with selCreated true.
                    MainActivity.main_activity.setTabTitle(0, CommonUtils.getContextTitle(getString(R.string.EVENTS)));
                    String text = HttpUtils.EVENTS;
                    text = text.replace("#IDENT#", "" + FragmentMap.CURRENT_UNIT.ident);
                    HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_EVENTS, text, true);
                    setListMode(EVENTS, true);
                }
                break;

                case M_TRACE:
                case M_REPORT:
                    break;

                case TRACE_FOR_1HOUR:
                {
                    // 60*60*1000 = 3,600,000 ms before now; the 3-hour case below uses 10,800,000
                    // ms.
                    long time_from = current_time - 60*60*1000L;
                    requestForTrace(time_from, current_time);
                }
                break;

                case TRACE_FOR_3HOUR:
                {
                    long time_from = current_time - 3*60*60*1000L;
                    requestForTrace(time_from, current_time);
                }
                break;

                case TRACE_FOR_TODAY:
                {
                    // Uses CommonUtils' whole-day bounds, so the end of the range can be later
                    // than now.
                    requestForTrace(today_start, today_end);
                }
                break;

                case TRACE_FOR_YESTERDAY:
                {
                   // From the start of the day before today to the millisecond before today's start,
                   // so a day of 23 or 25 hours is covered whole.
                   requestForTrace(CommonUtils.getCalendarStartOfDay(today_start-1).getTimeInMillis(), today_start-1);
                }
                break;

                case TRACE_INTERVAL:
                {
                    // A custom range is chosen through CommonUtils.setTimeInterval rather than
                    // requested here directly.
                    CommonUtils.setTimeInterval(getActivity(), true);
                }
                break;

                case REPORT_MOTION:
                {
                    // Report items only set the static report name and open the interval dialog;
                    // no request is sent from this method.
                    ReportMenuDialog.REPORT_NAME = "Motion";
                    ReportIntervalMenuDialog.prepareReportIntervalMenu(getContext());
                }
                break;

                case REPORT_SPEED:
                {
                    ReportMenuDialog.REPORT_NAME = "SpeedControl";
                    ReportIntervalMenuDialog.prepareReportIntervalMenu(getContext());
                }
                break;

                case REPORT_ZONES:
                {
                    ReportMenuDialog.REPORT_NAME = "Geofence";
                    ReportIntervalMenuDialog.prepareReportIntervalMenu(getContext());
                }
                break;

                case REPORT_FUEL:
                {
                    ReportMenuDialog.REPORT_NAME = "Fuel";
                    ReportIntervalMenuDialog.prepareReportIntervalMenu(getContext());
                }
                break;

                case M_YANDEX_MAP:
                {
                    // Passes the current unit to CommonUtils to open it in an external map.
                    CommonUtils.openYandexMap(MainActivity.main_activity, FragmentMap.CURRENT_UNIT);
                }
                break;

                default: break;
            }
        } catch (Exception exception) { exception.printStackTrace(); }
        // Returning false lets normal menu processing continue, even after an action has been
        // handled.
        return false;
    }

    public final void requestForTrace(long time_from, long time_to) {
        // Fills #IDENT#, #FROM# and #TO# with decimal text. For example, a 1-hour trace requested
        // at time N sends FROM = N - 3600000 and TO = N.
        String text = HttpUtils.TRACE_MAP;
        text = text.replace("#IDENT#", "" + FragmentMap.CURRENT_UNIT.ident)
                   .replace("#FROM#", "" + time_from)
                   .replace("#TO#", "" + time_to);
        HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_TRACE_MAP, text, false);
    }

    public void clear() {
        // The adapter data is cleared statically, so it is empty even before a view exists; notify
        // is called only once an adapter has been created.
        UnitListAdapter.clearAdapterList();
        if (adapter!=null) adapter.notifyDataSetChanged();
    }
}

/*
 * End-to-end tests, one or more per app job, run in name order. Each test starts MainActivity
 * through AppTestCase and acts as a user through menus, taps, long presses and dialogs. It then
 * checks both the XML bodies the tracking server received and the resulting widgets, settings,
 * toasts and opened pages. The expected values match the fixed answers the server gives for
 * accounts such as demo, debtor, blocked and guest. The helpers at the end wrap context menus,
 * dialogs, page intents and timer waits.
 */
package ru.teltezo.clientuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** One test per job of the app, each run through MainActivity against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends AppTestCase {
    /**
     * Indexes in demo's alphabetical root list checked in job04: Audi A6 is 0, bus 12 is 1, Moto
     * courier is 2, Volvo truck is 3.
     */
    private static final int VOLVO = 3, AUDI = 0, BUS = 1;   // rows of demo's root folder, by title

    /**
     * Used for string and colour resources and for the CommonSettings stored on the device.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text widths, so the toolbar lays out as on a phone
    public void job01_startShowsTabsToolbarPermissionsAndSignIn() throws Exception {
        // INTERNET is granted in advance; later the test checks that the app asks only for
        // permissions it lacks, such as fine location.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        start();
        assertEquals(Arrays.asList("Objects", "Map", "Tools"), Arrays.asList(tabTitle(0), tabTitle(1), tabTitle(2)));
        Toolbar bar = activity.findViewById(R.id.toolbar_bottom);
        Menu menu = bar.getMenu();
        assertEquals(6, menu.size());
        assertEquals("Search", menu.getItem(5).getTitle().toString());
        // Each item is an action button lying whole within the bar, in one line, or in the overflow menu.
        ActionMenuView buttons = null;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ActionMenuView) buttons = (ActionMenuView) bar.getChildAt(i);
        List<MenuItem> whole = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // A button counts as whole when it has width, both of its edges lie within the bar,
            // and its title takes a single line.
            if (button instanceof ActionMenuItemView && button.getWidth() > 0 && buttons.getLeft() + button.getLeft() >= 0
                    && buttons.getLeft() + button.getRight() <= bar.getWidth() && ((TextView) button).getLineCount() == 1)
                whole.add(((ActionMenuItemView) button).getItemData());
        }
        // The assertion message is the item title; an item fails only if it is meant as an action
        // button but is not shown whole.
        for (int i = 0; i < menu.size(); i++)
            assertTrue(menu.getItem(i).getTitle().toString(), whole.contains(menu.getItem(i)) || !((MenuItemImpl) menu.getItem(i)).isActionButton());
        // If some item is not shown whole, the bar must be able to open its overflow menu.
        assertTrue(whole.size() == menu.size() || bar.showOverflowMenu());
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(asked.contains(Manifest.permission.INTERNET));
        assertTrue(loginDialog().isShowing());
    }

    @Test
    public void job02_signIn() throws Exception {
        start();
        // A wrong password shows ERR_LOGIN in the login dialog's message field rather than closing
        // the dialog.
        signIn("demo", "wrong");
        assertEquals(app.getString(R.string.ERR_LOGIN), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));
        signIn("demo", "a<b&c");
        // The password is XML-escaped in the request body: "<" becomes &lt; and "&" becomes &amp;.
        assertTrue(lastRequest().contains("<passw>a&lt;b&amp;c</passw>"));
        assertEquals(app.getString(R.string.ERR_LOGIN), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));
        signIn("blocked", "blocked");
        assertEquals(app.getString(R.string.ERR_BALANCE), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));
        signIn("guest", "guest");
        assertEquals(app.getString(R.string.ERR_ACCESS), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));

        ((android.widget.CheckBox) loginDialog().findViewById(R.id.login_saveme)).setChecked(false);
        signIn("demo", "demo");
        assertNull(MainActivity.LOGIN_DIALOG.getDialog());
        // The login request is second to last because the login is followed by one more request.
        assertTrue(REQUESTS.get(REQUESTS.size() - 2).contains("<login>demo</login><passw>demo</passw>"));
        assertNotEquals("", CommonSettings.getBearer(app));
        assertEquals("", CommonSettings.getSavedLogin(app));
        assertEquals("", CommonSettings.getSavedPassw(app));
        assertEquals(4, rowTitles().size());
        // A refresh timer exists once signed in; job17 checks that it is replaced.
        assertTrue(get(activity, "timer") != null);
    }

    @Test
    public void job02_signInSavesLoginAndWarnsOfPayment() throws Exception {
        start();
        // Here the save box keeps its default state, so the credentials are stored; this account
        // also gets a payment warning and only two units.
        signIn("debtor", "debtor");
        assertEquals("debtor", CommonSettings.getSavedLogin(app));
        assertEquals("debtor", CommonSettings.getSavedPassw(app));
        assertEquals(app.getString(R.string.NEEDPAYMENT), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertEquals(Arrays.asList("Fridge 2", "Gazelle van"), rowTitles());
    }

    @Test
    public void job02_connectionFailureShowsConnectionError() throws Exception {
        start();
        // No server listens on this port, so the connection fails and ERR_CONNECTION appears in
        // the login dialog.
        pointAt(closedPort());
        signIn("demo", "demo");
        assertEquals(app.getString(R.string.ERR_CONNECTION), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));
    }

    @Test
    public void job03_savedSessionIsRestoredWithoutSignIn() throws Exception {
        // The bearer stored in settings outlives the activity and resetApp, which clears only
        // static state. The second launch therefore refreshes with the session attribute and never
        // creates a login dialog.
        startSignedIn();
        String session = CommonSettings.getBearer(app);
        controller.pause().stop().destroy();
        resetApp();
        start();
        assertNull(MainActivity.LOGIN_DIALOG);
        assertTrue(lastRequest().startsWith("<req sess=\"" + session + "\"") && lastRequest().contains("RefreshMobi"));
        assertEquals(4, rowTitles().size());
    }

    @Test
    public void job04_unitList() throws Exception {
        startSignedIn();
        assertEquals(Arrays.asList("Audi A6", "bus 12", "Moto courier", "Volvo truck"), rowTitles());
        // The balance saved after sign-in is checked exactly as the server sends it.
        assertEquals("N1500.50 RUB", CommonSettings.getBalance(app));

        View volvo = row(VOLVO), audi = row(AUDI), bus = row(BUS), moto = row(2);
        assertEquals(R.drawable.truck, icon(volvo));
        assertEquals(R.drawable.square, icon(audi));
        assertEquals("54 km/h", text(volvo, R.id.unit_comment));
        assertEquals("0 km/h", text(bus, R.id.unit_comment));
        // Timestamp colours differ per unit: green for Volvo, grey for Audi and dark red for Moto.
        assertEquals(Color.parseColor("#007F0E"), ((TextView) volvo.findViewById(R.id.unit_timestamp)).getCurrentTextColor());
        assertEquals(Color.parseColor("#404040"), ((TextView) audi.findViewById(R.id.unit_timestamp)).getCurrentTextColor());
        assertEquals(Color.parseColor("#7F0000"), ((TextView) moto.findViewById(R.id.unit_timestamp)).getCurrentTextColor());
        assertEquals(View.VISIBLE, bus.findViewById(R.id.state_lock).getVisibility());
        assertEquals(View.GONE, volvo.findViewById(R.id.state_lock).getVisibility());
        assertEquals(View.VISIBLE, volvo.findViewById(R.id.state_ignition).getVisibility());
        assertEquals(View.GONE, audi.findViewById(R.id.state_ignition).getVisibility());

        // Tapping Volvo opens it on the map, and back returns to the list. After a refresh,
        // Volvo's row still has the selected background and the others have the normal one.
        tapRow(VOLVO);
        activity.onBackPressed();
        menu(R.id.Refresh);
        assertTrue(lastRequest().contains("<cmd>RefreshMobi</cmd>"));
        assertEquals(ContextCompat.getColor(app, R.color.colorSelected), ((ColorDrawable) row(VOLVO).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.colorNotSelected), ((ColorDrawable) row(AUDI).getBackground()).getColor());
    }

    @Test
    public void job05_timerRepeatsTheRequestOfTheMode() throws Exception {
        // The refresh interval is set before launch so that the timer fires quickly. Each
        // awaitRequest then checks that the timer repeats the request of the current mode:
        // refresh, alerts, search, then a unit's messages.
        CommonSettings.setSaveRefreshInterval(app, 1);
        startSignedIn();
        awaitRequest("<cmd>RefreshMobi</cmd>");
        menu(R.id.Alerts);
        awaitRequest("<cmd>LatestAlertsMobi</cmd>");
        search("bus");
        awaitRequest("<LABEL>bus</LABEL>");
        menu(R.id.Objects);
        longPress(VOLVO);
        pick(1);
        awaitRequest("<cmd>LatestMessagesMobi</cmd><IDENT>1001</IDENT>");
    }

    @Test
    public void job06_search() throws Exception {
        startSignedIn();
        search("BUS");
        // The label is sent as typed, in upper case, while the server's match still returns "bus
        // 12".
        assertTrue(lastRequest().contains("<cmd>SearchMobi</cmd><LABEL>BUS</LABEL>"));
        assertEquals(Arrays.asList("bus 12"), rowTitles());
        search("<a&b>");
        assertTrue(lastRequest().contains("<LABEL>&lt;a&amp;b&gt;</LABEL>"));
        assertEquals(0, rowTitles().size());
        // A label of blanks only must not send anything, so the request count stays the same.
        int sent = REQUESTS.size();
        search("   ");
        assertEquals(sent, REQUESTS.size());
    }

    @Test
    public void job07_folders() throws Exception {
        startSignedIn();
        menu(R.id.Folders);
        // Folder mode renames the first tab and lists folders instead of units.
        assertTrue(lastRequest().contains("<cmd>FolderMobi</cmd><action>getlist</action>"));
        assertEquals("Folders", tabTitle(0));
        assertEquals(Arrays.asList("Moscow city", "Regions"), rowTitles());
        // Row 1 is "Regions"; opening it sends its IDENT 120. The new list starts with a row using
        // the parent icon, followed by the child folder.
        tapRow(1);
        assertTrue(lastRequest().contains("<action>set</action><IDENT>120</IDENT>"));
        assertEquals(Arrays.asList("Regions", "Tver"), rowTitles());
        assertEquals(R.drawable.parent, icon(row(0)));
        menu(R.id.Objects);
        // Back in object mode, only the units of the chosen folder are listed.
        assertEquals(Arrays.asList("Boat Neva"), rowTitles());
        menu(R.id.Folders);
        tapRow(0);
        // Tapping the parent row sends IDENT -1 and brings back the top folder list.
        assertTrue(lastRequest().contains("<IDENT>-1</IDENT>"));
        assertEquals(Arrays.asList("Moscow city", "Regions"), rowTitles());
    }

    @Test
    public void job08_alerts() throws Exception {
        startSignedIn();
        menu(R.id.Alerts);
        assertEquals("Alerts", tabTitle(0));
        assertEquals(Arrays.asList("bus 12", "Volvo truck", "Courier Ivanov"), rowTitles());
        tapRow(0);
        // Tapping bus 12's alert leaves the pager on the list, while Volvo's alert switches to the
        // map.
        assertEquals(0, pager().getCurrentItem());
        tapRow(1);
        assertEquals(1, pager().getCurrentItem());
        Marker marker = map().getMarkers().get(0);
        // The marker title joins the unit name and the alert text with a newline, and the marker
        // uses the alert icon.
        assertEquals("Volvo truck\nSpeeding 92 km/h", marker.getTitle());
        assertEquals(R.drawable.alert, marker.getIcon().resourceId);
        assertEquals(55.7105, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void job09_unitMessages() throws Exception {
        startSignedIn();
        menu(R.id.Alerts);
        tapRow(1);   // an alert opened on the map first must not make the messages' markers alerts
        menu(R.id.Objects);
        // Context menu item 1 requests the unit's latest messages; the first tab then takes the
        // unit's name.
        longPress(VOLVO);
        pick(1);
        assertTrue(lastRequest().contains("<cmd>LatestMessagesMobi</cmd><IDENT>1001</IDENT>"));
        assertEquals("Volvo truck", tabTitle(0));
        assertEquals(Arrays.asList("Position", "Speeding", "Fuel level"), rowTitles());
        tapRow(2);
        // Row 2 (Fuel level) leaves the pager on the list, while row 1 opens the map. There the
        // marker uses the unit's truck icon rather than the alert icon.
        assertEquals(0, pager().getCurrentItem());
        tapRow(1);
        Marker marker = map().getMarkers().get(0);
        assertEquals("Speeding", marker.getTitle());
        assertEquals(R.drawable.truck, marker.getIcon().resourceId);
        assertEquals(37.5890, marker.getPosition().longitude, 1e-9);

        // Map menu item 1 returns to the unit's message list, with its three rows kept.
        mapMenu(1);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(3, rowTitles().size());
    }

    @Test
    public void job10_unitOnTheMap() throws Exception {
        startSignedIn();
        GoogleMap map = map();
        Field ready = FragmentMap.class.getDeclaredField("map");
        ready.setAccessible(true);
        // With map cleared, tapping a row happens before the map exists. The onMapReady call below
        // must then draw what was asked for.
        ready.set(FragmentMap.getInstance(), null);   // the map is not ready yet when the tab shows
        tapRow(VOLVO);
        FragmentMap.getInstance().onMapReady(map);
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Volvo truck", tabTitle(1));
        PolylineOptions footprint = map.getPolylines().get(0);
        // The footprint has four points in the default colour, and the camera is centred on the
        // unit's position.
        assertEquals(4, footprint.getPoints().size());
        assertEquals(CommonSettings.COLOR_DEFAULT, footprint.getColor());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Volvo truck", marker.getTitle());
        assertTrue(marker.getSnippet().endsWith("\n54 km/h"));
        assertEquals(55.7505, map.getCameraPosition().target.latitude, 1e-9);
        // The custom info window shows the marker's title and snippet.
        View window = map.getInfoWindowAdapter().getInfoWindow(marker);
        assertEquals("Volvo truck", text(window, R.id.title));
        assertEquals(marker.getSnippet(), text(window, R.id.snippet));

        Button type = activity.findViewById(R.id.map_type);
        // Each click toggles between normal and satellite; the button text names the type the next
        // click will switch to.
        type.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Roadmap", type.getText().toString());
        type.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void job11_track() throws Exception {
        startSignedIn();
        tapRow(VOLVO);
        // Map menu item 2 opens the track choices; choice 0 requests the last hour, 3600000 ms
        // between from and to.
        mapMenu(2);
        pick(0);
        long[] bounds = traceBounds();
        assertEquals(3600000L, bounds[1] - bounds[0]);
        List<PolylineOptions> lines = map().getPolylines();
        assertEquals(1, lines.size());
        assertEquals(10, lines.get(0).getPoints().size());
        List<Marker> markers = map().getMarkers();
        // The start marker comes first and the unit's marker second; the unit marker sits at the
        // end of the track.
        assertEquals("Start", markers.get(0).getTitle());
        assertEquals(R.drawable.start, markers.get(0).getIcon().resourceId);
        assertEquals("Volvo truck", markers.get(1).getTitle());
        assertEquals(55.7505, markers.get(1).getPosition().latitude, 1e-9);
        // The camera centres between the track's extreme latitudes: (55.7012 + 55.7505) / 2 =
        // 55.72585.
        assertEquals((55.7012 + 55.7505) / 2, map().getCameraPosition().target.latitude, 1e-9);

        activity.onBackPressed();
        // The same track menu reached from the list's context menu; choice 3 requests from the
        // start of yesterday and switches to the map.
        longPress(AUDI);
        pick(2);
        pick(3);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(CommonUtils.getCalendarStartOfDay(day.getTimeInMillis()).getTimeInMillis(), traceBounds()[0]);
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Audi A6", map().getMarkers().get(1).getTitle());

        // Only this request goes to the Responder, which answers with one TRACE entry. After the
        // tab is left and shown again, the map holds no line and no marker.
        try (Responder pauseOnly = new Responder("<resp><TRACE>0,P,1700000000</TRACE></resp>")) {
            mapMenu(2);
            pick(0);
        }
        pager().setCurrentItem(0);
        pager().setCurrentItem(1);
        assertEquals(0, map().getPolylines().size() + map().getMarkers().size());
    }

    @Test
    public void job12_timeInterval() throws Exception {
        startSignedIn();
        longPress(VOLVO);
        pick(2);
        // Choice 4 opens the interval dialog, preset to today from 00:00 to 23:59.
        pick(4);
        Calendar now = Calendar.getInstance();
        long today = CommonUtils.getCalendarStartOfDay(now.getTimeInMillis()).getTimeInMillis();
        AlertDialog interval = (AlertDialog) latestDialog();
        assertEquals(CommonUtils.getFrmDate((int) (today / 1000)), text(interval.getWindow().getDecorView(), R.id.date_from_button));
        assertEquals("00:00", text(interval.getWindow().getDecorView(), R.id.time_from_button));
        assertEquals("23:59", text(interval.getWindow().getDecorView(), R.id.time_to_button));
        press(interval, DialogInterface.BUTTON_POSITIVE);
        assertEquals(today, traceBounds()[0]);
        // Confirming sends from as today's start and to as today's start plus 86399000 ms, which
        // is 23:59:59 the same day.
        assertEquals(today + 86399000L, traceBounds()[1]);
        assertEquals(1, pager().getCurrentItem());

        activity.onBackPressed();
        longPress(VOLVO);
        pick(2);
        pick(4);
        // Seven days back, the server has no data. The app shows NODATA_FOR_INTERVAL, and the
        // request still carried from equal to today minus 7 × 86400000 ms.
        chooseIntervalDaysBack(7);
        assertEquals(app.getString(R.string.NODATA_FOR_INTERVAL), ShadowToast.getTextOfLatestToast());
        assertEquals(today - 7 * 86400000L, traceBounds()[0]);
    }

    @Test
    public void job13_reports() throws Exception {
        startSignedIn();
        longPress(VOLVO);
        // Context menu item 3 opens the report list; the two picks choose the report and its
        // period.
        pick(3);
        pick(0);
        pick(0);
        assertTrue(lastRequest().contains("<reportname>Motion</reportname><unit>1001</unit>"));
        // A successful report opens a page under the server's /report/ path.
        assertTrue(opened().startsWith("http://server.example/appserver/report/"));

        tapRow(VOLVO);
        // The same report menu reached from the map's unit menu.
        mapMenu(3);
        pick(1);
        pick(1);
        assertTrue(lastRequest().contains("<reportname>SpeedControl</reportname>"));
        assertTrue(opened().contains("/report/"));

        activity.onBackPressed();
        longPress(AUDI);
        pick(3);
        // Fuel over a chosen interval with no data shows the toast, and no page is opened.
        pick(3);
        pick(2);
        chooseIntervalDaysBack(7);
        assertTrue(lastRequest().contains("<reportname>Fuel</reportname><unit>1002</unit>"));
        assertEquals(app.getString(R.string.NODATA_FOR_INTERVAL), ShadowToast.getTextOfLatestToast());
        assertNull(opened());
    }

    @Test
    public void job14_commands() throws Exception {
        startSignedIn();
        longPress(VOLVO);
        pick(0);
        AlertDialog commands = (AlertDialog) latestDialog();
        // Volvo's commands come from the server; the first one is listed by its title.
        assertEquals("Lock the engine", commands.getListView().getAdapter().getItem(0));
        pick(0);
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The confirmation shows the unit name, a blank line, then the command title.
        assertEquals("Volvo truck\n\nLock the engine", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastRequest().contains("<cmd>CommandMobi</cmd><unit>1001</unit><code>2011</code>"));
        // After sending, the app shows COMMAND_SEND_TO_DEVICE; the next refresh shows the lock
        // icon, and the second command clears it.
        assertEquals(app.getString(R.string.COMMAND_SEND_TO_DEVICE), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        menu(R.id.Refresh);
        assertEquals(View.VISIBLE, row(VOLVO).findViewById(R.id.state_lock).getVisibility());
        longPress(VOLVO);
        pick(0);
        pick(1);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastRequest().contains("<code>2012</code>"));
        menu(R.id.Refresh);
        assertEquals(View.GONE, row(VOLVO).findViewById(R.id.state_lock).getVisibility());

        tapRow(AUDI);
        int sent = REQUESTS.size();
        // Audi has no commands: the map menu shows NO_AVAIL_COMMANDS without sending any request.
        mapMenu(0);
        assertEquals(app.getString(R.string.NO_AVAIL_COMMANDS), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertEquals(sent, REQUESTS.size());
    }

    @Test
    public void job15_openInYandexMaps() throws Exception {
        startSignedIn();
        longPress(VOLVO);
        pick(4);
        // Both the context menu and the map menu open a map web page for the unit's latitude and
        // longitude.
        assertEquals("https://maps.yandex.ru/?text=55.7505,37.6178", opened());
        tapRow(AUDI);
        mapMenu(4);
        assertEquals("https://maps.yandex.ru/?text=55.7558,37.6173", opened());
    }

    @Test
    public void job16_balanceAndPayment() throws Exception {
        start();
        ((EditText) loginDialog().findViewById(R.id.username)).setText("demo");
        // Before sign-in, the login dialog's negative button opens the payment page for the login
        // typed so far.
        press(loginDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(opened().endsWith("acc=demo"));
        signIn("demo", "demo");

        menu(R.id.Balance);
        androidx.appcompat.app.AlertDialog balance = (androidx.appcompat.app.AlertDialog) latestDialog();
        // The balance dialog's title shows the balance; its positive button opens the payment page
        // with cmd=start.
        assertEquals("Balance: 1500.50 RUB", text(balance.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        press(balance, DialogInterface.BUTTON_POSITIVE);
        assertTrue(opened().endsWith("cmd=start&acc=demo"));

        // Tab 2 is the tools page; its balance button fetches the balance and shows it in the
        // normal colour.
        pager().setCurrentItem(2);
        settle();
        Button button = activity.findViewById(R.id.butBalance);
        button.performClick();
        assertEquals("Balance: 1500.50 RUB", button.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.colorNormal), button.getCurrentTextColor());
        activity.findViewById(R.id.butPayment).performClick();
        assertTrue(opened().endsWith("acc=demo"));
    }

    @Test
    public void job17_settings() throws Exception {
        start();
        // The neutral button of the login dialog opens the registration page.
        press(loginDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(opened().endsWith("registration.html"));
        signIn("demo", "demo");
        Object timer = get(activity, "timer");
        pager().setCurrentItem(2);
        settle();
        ((SeekBar) activity.findViewById(R.id.sl_slider)).setProgress(102);
        // The slider shows the interval for progress 102 as "115". Leaving the tab saves that
        // value and replaces the timer with a new one.
        assertEquals("115", ((TextView) activity.findViewById(R.id.sl_slider_val)).getText().toString());
        pager().setCurrentItem(0);
        settle();
        assertEquals(115, CommonSettings.getSaveRefreshInterval(app));
        assertNotEquals(timer, get(activity, "timer"));

        pager().setCurrentItem(2);
        settle();
        activity.findViewById(R.id.butColorPicker).performClick();
        AlertDialog picker = (AlertDialog) latestDialog();
        // Colour buttons are tagged by their index in COLOR_SET; OK stores that colour and paints
        // the preview.
        picker.getWindow().getDecorView().findViewWithTag(3).performClick();
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(CommonSettings.COLOR_SET[3], CommonSettings.getTraceColor(app));
        assertEquals(CommonSettings.COLOR_SET[3], ((ColorDrawable) activity.findViewById(R.id.selTrackColor).getBackground()).getColor());
        activity.findViewById(R.id.selTrackColor).performClick();
        picker = (AlertDialog) latestDialog();
        // Reopening the picker marks the stored colour with a check mark. Cancel then discards the
        // newly tapped colour 5.
        assertEquals("\u2713", ((Button) picker.getWindow().getDecorView().findViewWithTag(3)).getText().toString());
        picker.getWindow().getDecorView().findViewWithTag(5).performClick();
        press(picker, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CommonSettings.COLOR_SET[3], CommonSettings.getTraceColor(app));

        activity.findViewById(R.id.butSite).performClick();
        assertEquals("http://www.vendor.example/", opened());
        activity.onBackPressed();
        tapRow(VOLVO);
        // Tracks drawn later use the stored colour.
        assertEquals(CommonSettings.COLOR_SET[3], map().getPolylines().get(0).getColor());
    }

    @Test
    public void job18_signOut() throws Exception {
        startSignedIn();
        pager().setCurrentItem(2);
        settle();
        activity.findViewById(R.id.butSignout).performClick();
        settle();
        // Signing out sends LogoutMobi, clears the bearer, shows the login dialog again and
        // empties the list.
        assertTrue(lastRequest().contains("token=\"D\"><cmd>LogoutMobi</cmd>"));
        assertEquals("", CommonSettings.getBearer(app));
        assertTrue(loginDialog().isShowing());
        assertEquals(0, rowTitles().size());
    }

    @Test
    public void job19_serverErrors() throws Exception {
        // The stored session is sent on launch; the server rejects it, and the login dialog shows
        // INVALID_SESSION_RELOGIN.
        CommonSettings.setBearer(app, "ended-session");
        start();
        assertTrue(lastRequest().startsWith("<req sess=\"ended-session\""));
        assertEquals(app.getString(R.string.INVALID_SESSION_RELOGIN), text(loginDialog().getWindow().getDecorView(), R.id.logmsg));
        signIn("demo", "demo");

        // Sent directly with folder 999; the server's own error text is shown as a toast.
        HttpUtils.getInstance(activity).sendXMLRequest(HttpUtils.R_FOLDER_SET, HttpUtils.FOLDER_SET.replace("#IDENT#", "999"), false);
        settle();
        assertEquals("no such folder", ShadowToast.getTextOfLatestToast());

        // A reply that is not XML leads to ERR_CONTACT_SUPPORT.
        try (Responder junk = new Responder("Service temporarily unavailable")) {
            menu(R.id.Refresh);
        }
        assertEquals(app.getString(R.string.ERR_CONTACT_SUPPORT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job20_push() throws Exception {
        start();
        // The push token from the "instance_id" preferences must appear in the first request.
        String token = app.getSharedPreferences("instance_id", Context.MODE_PRIVATE).getString("token", null);
        signIn("demo", "demo");
        assertTrue(REQUESTS.get(0).contains("token=\"" + token + "\""));

        UTSFirebaseService service = Robolectric.setupService(UTSFirebaseService.class);
        // A renewed token is used from the next request on. With notifications disabled, requests
        // carry token "D" instead.
        service.onNewToken("renewed-token");
        menu(R.id.Refresh);
        assertTrue(lastRequest().contains("token=\"renewed-token\""));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        menu(R.id.Refresh);
        assertTrue(lastRequest().contains("token=\"D\""));

        // A push received while the app runs is shown as a toast with the message text.
        service.onMessageReceived(new RemoteMessage("Volvo truck left the zone"));
        settle();
        assertEquals("Volvo truck left the zone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job21_back() throws Exception {
        startSignedIn();
        tapRow(VOLVO);
        // Back from the map or the tools tab returns to the list without finishing. Only back on
        // the list finishes the activity.
        activity.onBackPressed();
        assertEquals(0, pager().getCurrentItem());
        pager().setCurrentItem(2);
        activity.onBackPressed();
        assertEquals(0, pager().getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static int icon(View row) {
        // Works only for bitmap icons; Robolectric records the resource id the bitmap was decoded
        // from.
        ImageView icon = row.findViewById(R.id.unit_icon);
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The address of the last page the app asked to open, or null. */
    private String opened() {
        String address = null;
        // Drains every started activity, so the next call sees only later ones; the last
        // ACTION_VIEW address wins.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) address = intent.getDataString();
        }
        return address;
    }

    private void press(Dialog dialog, int button) throws Exception {
        // Handles both platform and AppCompat dialogs; any other dialog type fails with
        // ClassCastException.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    private void longPress(int position) throws Exception {
        // Scrolling first makes the row a laid-out child. Children hold only visible rows, hence
        // position minus getFirstVisiblePosition.
        list().setSelection(position);
        settle();
        list().showContextMenuForChild(list().getChildAt(position - list().getFirstVisiblePosition()));
        settle();
    }

    /** Taps item `which` of the map's unit menu. */
    private void mapMenu(int which) throws Exception {
        // The map's unit menu button opens a list dialog that pick then taps.
        activity.findViewById(R.id.obj_menu).performClick();
        settle();
        pick(which);
    }

    private void search(String label) throws Exception {
        menu(R.id.Search);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        // The search dialog's text field is found by type rather than by id.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(label);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Sets both dates of the open interval dialog `days` back and presses OK. */
    private void chooseIntervalDaysBack(int days) throws Exception {
        AlertDialog interval = (AlertDialog) latestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // For each date button, a DatePickerDialog opens; it is set to the same day and confirmed,
        // then the interval dialog gets OK.
        for (int button : new int[] {R.id.date_from_button, R.id.date_to_button}) {
            interval.getWindow().getDecorView().findViewById(button).performClick();
            DatePickerDialog picker = (DatePickerDialog) latestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            press(picker, DialogInterface.BUTTON_POSITIVE);
        }
        press(interval, DialogInterface.BUTTON_POSITIVE);
    }

    private long[] traceBounds() {
        // Reads the first from/to pair of the last request; a missing pair fails with the request
        // text as the message.
        Matcher m = Pattern.compile("<from>(\\d+)</from><to>(\\d+)</to>").matcher(lastRequest());
        assertTrue(lastRequest(), m.find());
        return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
    }

    /** Waits for the timer to send a request holding `part`. */
    private void awaitRequest(String part) throws Exception {
        // Only requests sent after this call count. Each round runs due looper tasks, such as the
        // timer, then scans the new bodies for up to 10 s.
        int seen = REQUESTS.size();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int i = seen; i < REQUESTS.size(); i++) {
                if (REQUESTS.get(i).contains(part)) {
                    settle();
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no timer request with " + part);
    }

    /**
     * Depth-first search with the root checked first; returns the first match in child order, or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int closedPort() throws Exception {
        // The port is bound and released at once, so nothing should be listening on it when the
        // app connects.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

/*
 * Base for Robolectric tests that run MainActivity against a local tracking server, which runs as
 * a separate Java process from stubs/server/TrackingServer.java. Before each test, resetApp starts
 * that process once per JVM and sends the app's HTTP traffic to it through the proxy system
 * properties. It also resets, by reflection, the static state of HttpUtils, the fragments,
 * CommonUtils, MainActivity and UnitListAdapter. Each server output line starting with "REQ " is
 * added to REQUESTS, which tests read through lastRequest. UI helpers end with settle, and
 * closeApp settles, destroys the activity and stops the Volley queue.
 */
package ru.teltezo.clientuts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the stand-in tracking server once, points the app at it through the proxy
 * settings, puts the app's static state back to that of a fresh start, and drives MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Set once by startServer and never cleared, so every later test in the JVM reuses the same
     * process and port.
     */
    private static Process server;
    private static int serverPort;
    /** Request bodies that reached the stand-in server, oldest first. */
    static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Set only by start; closeApp tears the activity down only when it is non-null.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Public so that a test can call it again mid-test to mimic a fresh process while settings
     * stored on the device are kept.
     */
    @Before
    public final void resetApp() throws Exception {
        // The server must be running before pointAt, because serverPort is known only after the
        // server announces it.
        startServer();
        pointAt(serverPort);
        REQUESTS.clear();
        setStatic(HttpUtils.class, "instance", null);
        setStatic(HttpUtils.class, "REQUEST_ACTIVE", false);
        // Whatever a previous test left in R_PREFIX is replaced by the value of PREFIX_TEMPLATE.
        setStatic(HttpUtils.class, "R_PREFIX", getStatic(HttpUtils.class, "PREFIX_TEMPLATE"));
        setStatic(FragmentTracking.class, "instance", null);
        setStatic(FragmentMap.class, "instance", null);
        setStatic(FragmentSettings.class, "instance", null);
        setStatic(CommonUtils.class, "time_from", 0);
        FragmentTracking.MODE = FragmentTracking.OBJECTS;
        FragmentMap.resetMapParams();
        FragmentMap.COORDINATES = "";
        MainActivity.LOGIN_DIALOG = null;
        MainActivity.SEARCH_LABEL = null;
        UnitListAdapter.clearAdapterList();
    }

    @After
    public final void closeApp() throws Exception {
        // Pending responses are handled before the activity is destroyed, so none of them arrives
        // at a dead activity.
        settle();
        if (controller != null) controller.pause().stop().destroy();
        Object http = getStatic(HttpUtils.class, "instance");
        // HttpUtils is read before it can be reset, because resetApp nulls it; stopping QUEUE ends
        // the Volley dispatcher threads of this test.
        if (http != null) ((RequestQueue) get(http, "QUEUE")).stop();
    }

    /** Makes the app's requests go to the given loopback port. */
    static void pointAt(int port) {
        // Any HTTP client that honours these standard properties sends every URL to the loopback
        // port, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static synchronized void startServer() throws Exception {
        // Together with synchronized, this ensures one server process per JVM.
        if (server != null) return;
        String java = System.getProperty("java.home") + "/bin/java";
        // The server's stderr is merged into stdout, so the single reader below sees all of its
        // output.
        server = new ProcessBuilder(java, "stubs/server/TrackingServer.java", "0").redirectErrorStream(true).start();
        // Kills the server process when the JVM exits, because nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        // Lines before the announcement are skipped; if the stream ends first, line is null and
        // the assertion fails.
        while ((line = out.readLine()) != null && !line.startsWith("listening on ")) { }
        assertNotNull("the stand-in server did not start", line);
        // For example, "listening on 40123" gives serverPort 40123.
        serverPort = Integer.parseInt(line.substring("listening on ".length()).trim());
        // The rest of the output is read for the life of the process; only "REQ <body>" lines are
        // kept, and any read error simply ends the thread.
        Thread reader = new Thread(() -> {
            try {
                String request;
                while ((request = out.readLine()) != null) {
                    if (request.startsWith("REQ ")) REQUESTS.add(request.substring(4));
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
    }

    /** Launches MainActivity as the host does. */
    protected MainActivity start() throws Exception {
        // setup() drives the activity through create, start, resume and visible, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected MainActivity startSignedIn() throws Exception {
        start();
        signIn("demo", "demo");
        return activity;
    }

    protected AlertDialog loginDialog() {
        // LOGIN_DIALOG is null when no login is pending, so calling this then throws.
        return (AlertDialog) MainActivity.LOGIN_DIALOG.getDialog();
    }

    protected void signIn(String login, String password) throws Exception {
        AlertDialog dialog = loginDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(login);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs the main looper until no request has been in flight for a while, at most 15 s. */
    protected void settle() throws Exception {
        // Stops after five quiet rounds in a row, each about 16 ms of looper time plus 10 ms of
        // real sleep. The sleep gives Volley's background threads time to deliver responses to the
        // looper.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Any round with a request in flight starts the count again from 0.
            quiet = (Boolean) getStatic(HttpUtils.class, "REQUEST_ACTIVE") ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) fail("no answer from the server in time");
            Thread.sleep(10);
        }
    }

    protected void menu(int itemId) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar_bottom)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    protected String lastRequest() {
        // Returns "" rather than throwing when nothing was sent, so contains and startsWith checks
        // simply fail.
        return REQUESTS.isEmpty() ? "" : REQUESTS.get(REQUESTS.size() - 1);
    }

    protected ListView list() {
        return (ListView) FragmentTracking.getInstance().getView().findViewById(R.id.track_view);
    }

    protected View row(int position) {
        ListView list = list();
        // Builds a fresh row from the adapter (convertView null), so rows not laid out on screen
        // can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles of the list rows, top to bottom. */
    protected List<String> rowTitles() {
        ListAdapter adapter = list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(text(row(i), R.id.unit_title));
        return titles;
    }

    protected void tapRow(int position) throws Exception {
        ListView list = list();
        // No row view is passed; the item id comes from the adapter, as it would for a real tap.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        settle();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps item `which` of the latest list dialog (menus, command lists). */
    protected void pick(int which) throws Exception {
        ListView items = ((AlertDialog) latestDialog()).getListView();
        // The position doubles as the id, which is what AlertDialog list clicks receive.
        items.performItemClick(null, which, which);
        settle();
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.container);
    }

    protected String tabTitle(int index) {
        return ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).getText().toString();
    }

    protected GoogleMap map() throws Exception {
        // Reads FragmentMap's private map field; it is null while the map is not ready.
        return (GoogleMap) get(FragmentMap.getInstance(), "map");
    }

    /** A loopback server that answers every request with one body; the app points at it while open. */
    static final class Responder implements AutoCloseable {
        private final HttpServer http;

        Responder(String answer) throws Exception {
            // Port 0 lets the system pick a free port; the chosen port is read back below.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            pointAt(http.getAddress().getPort());
        }

        @Override
        public void close() {
            http.stop(0);
            // Restores the shared server's port, undoing the pointAt done in the constructor.
            pointAt(serverPort);
        }
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target reads the static field; the same applies to set in setStatic.
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Checks, on the Robolectric host of AppTestCase, the rules that the screens and background jobs
 * depend on. Some tests call static helpers directly: XMLUtil, ModelUnit, CommonUtils,
 * CommonSettings and UTSFirebaseService. Others start the activity with start(), sign in and read
 * the widgets that result. Several tests write static fields directly before calling the static
 * UnitListAdapter.reloadData: FragmentMap.CURRENT_UNIT, FragmentTracking.MODE and the MainActivity
 * folder fields. The counts and titles the tests expect depend on those statics being set first.
 */
package ru.teltezo.clientuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Node;

/** The rules the jobs rest on: answer parsing, unit and list models, settings, tokens. */
public class RulesTest extends AppTestCase {
    /**
     * Settings are written and read through the same Robolectric application, so each setter's
     * value is visible to its getter.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void xmlUtilReadsPathsAttributesAndEmptyElements() throws Exception {
        Node doc = XMLUtil.getNodeFromString("<resp><NEEDPAYMENT/><UNIT><ident>7</ident><lock/></UNIT><EVT t=\"5\"><E>Stop</E></EVT></resp>");
        // A path that matches nothing gives null, while an element that exists but is empty gives
        // "", so callers can tell absent from present-but-empty.
        assertNull(XMLUtil.getNodeText(doc, "//BALANCE"));
        assertEquals("", XMLUtil.getNodeText(doc, "//NEEDPAYMENT"));
        assertNull(XMLUtil.getNode(doc, "//FOLDER"));
        Node unit = XMLUtil.getNode(doc, "//UNIT");
        assertEquals("7", XMLUtil.getNodeText(unit, "ident"));
        assertEquals("", XMLUtil.getNodeText(unit, "lock"));
        assertNull(XMLUtil.getNodeText(unit, "ignition"));
        // The three-argument form returns its default when the path finds nothing.
        assertEquals("none", XMLUtil.getNodeText(unit, "speed", "none"));
        // getNextSibling reaches EVT only because the XML has no whitespace between elements;
        // whitespace there would add a text node in between.
        Node event = unit.getNextSibling();
        assertEquals("5", XMLUtil.getNodeText(event, "@t"));
        assertEquals("Stop", XMLUtil.getNodeText(event, "E"));
        // A path starting with "//" searches the whole document even from EVT, so it still finds
        // the ident inside UNIT.
        assertEquals("7", XMLUtil.getNodeText(event, "//ident"));
    }

    @Test
    public void packedAnswerIsInflatedAsUtf8() throws Exception {
        String inner = "<sess>s1</sess><group>1</group><current>1</current><folder>*</folder>"
                + "<UNIT><ident>5</ident><title>Грузовик №1</title><type>X</type><icon>truck.png</icon>"
                + "<gpstime>1700000000</gpstime><latlon>55.7,37.6</latlon></UNIT>";
        Deflater deflater = new Deflater();
        deflater.setInput(inner.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // 4096 bytes is far more than this short input compresses to; deflate returns how many
        // bytes it filled.
        byte[] packed = new byte[4096];
        int size = deflater.deflate(packed);
        start();
        // ISO_8859_1 maps each byte to one char, so the compressed bytes survive unchanged inside
        // the String; the app must turn them back into bytes and inflate them as UTF-8 for the
        // non-ASCII title to match.
        try (Responder server = new Responder("<resp pack=\"true\">" + new String(packed, 0, size, StandardCharsets.ISO_8859_1) + "</resp>")) {
            signIn("demo", "demo");
        }
        // The sess value of the answer becomes the bearer token.
        assertEquals("s1", CommonSettings.getBearer(app));
        assertEquals(Arrays.asList("Грузовик №1"), rowTitles());
    }

    @Test
    public void modelUnitCutsIconTypeAndDerivesComment() {
        // icon_type is the icon name cut at the underscore, as "car_red" gives "car"; an
        // underscore at the very start leaves "_red" whole.
        assertEquals("car", unit(1, "a", "car_red", "12 km/h", null).icon_type);
        assertEquals("_red", unit(1, "a", "_red", null, null).icon_type);
        // A given speed becomes the comment as it is. A null speed with an empty ignition gives "0
        // km/h", and an empty speed with a null ignition gives "".
        assertEquals("12 km/h", unit(1, "a", "car", "12 km/h", "").comment);
        assertEquals("0 km/h", unit(1, "a", "car", null, "").comment);
        assertEquals("", unit(1, "a", "car", "", null).comment);

        List<ModelUnit> units = new ArrayList<>(Arrays.asList(unit(1, "bus", "bus", null, null), unit(2, "Audi", "car", null, null), unit(3, "car", "car", null, null)));
        // Units sort by title, so "Audi", "bus", "car" gives idents 2, 1, 3.
        Collections.sort(units);
        assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(units.get(0).ident, units.get(1).ident, units.get(2).ident));
    }

    @Test
    public void unitListSkipsBadItemsAndKeepsOrDropsTheCurrentUnit() throws Exception {
        UnitListAdapter adapter = new UnitListAdapter(app);
        // The current unit is set to ident 2 so the reload below can swap in the fresh object that
        // has the same ident.
        FragmentMap.CURRENT_UNIT = unit(2, "old title", "car", null, null);
        // Rows are dropped for a non-numeric ident ("x") and for an icon without an extension
        // ("car"). The BALANCE element is not a unit, and "img/bus.png" is kept, which leaves two
        // rows.
        UnitListAdapter.reloadData(XMLUtil.getNodeFromString("<resp><BALANCE>1</BALANCE>"
                + unitXml("1", "Bus", "img/bus.png") + unitXml("x", "Bad ident", "car.png") + unitXml("3", "No extension", "car")
                + unitXml("2", "New title", "car.png") + "</resp>"), FragmentTracking.OBJECTS);
        assertEquals(2, adapter.getCount());
        assertEquals("Bus", ((ModelUnit) adapter.getItem(0)).title);
        assertEquals("New title", FragmentMap.CURRENT_UNIT.title);
        // Identity, not equality: after the reload the current unit is the list's own object, so
        // the new title shows.
        assertSame(adapter.getItem(1), FragmentMap.CURRENT_UNIT);

        UnitListAdapter.reloadData(XMLUtil.getNodeFromString("<resp>" + unitXml("1", "Bus", "bus.png") + "</resp>"), FragmentTracking.OBJECTS);
        // When the current unit's ident is missing from the new list, it is cleared to null.
        assertNull(FragmentMap.CURRENT_UNIT);
    }

    @Test
    public void folderListHasAParentRowOnlyBelowTheRoot() throws Exception {
        FragmentTracking.MODE = FragmentTracking.FOLDERS;
        UnitListAdapter adapter = new UnitListAdapter(app);
        Node folders = XMLUtil.getNodeFromString("<resp><FOLDER id=\"11\">North</FOLDER><FOLDER id=\"12\">South</FOLDER></resp>");
        // With FOLDER_ID equal to ROOT_GROUP the list is at the root and holds only the two
        // folders.
        MainActivity.ROOT_GROUP = "10";
        MainActivity.FOLDER_ID = "10";
        UnitListAdapter.reloadData(folders, FragmentTracking.FOLDERS);
        assertEquals(2, adapter.getCount());
        MainActivity.FOLDER_ID = "12";
        MainActivity.FOLDER_NAME = "South";
        UnitListAdapter.reloadData(folders, FragmentTracking.FOLDERS);
        assertEquals(3, adapter.getCount());
        // Below the root, an extra row with id -1, titled with FOLDER_NAME, comes first.
        assertEquals(-1, adapter.getItemId(0));
        assertEquals("South", ((ModelFolder) adapter.getItem(0)).title);
    }

    @Test
    public void refreshSliderSnapsToStepsOfFiveAndSavesOnPause() throws Exception {
        // The saved 62 shows as 60. The shown value is 15 plus progress rounded down to a multiple
        // of 5, and 62 maps to progress 47, which gives 15 + 45.
        CommonSettings.setSaveRefreshInterval(app, 62);
        start();
        pager().setCurrentItem(2);
        settle();
        SeekBar slider = activity.findViewById(R.id.sl_slider);
        TextView value = activity.findViewById(R.id.sl_slider_val);
        assertEquals("60", value.getText().toString());
        // Each pair is progress then shown value, e.g. 49 rounds down to 45 and shows 60, while 50
        // shows 65.
        int[][] cases = {{49, 60}, {50, 65}, {285, 300}, {0, 15}};
        for (int[] item : cases) {
            slider.setProgress(item[0]);
            assertEquals(String.valueOf(item[1]), value.getText().toString());
        }
        controller.pause();
        // Only pausing stores the slider's value, so the last setting (progress 0, shown as 15) is
        // what is saved.
        assertEquals(15, CommonSettings.getSaveRefreshInterval(app));
        controller.resume();
    }

    @Test
    public void dayBoundsAndContextTitle() {
        Calendar moment = Calendar.getInstance();
        // Calendar.set keeps the milliseconds of getInstance(), so the checks below prove that
        // start and end reset the milliseconds to 0 and 999.
        moment.set(2026, Calendar.MARCH, 29, 14, 35, 10);
        Calendar start = CommonUtils.getCalendarStartOfDay(moment.getTimeInMillis());
        Calendar end = CommonUtils.getCalendarEndOfDay(moment.getTimeInMillis());
        assertEquals(Arrays.asList(29, 0, 0, 0, 0), Arrays.asList(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND), start.get(Calendar.MILLISECOND)));
        assertEquals(Arrays.asList(29, 23, 59, 59, 999), Arrays.asList(end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND), end.get(Calendar.MILLISECOND)));

        assertEquals("Events", CommonUtils.getContextTitle("Events"));
        FragmentMap.CURRENT_UNIT = unit(1, "Volvo truck", "car", null, null);
        // An 11-character unit title is shown whole.
        assertEquals("Volvo truck", CommonUtils.getContextTitle("Events"));
        FragmentMap.CURRENT_UNIT = unit(1, "Refrigerator 12", "car", null, null);
        // A 15-character title is cut to its first 12 characters plus "...".
        assertEquals("Refrigerator...", CommonUtils.getContextTitle("Events"));
    }

    @Test
    public void savedAccountDropsAnAccountWithASlash() {
        CommonSettings.setSavedAccount(app, "demo");
        assertEquals("demo", CommonSettings.getSavedAccount(app));
        CommonSettings.setSavedAccount(app, "dealer/driver");
        // An account containing a slash is not kept and reads back as "".
        assertEquals("", CommonSettings.getSavedAccount(app));
    }

    @Test
    public void pushTokenIsDWithoutATokenOrWithNotificationsOff() {
        UTSFirebaseService.saveToken(app, "t1");
        assertEquals("t1", UTSFirebaseService.getSavedToken(app));
        UTSFirebaseService.saveToken(app, null);
        // A null token is stored as "D".
        assertEquals("D", UTSFirebaseService.getSavedToken(app));
        UTSFirebaseService.saveToken(app, "t2");
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // With notifications disabled, the saved token reads as "D" even though "t2" was stored.
        assertEquals("D", UTSFirebaseService.getSavedToken(app));
    }

    @Test
    public void balanceOfADebtorIsShownInTheWarningColour() throws Exception {
        start();
        signIn("debtor", "debtor");
        pager().setCurrentItem(2);
        settle();
        Button balance = activity.findViewById(R.id.butBalance);
        assertEquals("Balance: -250.00 RUB", balance.getText().toString());
        // A negative balance is shown with two decimals in the colorWarning colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorWarning), balance.getCurrentTextColor());
    }

    /**
     * Only the title, icon, speed and ignition vary, and ignition is passed before speed, matching
     * the order of the constructor's last two parameters.
     */
    private static ModelUnit unit(int ident, String title, String icon, String speed, String ignition) {
        return new ModelUnit(ident, title, "TYPE", "", icon, 0, "55.7,37.6", "", "A", null, ignition, speed);
    }

    /**
     * The ident is a String so that a non-numeric ident can be sent.
     */
    private static String unitXml(String ident, String title, String icon) {
        return "<UNIT><ident>" + ident + "</ident><title>" + title + "</title><type>T</type><icon>" + icon
                + "</icon><gpstime>1700000000</gpstime><latlon>55.7,37.6</latlon></UNIT>";
    }
}

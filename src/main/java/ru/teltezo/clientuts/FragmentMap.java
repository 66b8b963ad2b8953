package ru.teltezo.clientuts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * The map tab. The static fields hold what should be drawn (a track, an event or the selected
 * unit), so other screens can set them before the tab becomes visible.
 */
public final class FragmentMap extends Fragment implements OnMapReadyCallback {

    public static String COORDINATES = ""; // Строка с координатами для отрисовки трека

    private boolean view_visible = false;

    private float CURRENT_ZOOM = 16; // Текущий ЗУМ при отрисовки треков и точек назначения

    public static boolean DISP_UNIT_TRACE = false;
    public static ModelUnit CURRENT_UNIT = null;

    private boolean SERVICE_AVAILABLE = false;

    private Button SET_MAP_TYPE = null;
    private ImageButton SET_MAP_MENU = null;

    private GoogleMap map;
    private SupportMapFragment fragment;

    public static ModelEvent CURRENT_EVENT = null;
    public static boolean ALERT_EVENT = false;

    /*
     *  Единственный экземпляр класса (Singleton pattern)
     */
    private static FragmentMap instance = null;

    /**
     * Creates an instance lazily. onCreateView later replaces it with the instance the framework
     * actually shows.
     */
    public static FragmentMap getInstance() {
        if (instance == null)
            instance = new FragmentMap();
        return instance;
    }

    /*
     *  Вернуть признак видимости карты (активный таб)
     */
    public final boolean isMapVisible () {
        return view_visible;
    }

    /*
     *  Сброс параметров отображения карты
     */
    public static void resetMapParams() {
        // Обнулим сохраненные ранее данные
        DISP_UNIT_TRACE = false;
        // With all of these cleared, the next time the tab becomes visible it draws the footprint
        // branch with no unit: the menu is hidden and the camera goes to the fixed default point.
        CURRENT_UNIT = null;
        CURRENT_EVENT = null;
        ALERT_EVENT = false;
    }

	/*
	 * ∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷
	 * Процедура проверяет наличие сервиса гугла "Google Play Service"
	 * на устройстве. Данный сервис используется для работы с картой.
	 * ∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷
	 */
    private boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

    /*
     * ∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷
     * Наследование методов
     * ∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked once per creation. Every map call below is guarded by this flag, because the map
        // fragment and the map do not exist without the service.
        SERVICE_AVAILABLE = isGooglePlayServicesAvailable(getContext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragment = inflater.inflate(R.layout.fragment_map, container, false);

        if (SERVICE_AVAILABLE) {
            // Убрать надпись "Отсутствует сервис карт"
            fragment.findViewById(R.id.service_not_available).setVisibility(View.GONE);

            // Обработчик событий по тапу на кнопку смены типа карты
            SET_MAP_TYPE = fragment.findViewById(R.id.map_type);
            SET_MAP_TYPE.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button text names the type that the next tap switches to, not the type
                    // currently shown.
                    if (SET_MAP_TYPE.getText().equals(getString(R.string.SATELLITE))) {
                        SET_MAP_TYPE.setText(getString(R.string.ROADMAP));
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        SET_MAP_TYPE.setText(getString(R.string.SATELLITE));
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            });

            // Обработчик событий по тапу на кнопку меню объекта
            SET_MAP_MENU = fragment.findViewById(R.id.obj_menu);
            SET_MAP_MENU.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MapMenuDialog.prepareMapMenu(getContext());
                }
            });

        } else {
            // Показать надпись "Отсутствует сервис карт"
            fragment.findViewById(R.id.service_not_available).setVisibility(View.VISIBLE);
            // Убрать кнопку смены типа карты
            fragment.findViewById(R.id.map_type).setVisibility(View.GONE);
        }

        // Makes getInstance return the fragment that is attached, including one recreated by the
        // framework.
        instance = this;
        return fragment;
    }

    @Override
    public final void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SERVICE_AVAILABLE) {
            FragmentManager fm = getChildFragmentManager();
            // After recreation the child map fragment already exists and is reused. A new one is
            // added only the first time.
            fragment = (SupportMapFragment) fm.findFragmentById(R.id.mapView);
            if (fragment == null) {
                fragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.mapView, fragment).commit();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (SERVICE_AVAILABLE) {
            // The map is requested only while it is null. onMapReady assigns it, and onDestroy
            // clears it so that a new view asks again.
            if (map == null)
                fragment.getMapAsync(this);
            // Повторная отрисовка видимой карты
            if (view_visible) {
                // Replays the visibility logic so the current content is redrawn after the map is
                // resumed.
                setUserVisibleHint(true);
            }
        }
    }
    @Override
    public final void onPause() {

        // Сохраняем значение зума в памяти вручную
        if (view_visible)
            if (map != null)
                CURRENT_ZOOM = map.getCameraPosition().zoom;

        super.onPause();
    }
    @Override
    public final void onDestroy() {
        if (SERVICE_AVAILABLE) {
            map = null;
            view_visible = false;
        }
        super.onDestroy();
    }

    /*
     *  Срабатывает при выборе закладки в контексте
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (SERVICE_AVAILABLE) {
                // Tab 1 gets the unit title only on a change from hidden to visible, and the plain
                // title back only on a change from visible to hidden.
                if (!view_visible)
                    MainActivity.main_activity.setTabTitle(1, CommonUtils.getContextTitle(getString(R.string.MAP)));

                // Drawing priority: a track first, then an event, and otherwise the selected
                // unit's footprint.
                view_visible = true;
                // Before onMapReady assigns the map there is nothing to draw on; onMapReady draws.
                if (map == null)
                    return;
                // Отрисовка какого-либо объекта на основании ранее полученных данных
                if (FragmentMap.DISP_UNIT_TRACE)
                    displayTrackOnMap(COORDINATES);
                else
                if (FragmentMap.CURRENT_EVENT == null)
                    displayFootprint();
                else
                    displayEvent();
            }
        } else
        if (SERVICE_AVAILABLE) {
            // Markers are cleared when the tab is hidden, and the current zoom is kept for the
            // next drawing.
            if (map != null) {
                // Чистим карты
                map.clear();
                // Просто записываем значение зума в оперативную память
                CURRENT_ZOOM = map.getCameraPosition().zoom;
            }

            if (view_visible)
                MainActivity.main_activity.setTabTitle(1, getString(R.string.MAP));

            view_visible = false;
        }
    }

    /*
     * Отобразить юнит
     */
    public final void displayFootprint() { // Отображение FootPrint
        CameraUpdate center;
        if (CURRENT_UNIT != null) {
            if (SET_MAP_MENU != null)
                SET_MAP_MENU.setVisibility(View.VISIBLE);

            // Очищаем ранее отрисованные маркеры
            map.clear();
            // Запоминаем видимый зум перед отрисовкой нового маркера
            CURRENT_ZOOM = map.getCameraPosition().zoom;

            // The footprint has the form "lat,lon;lat,lon;...". Blank segments are skipped, so
            // "55.1,37.2;55.3,37.4;" gives two points.
            if (CURRENT_UNIT.footprint != null && !CURRENT_UNIT.footprint.equals("")) {
                // Получить все координаты из отпечатка
                String[] CURR_LTLNG = (CURRENT_UNIT.footprint.split(";"));
                ArrayList<LatLng> array = new ArrayList<>();

                // Заполняем ArrayList
                for (String ll : CURR_LTLNG) {
                    if (!ll.trim().equals("")) {
                        CURR_LTLNG = ll.split(",");
                        array.add(new LatLng(Double.parseDouble(CURR_LTLNG[0]),
                                             Double.parseDouble(CURR_LTLNG[1])));
                    }
                }

                // Отрисовка ломаной(маршрута)
                // Выбираем цвет ломаной
                PolylineOptions pOptions = new PolylineOptions();
                pOptions.addAll(array);
                pOptions.width(8);
                pOptions.color(CommonSettings.getTraceColor(getContext()));

                // Добавляем тут в качестве слоя ломаную
                map.addPolyline(pOptions);
            }

            // Получием координаты и сохраняем в центр экрана
            String[] CURR_LTLNG = (CURRENT_UNIT.position).split(",");
            LatLng position = new LatLng(Double.parseDouble(CURR_LTLNG[0].trim()),Double.parseDouble(CURR_LTLNG[1].trim()));
            center = CameraUpdateFactory.newLatLng(position);
            // Поверх ломаной отрисоваем маркер текущего положения
            try {

                // Marker kind CURRENT is the same kind used for a track's end point. In the snippet, ";
                // " separators of the comment become line breaks.
                MapUtils
                        .getInstance()
                        .addWaypointMarker(map,
                                        MapUtils.CURRENT,
                                        position,
                                        CommonUtils.getFormatedTime(CURRENT_UNIT.timestamp)+"\n"+CURRENT_UNIT.comment.replace("; ","\n"));

            } catch (Exception e) { e.printStackTrace(); }

        } else {

            if (SET_MAP_MENU != null)
                SET_MAP_MENU.setVisibility(View.GONE);

            // Used when no unit is selected. These are fixed default coordinates.
            center = CameraUpdateFactory.newLatLng(new LatLng(55.72116, 37.63095));
        }

        // The camera is centred first and then animated to the saved zoom, so the user's zoom
        // level carries over between units.
        CameraUpdate zoom   = CameraUpdateFactory.zoomTo(CURRENT_ZOOM);
        map.moveCamera(center);
        map.animateCamera(zoom);
    }

    public final void displayEvent() { // Отображение точки события
        if (SET_MAP_MENU != null)
            SET_MAP_MENU.setVisibility(View.GONE);

        CameraUpdate center;
        if (CURRENT_EVENT != null) {

            // Очищаем ранее отрисованные маркеры
            map.clear();

            // Получием координаты и сохраняем в центр экрана
            String[] CURR_LTLNG = (CURRENT_EVENT.ll).split(",");

            LatLng position = new LatLng(Double.parseDouble(CURR_LTLNG[0].trim()),Double.parseDouble(CURR_LTLNG[1].trim()));
            center = CameraUpdateFactory.newLatLng(position);

            try {
                // An alert event gets marker kind ALERT, any other event PLACE. The snippet is the
                // event time in seconds, formatted.
                if (ALERT_EVENT)
                    MapUtils
                            .getInstance()
                            .addWaypointMarker(map,
                                                MapUtils.ALERT,
                                                position,
                                                CommonUtils.getFormatedTime(CURRENT_EVENT.time));
                else
                    MapUtils
                            .getInstance()
                            .addWaypointMarker(map,
                                                MapUtils.PLACE,
                                                position,
                                                CommonUtils.getFormatedTime(CURRENT_EVENT.time));

            } catch (Exception e) { e.printStackTrace(); }

        } else {
            center = CameraUpdateFactory.newLatLng(new LatLng(55.72116, 37.63095));
        }

        CameraUpdate zoom   = CameraUpdateFactory.zoomTo(CURRENT_ZOOM);
        map.moveCamera(center);
        map.animateCamera(zoom);
    }

    /*
     * Отрисовка(рендеринг) карты по событию onMapReady
     */
    @Override
    public final void onMapReady(final GoogleMap googleMap) {

        map = googleMap;

        map.setInfoWindowAdapter(new AnnotationInfoWindowAdapter());
        map.animateCamera(CameraUpdateFactory.zoomTo(CURRENT_ZOOM));

        UiSettings UI = map.getUiSettings();
        // Отключает панель инструментов карты и включает кнопки зума
        UI.setMapToolbarEnabled(false);
        UI.setZoomControlsEnabled(true);

        // A tab made visible before the map was ready is drawn now.
        if (view_visible)
            setUserVisibleHint(true);
    }

    /*
     * Отрисовать трек на основании полученных данных
     * ∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷
     */
    public final void displayTrackOnMap(String COORDINATES) {

        if (SET_MAP_MENU != null)
            SET_MAP_MENU.setVisibility(View.VISIBLE);

        // Entries have the form "lat,lon,seconds". split drops trailing empty strings, so a final
        // ";" does not add to indx, but blank entries and pause entries in the middle do.
        String[] CURR_LTLNG = (COORDINATES.split(";"));
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        LatLng currpoint = null;
        String TimeStart = null;
        String TimeEnd   = null;
        int indx = CURR_LTLNG.length;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (indx > 0) {

            for (String item : CURR_LTLNG) {
                if (!item.trim().equals("")) {

                    // В массив карт отправляем только координаты, без моментов времени, когда движение было отключено
                    // То есть исключаем записи вида 0,P,<время>

                    String[] D = item.split(",");

                    // Pause entries of the form "0,P,<time>" are left out of the line, the bounds
                    // and the start and end times.
                    if (!D[1].equals("P")) {
                        currpoint = new LatLng(Double.parseDouble(D[0]), Double.parseDouble(D[1]));
                        points.add(currpoint);
                        builder.include(currpoint);

                        // TimeStart keeps the first drawn point's time, and TimeEnd is overwritten
                        // until it holds the last one.
                        if (TimeStart == null)
                            TimeStart = D[2];

                        TimeEnd = D[2];
                    }
                }
            }

            // A track of pause entries only has no point to draw or to centre on.
            if (points.isEmpty())
                return;

            // Отрисовка ломаной(маршрута)
            PolylineOptions pOptions = new PolylineOptions();
            pOptions.addAll(points);
            pOptions.width(8);
            pOptions.color(CommonSettings.getTraceColor(getContext()));

            map.addPolyline(pOptions);

            // Поверх ломаной наставляем маркеры старта
            // и фин. точку прихода автомобиля
            try {
                if (indx > 1)
                    MapUtils
                            .getInstance()
                            .addWaypointMarker(map,
                                                MapUtils.START,
                                                points.get(0),
                                                CommonUtils.getFormatedTime(Integer.parseInt(TimeStart)));

                if (indx > 1)
                    MapUtils
                            .getInstance()
                            .addWaypointMarker(map,
                                                MapUtils.CURRENT,
                                                points.get(points.size() - 1),
                                                CommonUtils.getFormatedTime(Integer.parseInt(TimeEnd)));

            } catch (Exception e) { e.printStackTrace(); }

            if (indx > 1) {
                // The camera fits all drawn points with 100 px of padding. A single entry instead
                // centres on it at the saved zoom.
                CameraUpdate center = CameraUpdateFactory.newLatLngBounds(builder.build(),100);
                map.animateCamera(center);
            } else map.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), CURRENT_ZOOM));

        }
    }

    // Перерисовать трек
    public void displayTrackOnMap() {
        // The map is always cleared, but the track is redrawn only while track mode is on.
        map.clear();
        if (DISP_UNIT_TRACE)
            displayTrackOnMap(COORDINATES);
    }
}

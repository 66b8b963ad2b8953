/*
 * Parses server XML into row models for the tracking list and renders them as list rows.
 * reloadData turns one response into the list for the given mode and skips entries that fail to
 * parse. For objects it also sorts the list, rebinds or clears FragmentMap.CURRENT_UNIT, and may
 * redraw that unit's footprint on the map. Because the lists are static, every adapter instance
 * shows the same data. getView reuses row views through ViewHolder and sets each row field's
 * visibility on every call.
 */
package ru.teltezo.clientuts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * One adapter over four static lists, one per mode (OBJECTS, EVENTS, FOLDERS, ALERTS).
 * FragmentTracking.MODE picks the list that getCount, getItem and getView read, so it must match
 * the mode last passed to reloadData.
 */
public final class UnitListAdapter extends BaseAdapter {

    /**
     * Each list is filled only by reloadData for its own mode and is read while
     * FragmentTracking.MODE names that mode; being static, the lists outlive any adapter instance.
     */
    private static final ArrayList<ModelUnit> OBJECT_LIST = new ArrayList<>();
    private static final ArrayList<ModelEvent> EVENT_LIST = new ArrayList<>();
    private static final ArrayList<ModelFolder> FOLDER_LIST = new ArrayList<>();
    private static final ArrayList<ModelAlert> ALERT_LIST = new ArrayList<>();

    /**
     * Both come from the constructor's context; the context resolves the selection colours in
     * getView.
     */
    private LayoutInflater l_Inflater;
    private Context context;

    public UnitListAdapter(Context _context) {
        l_Inflater = LayoutInflater.from(_context);
        context = _context;
    }

    /**
     * Clears and refills only the list for _this_mode, and an unknown mode changes nothing. Each
     * entry is parsed in its own try, so a malformed entry is logged and skipped while the rest
     * are kept. The outer try catches failures while locating or walking the nodes.
     */
    public static final void reloadData(Node xml, int _this_mode) {
        Node node;
        String node_text;

        // The current unit's ident as text, compared with each UNIT's ident string. With no
        // current unit it stays empty and matches no added unit, because an empty ident fails
        // parseInt first, so the selection ends up null.
        String current_ident = "";
        switch (_this_mode) {
            case FragmentTracking.OBJECTS:     // объекты
                if (FragmentMap.CURRENT_UNIT != null) current_ident = FragmentMap.CURRENT_UNIT.ident + "";
                OBJECT_LIST.clear();

                // признак того, присутствует ли текущий юнит в списке
                boolean unit_is_present_here = false;

                try {
                    // Starts at the first UNIT match and then walks its DOM siblings, so it reads
                    // the nodes under that element's parent in document order.
                    node = XMLUtil.getNode(xml, "//UNIT");
                    while (node != null) {
                        try {
                            node_text = XMLUtil.getNodeText(node, "ident");

                            // имя иконки без пути и расширения
                            String icon = XMLUtil.getNodeText(node, "icon");
                            // For "img/car.png" the last slash is at 3, so the name starts at 4
                            // and ends before the dot at 7, giving "car"; with no slash it starts
                            // at 0. An icon with no dot makes substring throw, and that unit is
                            // skipped.
                            int icon_start = icon.lastIndexOf('/');
                            if (icon_start < 0) icon_start = 0;
                            else icon_start++;

                            // The tooltip becomes the comment, so "a~{{b}}" turns into "a; b". If
                            // ident or gpstime does not parse as an int, the unit is skipped.
                            ModelUnit unit = new ModelUnit(
                                Integer.parseInt(node_text),                                            // id
                                XMLUtil.getNodeText(node, "title"),                                     // title
                                XMLUtil.getNodeText(node, "type"),                                      // type
                                XMLUtil
                                    .getNodeText(node, "tooltip", "")
                                    .replace("~", "; ")
                                    .replace("{{", "").replace("}}", ""),           // comment
                                icon.substring(icon_start, icon.lastIndexOf('.')),      // icon
                                Integer.parseInt(XMLUtil.getNodeText(node, "gpstime")), // timestamp
                                XMLUtil.getNodeText(node, "latlon"),                    // latlon
                                XMLUtil.getNodeText(node, "footprint"),                 // footprint str.
                                XMLUtil.getNodeText(node, "online"),                    // online status
                                XMLUtil.getNodeText(node, "lock"),                      // device lock
                                XMLUtil.getNodeText(node, "ignition"),                  // device ignition
                                XMLUtil.getNodeText(node, "speed")
                            );
                            OBJECT_LIST.add(unit);

                            // проверка на текущий юнит
                            if (node_text.equals(current_ident)) {
                                // Rebinds the selection to the newly parsed instance, so later
                                // reads see this response's position and state.
                                FragmentMap.CURRENT_UNIT = unit;
                                unit_is_present_here = true;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // переход к следующему объекту
                        node = node.getNextSibling();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // сортировку делаем в любом случае, даже если выпало исключение
                // (ошибка в xml, не в объекте)
                Collections.sort(OBJECT_LIST);

                // если текущего юнита нет в списке, сбрасываем выбор
                if (!unit_is_present_here) {
                    FragmentMap.CURRENT_UNIT = null;
                }
                // отрисовка или обновление трека объекта
                else if (FragmentMap.getInstance().isMapVisible() && !FragmentMap.DISP_UNIT_TRACE
                        && FragmentMap.CURRENT_EVENT == null) {
                    // Runs only after the list is rebuilt and the selection rebound, so
                    // displayFootprint reads the refreshed CURRENT_UNIT.
                    FragmentMap.getInstance().displayFootprint();
                }
                break;

            case FragmentTracking.EVENTS:     // события
                EVENT_LIST.clear();
                try {
                    node = XMLUtil.getNode(xml, "//EVT");
                    while (node != null) {
                        try {
                            // The t attribute must parse as an int or the event is skipped. In
                            // child P every "~" becomes "; ", and "" is passed as the fallback for
                            // P.
                            EVENT_LIST.add(new ModelEvent(
                                Integer.parseInt(XMLUtil.getNodeText(node, "@t")),
                                XMLUtil.getNodeText(node, "@l"),
                                XMLUtil.getNodeText(node, "E"),
                                XMLUtil.getNodeText(node, "P", "").replace("~", "; ")
                            ));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        node = node.getNextSibling();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case FragmentTracking.ALERTS:     // тревоги
                ALERT_LIST.clear();
                try {
                    node = XMLUtil.getNode(xml, "//ALTE");
                    while (node != null) {
                        try {
                            // An l attribute of null or "*" is stored as an empty string, and ""
                            // is passed as the fallback for U.
                            node_text = XMLUtil.getNodeText(node, "@l");
                            ALERT_LIST.add(new ModelAlert(
                                Integer.parseInt(XMLUtil.getNodeText(node, "@t")),
                                (node_text == null || node_text.equals("*") ? "" : node_text),
                                XMLUtil.getNodeText(node, "U", ""),
                                XMLUtil.getNodeText(node, "E")
                            ));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        node = node.getNextSibling();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case FragmentTracking.FOLDERS:     // папки
                FOLDER_LIST.clear();

                // добавляем элемент для перехода в родительскую папку
                // (исключая корневое расположение)
                if (!MainActivity.ROOT_GROUP.equals(MainActivity.FOLDER_ID)) {
                    // Ident -1 marks the parent entry, which getView draws with the parent icon.
                    // It goes in first, ahead of the parsed folders.
                    FOLDER_LIST.add(new ModelFolder(-1, MainActivity.FOLDER_NAME));
                }

                try {
                    node = XMLUtil.getNode(xml, "//FOLDER");
                    while (node != null) {
                        try {
                            // Each FOLDER gives its id attribute as the ident and its own text as
                            // the title; a non-numeric id skips that folder.
                            FOLDER_LIST.add(new ModelFolder(
                                Integer.parseInt(XMLUtil.getNodeText(node, "@id")),
                                XMLUtil.getNodeText(node)
                            ));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        node = node.getNextSibling();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns 0 when MODE matches none of the four lists.
     */
    @Override
    public final int getCount() {
        int ret = 0;
        switch (FragmentTracking.MODE) {
            case FragmentTracking.OBJECTS:
                ret = OBJECT_LIST.size();
                break;

            case FragmentTracking.EVENTS:
                ret = EVENT_LIST.size();
                break;

            case FragmentTracking.ALERTS:
                ret = ALERT_LIST.size();
                break;

            case FragmentTracking.FOLDERS:
                ret = FOLDER_LIST.size();
                break;
        }
        return ret;
    }

    /**
     * Events and alerts use their time as the row id, while objects and folders use their ident;
     * an unknown mode gives 0.
     */
    @Override
    public final long getItemId(int idx) {
        int ret = 0;
        switch (FragmentTracking.MODE) {
            case FragmentTracking.OBJECTS:
                ret = OBJECT_LIST.get(idx).ident;
                break;

            case FragmentTracking.EVENTS:
                ret = EVENT_LIST.get(idx).time;
                break;

            case FragmentTracking.ALERTS:
                ret = ALERT_LIST.get(idx).time;
                break;

            case FragmentTracking.FOLDERS:
                ret = FOLDER_LIST.get(idx).ident;
                break;
        }
        return ret;
    }

    /**
     * Returns null for an unknown mode. Indices follow the order reloadData produced: sorted for
     * objects, the parent entry first for folders, document order otherwise.
     */
    @Override
    public final Object getItem(int idx) {
        Object object = null;
        switch (FragmentTracking.MODE) {
            case FragmentTracking.OBJECTS:
                object = OBJECT_LIST.get(idx);
                break;

            case FragmentTracking.EVENTS:
                object = EVENT_LIST.get(idx);
                break;

            case FragmentTracking.ALERTS:
                object = ALERT_LIST.get(idx);
                break;

            case FragmentTracking.FOLDERS:
                object = FOLDER_LIST.get(idx);
                break;
        }
        return object;
    }

    /**
     * Inflates a row only when none is recycled and caches its child views in a ViewHolder kept as
     * the view's tag; a recycled row reuses that tag.
     */
    @Override
    public final View getView(int idx, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // при необходимости инфлейтим <View> для текущего <Unit>
        if (view == null) {
            // Inflating without a parent returns the row itself, unattached.
            view = l_Inflater.inflate(R.layout.unit_element, null);
            holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.unit_icon);
            holder.state_lock = view.findViewById(R.id.state_lock);
            holder.state_ignition = view.findViewById(R.id.state_ignition);
            holder.unit_title = view.findViewById(R.id.unit_title);
            holder.unit_comment = view.findViewById(R.id.unit_comment);
            holder.unit_timestamp = view.findViewById(R.id.unit_timestamp);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        ModelFolder folder;
        ModelUnit unit;
        ModelEvent event;
        ModelAlert alert;

        // иконки блокировки и зажигания по умолчанию скрыты
        holder.state_lock.setVisibility(View.GONE);
        holder.state_ignition.setVisibility(View.GONE);

        // идентификатор текущего юнита
        int CURRENT_IDENT;
        switch (FragmentTracking.MODE) {
            case FragmentTracking.OBJECTS:
                unit = (ModelUnit) getItem(idx);
                holder.unit_title.setVisibility(View.VISIBLE);
                holder.unit_title.setText(unit.title);

                // не указан комментарий
                if (unit.comment.trim().equals("")) {
                    holder.unit_comment.setVisibility(View.GONE);
                    holder.unit_comment.setText("");
                }
                else {
                    holder.unit_comment.setVisibility(View.VISIBLE);
                    holder.unit_comment.setText(unit.comment);
                }

                // таймстампа нет
                if (unit.timestamp == 0) {
                    holder.unit_timestamp.setVisibility(View.GONE);
                    holder.unit_timestamp.setText("");
                }
                else {
                    holder.unit_timestamp.setVisibility(View.VISIBLE);
                    holder.unit_timestamp.setText(CommonUtils.getFormatedTime(unit.timestamp));
                }

                // цвет текста таймстампу устанавливаем в зависимости от состояния
                switch (unit.online == null ? 'A' : unit.online.charAt(0)) {
                    case 'A':   // online
                        holder.unit_timestamp.setTextColor(Color.parseColor("#007F0E"));
                        break;
                    case 'P':   // parking
                        holder.unit_timestamp.setTextColor(Color.parseColor("#404040"));
                        break;
                    default:    // offline
                        holder.unit_timestamp.setTextColor(Color.parseColor("#7F0000"));
                }
                // показываем иконки блокировки и зажигания
                if (unit.lock != null) holder.state_lock.setVisibility(View.VISIBLE);
                if (unit.ignition != null) holder.state_ignition.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(CommonSettings.getIconIdent(unit.icon_type));

                // With no current unit the comparison uses -1.
                if (FragmentMap.CURRENT_UNIT != null) {
                    CURRENT_IDENT = FragmentMap.CURRENT_UNIT.ident;
                }
                else {
                    CURRENT_IDENT = -1;
                }

                // выделяем текущий элемент в списке
                if (CURRENT_IDENT == unit.ident) {
                    // The background is set in both branches because a recycled row may have been
                    // the highlighted one.
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
                }
                else {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNotSelected));
                }
                break;

            case FragmentTracking.EVENTS:
                event = (ModelEvent) getItem(idx);
                // An event with a null or blank name hides the title and shows the empty image
                // instead of the warning icon.
                if (event.event == null || event.event.trim().equals("")) {
                    holder.unit_title.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.empty_img);
                }
                else {
                    holder.unit_title.setVisibility(View.VISIBLE);
                    holder.unit_title.setText(event.event);
                    holder.icon.setImageResource(R.drawable.warning);
                }
                holder.unit_comment.setVisibility(View.VISIBLE);
                holder.unit_comment.setText(event.attrs);
                holder.unit_timestamp.setVisibility(View.VISIBLE);
                holder.unit_timestamp.setText(CommonUtils.getFormatedTime(event.time));
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNotSelected));
                break;

            case FragmentTracking.ALERTS:
                alert = (ModelAlert) getItem(idx);
                holder.icon.setImageResource(R.drawable.warning);
                holder.unit_title.setVisibility(View.VISIBLE);
                holder.unit_title.setText(alert.title);
                holder.unit_timestamp.setVisibility(View.VISIBLE);
                holder.unit_timestamp.setText(CommonUtils.getFormatedTime(alert.time));
                holder.unit_comment.setVisibility(View.VISIBLE);
                holder.unit_comment.setText(alert.event);
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNotSelected));
                break;

            case FragmentTracking.FOLDERS:
                folder = (ModelFolder) getItem(idx);
                holder.unit_title.setVisibility(View.VISIBLE);
                holder.unit_title.setText(folder.title);
                holder.unit_comment.setVisibility(View.GONE);
                holder.unit_timestamp.setVisibility(View.GONE);
                // The -1 ident is the parent-folder entry that reloadData adds outside the root
                // group.
                if (folder.ident == -1) {
                    holder.icon.setImageResource(R.drawable.parent);
                }
                else {
                    holder.icon.setImageResource(R.drawable.folder);
                }
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNotSelected));
                break;
        }
        return view;
    }

    /**
     * Empties only the object list; events, alerts and folders keep their entries until the next
     * reloadData for their mode.
     */
    public static void clearAdapterList() {
        OBJECT_LIST.clear();
    }

    // Элемент списка.
    static final class ViewHolder {
        /**
         * Filled once per inflated row in getView and reused for every later item that row shows.
         */
        ImageView icon;
        ImageView state_lock;
        ImageView state_ignition;
        TextView unit_title;
        TextView unit_comment;
        TextView unit_timestamp;
    }

}

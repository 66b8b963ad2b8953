/*
 * Shows the action menu for the unit selected on the map and sends each choice on to its handler:
 * engine commands, the unit's message list, traces, reports or an external map. prepareMapMenu
 * must run first, as it fills the static label array that onCreateDialog reads, and
 * FragmentMap.CURRENT_UNIT must be set before the dialog is built.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

// Показывает меню из карты;
public final class MapMenuDialog  extends DialogFragment
{
	/**
	 * Labels in click order: the index the dialog passes to onClick selects the matching case.
	 */
	private static String[] MENU_NAMES;

	/**
	 * Labels are read from the given context each time, then the dialog is shown on main_activity,
	 * which must already exist.
	 */
	public static void prepareMapMenu(Context context)
	{
		MENU_NAMES    = new String[5];
		MENU_NAMES[0] = context.getString(R.string.TIT_COMMAND);
		MENU_NAMES[1] = context.getString(R.string.TIT_EVENT);
		MENU_NAMES[2] = context.getString(R.string.TIT_TRACE);
		MENU_NAMES[3] = context.getString(R.string.TIT_REPORT);
		MENU_NAMES[4] = context.getString(R.string.YANDEX_MAP);
		// Show menu;
		MapMenuDialog menu = new MapMenuDialog();
		menu.show(MainActivity.main_activity.getSupportFragmentManager(), "mapmenu");
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The title comes from CURRENT_UNIT, which must be non-null here.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);
		builder.setTitle(FragmentMap.CURRENT_UNIT.title).setItems(MENU_NAMES, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case 0:
					final String device_type = FragmentMap.CURRENT_UNIT.device_type;
					// Only these device types get engine commands. All others get a warning.
					if(device_type.equals("SIGNAL_FLEX") || device_type.equals("SIGNAL_FLEX3") || device_type.equals("GLONASSGUARD") || device_type.equals("GLONASSGUARDV2"))
					{
						// The command arrays are built on first use and reused for later menus.
						if(xCOMMANDS_NAME == null)
						{
							xCOMMANDS_NAME = new String[] {getContext().getString(R.string.LOCK_ENGINE), getContext().getString(R.string.UNLOCK_ENGINE)};
							// Bodies pair with names by index: entry 0 goes with the lock label,
							// entry 1 with the unlock label.
							xCOMMANDS_BODY = new String[] {"2011", "2012"};
						}
						try
						{
							// If the command menu fails, the error is only printed and no menu
							// appears.
							CommandListDialog.prepareCommandMenu(xCOMMANDS_NAME, xCOMMANDS_BODY);
						}
						catch(Exception exc)
						{
							exc.printStackTrace();
						}
					}
					else
					{
						CommonUtils.warningDialog(getContext().getString(R.string.WARNING), getContext().getString(R.string.NO_AVAIL_COMMANDS));
					}
		            break;
				case 1:
					// Фильтр для списка объектов;
					MainActivity.main_activity.setTabTitle(0, CommonUtils.getContextTitle(getString(R.string.EVENTS)));
					final String IDENT = FragmentMap.CURRENT_UNIT.ident + "";
					final String BODY  = HttpUtils.EVENTS.replace("#IDENT#", IDENT);
					HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_EVENTS, BODY, true);
		            // Режим списка сообщений;
		            FragmentTracking.getInstance().setListMode(FragmentTracking.EVENTS, true);
					break;
				case 2:
		            TraceMenuDialog.prepareTraceMenu(getContext());
					break;
				case 3:
		            ReportMenuDialog.prepareReportMenu(getContext());
					break;
				case 4:
		            // Вызываем яндекс карты;
		            CommonUtils.openYandexMap(MainActivity.main_activity, FragmentMap.CURRENT_UNIT);
				    break;
				}
			}
		});
		return (builder.create());
	}

	/**
	 * Cached command labels and bodies, shared by all instances of the dialog.
	 */
	private static String[] xCOMMANDS_NAME;
	private static String[] xCOMMANDS_BODY;
}

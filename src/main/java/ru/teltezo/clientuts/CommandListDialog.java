/*
 * Shows the current unit's list of named commands, asks the user to confirm the picked one, then
 * sends it to the server as an XML request. prepareCommandMenu must run first, because it stores
 * the names and bodies in static arrays that the dialog and its click handlers read later.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class CommandListDialog extends DialogFragment {
    /**
     * Parallel to COMMANDS_BODY: the item clicked at index i shows COMMANDS_NAME[i] and sends
     * COMMANDS_BODY[i], so both arrays need the same length and order.
     */
    private static String[] COMMANDS_NAME;
    private static String[] COMMANDS_BODY;

    public static void prepareCommandMenu(String[] givenNames, String[] givenCommands) throws Exception {
        COMMANDS_NAME = givenNames;
        COMMANDS_BODY = givenCommands;

        (new CommandListDialog()).show(MainActivity.main_activity.getSupportFragmentManager(), "command");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);
        builder.setTitle(FragmentMap.CURRENT_UNIT.title)
               .setItems(COMMANDS_NAME, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int cident) {
                       confirmSendCommand(cident);
                   }
               });
        return builder.create();
    }

    private static void confirmSendCommand(final int cident) {
        new AlertDialog.Builder(MainActivity.main_activity)
                .setTitle(MainActivity.main_activity.getString(R.string.CONFIRMATION))
                .setMessage(FragmentMap.CURRENT_UNIT.title + "\n\n" + COMMANDS_NAME[cident])
                .setPositiveButton(MainActivity.main_activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int tag) {
                        // The unit is read when OK is pressed. Its ident is turned into a string
                        // to fill the #IDENT# placeholder of the HttpUtils.COMMAND template, and
                        // #CODE# takes the chosen command body.
                        String ident = FragmentMap.CURRENT_UNIT.ident + "";
                        String xmlcmd = HttpUtils.COMMAND;
                        xmlcmd = xmlcmd.replace("#IDENT#", ident);
                        xmlcmd = xmlcmd.replace("#CODE#", COMMANDS_BODY[cident]);

                        HttpUtils.getInstance(MainActivity.main_activity.getBaseContext()).sendXMLRequest(HttpUtils.R_COMMAND, xmlcmd, false);
                    }
                })
                .setNegativeButton(MainActivity.main_activity.getString(R.string.CANCEL), null).show();
    }
}

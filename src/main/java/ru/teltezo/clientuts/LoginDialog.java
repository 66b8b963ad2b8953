/*
 * Shows the modal sign-in dialog: it collects login and password, saves them to CommonSettings
 * according to the "save me" checkbox, and sends an R_LOGIN request through HttpUtils. HttpUtils
 * closes the dialog through MainActivity on success, or calls displayError on failure. The other
 * two buttons open web pages for payment and registration in a browser.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public final class LoginDialog extends DialogFragment
{
	/**
	 * Set by the opener; written into the message view each time onStart runs.
	 */
	public String startup_message = "";

	/**-----------------------------------------------------------------------------------------*/

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// The buttons get null listeners here; they are wired in onStart so that a click does not
		// dismiss the dialog while login is running.
		builder.setView(inflater.inflate(R.layout.dialog_signin, null))
			   .setPositiveButton(R.string.SIGNIN,  null)
			   .setNegativeButton(R.string.PAYMENT, null)
			   .setNeutralButton(R.string.REGISTER, null);

		AlertDialog alertDialog = builder.create();
		// Back and outside taps cannot close the dialog.
		setCancelable(false);

		return alertDialog;
	}
	/**-----------------------------------------------------------------------------------------*/

	@Override
	public final void onStart()
	{
		super.onStart();

		// The buttons exist only once the dialog is shown, so they are wired in onStart rather
		// than in onCreateDialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		if(dialog == null) return;

		((TextView) getDialog().findViewById(R.id.logmsg)).setText(startup_message);

		boolean saveme = CommonSettings.getSaveMe(getContext());

		((CheckBox) getDialog().findViewById(R.id.login_saveme)).setChecked(saveme);

		EditText log_edt = getDialog().findViewById(R.id.username);
		EditText pas_edt = getDialog().findViewById(R.id.password);

		// Fields are filled from saved values only when "save me" was set; otherwise they are
		// cleared.
		if(saveme)
		{
			log_edt.setText(CommonSettings.getSavedLogin(getContext()));
			pas_edt.setText(CommonSettings.getSavedPassw(getContext()));
		}
		else
		{
			log_edt.setText("");
			pas_edt.setText("");
		}

		Button payment = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		payment.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					EditText log_edt = getDialog().findViewById(R.id.username);
					// The trimmed login text is added as the acc query parameter of the payment
					// page.
					String account = log_edt.getText().toString().trim();

					Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://server.example/payment_avangard/AV?cmd=start&acc=" + account));
					startActivity(url_intent);
				}
				catch(Exception e){}
			}
		});

		Button signin = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		signin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText log_edt = getDialog().findViewById(R.id.username);
				EditText pas_edt = getDialog().findViewById(R.id.password);

				String username  = log_edt.getText().toString().trim();
				String password = pas_edt.getText().toString().trim();
				boolean saveme = ((CheckBox) getDialog().findViewById(R.id.login_saveme)).isChecked();

				// Saved credentials are kept when the box is checked and cleared when it is not.
				if(saveme)
				{
					CommonSettings.setSavedLogin(getContext(), username);
					CommonSettings.setSavedPassw(getContext(), password);
				}
				else
				{
					CommonSettings.setSavedLogin(getContext(), "");
					CommonSettings.setSavedPassw(getContext(), "");
				}

				// The account name is always saved; HttpUtils.processBalance uses it to decide
				// whether to track a balance.
				CommonSettings.setSavedAccount(getContext(), username);
				CommonSettings.setSaveMe(getContext(), saveme);

				// htmlEncode escapes XML special characters, so a login of a<b is sent as a&lt;b.
				String request_body = HttpUtils.LOGIN.replace("#LOGIN#", TextUtils.htmlEncode(username)).replace("#PASSW#", TextUtils.htmlEncode(password));

				// A non-auto request shows the modal connection dialog; it is dropped if another
				// request is still pending.
				HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_LOGIN, request_body, false);
			}
		});

		Button register = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		register.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://server.example/appserver/registration.html"));
					startActivity(url_intent);
				}
				catch(Exception e){}
			}
		});
	}
	/**-----------------------------------------------------------------------------------------*/

	public final void displayError(String error)
	{
		((TextView) getDialog().findViewById(R.id.logmsg)).setText(error);
	}
	/**-----------------------------------------------------------------------------------------*/
}

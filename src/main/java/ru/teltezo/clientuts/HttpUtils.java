/*
 * Sends XML command requests to one server endpoint through a Volley queue and applies each
 * response to app state and UI, based on the request code passed in. The session string (BEARER)
 * is kept in CommonSettings and written into R_PREFIX, which wraps every body together with SUFIX.
 * A login response fills both; a logout, or an "invalid session" error on another request, resets
 * them. Only one request runs at a time: sendXMLRequest returns without sending while
 * REQUEST_ACTIVE is set, and both listeners clear it. Responses marked pack="true" are inflated
 * before XML parsing.
 */
package ru.teltezo.clientuts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.w3c.dom.Node;

public final class HttpUtils
{
	/**
	 * Created lazily by getInstance from the first context passed in; later callers get this
	 * object with its original context.
	 */
	private static HttpUtils		instance = null;

	private Context					context;
	/**
	 * Runs every request that sendXMLRequest builds.
	 */
	private RequestQueue			QUEUE;
	/**
	 * Session string: null means isLoggedIn will reload it from CommonSettings, and an empty
	 * string means logged out.
	 */
	private String					BEARER = null;
	/**
	 * Modal dialog shown for non-auto requests; null when none is showing, so hideConnectionDialog
	 * can be called at any time.
	 */
	private ProgressDialog			pd = null;

	/**
	 * Codes passed to sendXMLRequest that choose how the response is handled; R_LOGOUT also
	 * changes the token sent.
	 */
	public static final int R_LOGIN				= 1;
	public static final int R_LOGOUT			= 2;
	public static final int R_REFRESH			= 3;
	public static final int R_EVENTS			= 4;
	public static final int R_FOLDER_LIST		= 5;
	public static final int R_FOLDER_SET		= 6;
	public static final int R_SEARCH			= 7;
	public static final int R_TRACE_MAP			= 8;
	public static final int R_ALERTS			= 9;
	public static final int R_COMMAND			= 10;
	public static final int R_REPORT			= 11;

	/**
	 * Request bodies: callers replace the #NAME# placeholders before sending, and sendXMLRequest
	 * wraps the result in R_PREFIX and SUFIX.
	 */
	public static final String LOGOUT			= "<cmd>LogoutMobi</cmd>";
	public static final String REFRESH			= "<cmd>RefreshMobi</cmd>";
	public static final String EVENTS			= "<cmd>LatestMessagesMobi</cmd><IDENT>#IDENT#</IDENT>";
	public static final String LOGIN 			= "<cmd>LoginMobi</cmd><login>#LOGIN#</login><passw>#PASSW#</passw>";
	public static final String FOLDER_LIST		= "<cmd>FolderMobi</cmd><action>getlist</action>";
	public static final String FOLDER_SET		= "<cmd>FolderMobi</cmd><action>set</action><IDENT>#IDENT#</IDENT>";
	public static final String SEARCH_SET		= "<cmd>SearchMobi</cmd><LABEL>#LABEL#</LABEL>";
	public static final String TRACE_MAP		= "<cmd>TraceMobi</cmd><unit>#IDENT#</unit><from>#FROM#</from><to>#TO#</to>";
	public static final String ALERTS			= "<cmd>LatestAlertsMobi</cmd>";
	public static final String COMMAND			= "<cmd>CommandMobi</cmd><unit>#IDENT#</unit><code>#CODE#</code>";
	public static final String REPORT			= "<cmd>Report</cmd><format>HTML</format><offset>10800000</offset><reportname>#REP#</reportname><unit>#IDENT#</unit><from>#FROM#</from><to>#TO#</to>";


	/**
	 * Static, so the single-request gate is shared by every instance.
	 */
	private static boolean REQUEST_ACTIVE		= false;
	/**-----------------------------------------------------------------------------------------*/

	public final boolean isLoggedIn()
	{
		// Loads the saved session only on first use or after it was reset to null.
		if(BEARER == null) BEARER = CommonSettings.getBearer(context);
		// A saved empty string means no session.
		if(!BEARER.equals("")) return true;

		return false;
	}

	public final void setLoggedOut()
	{
		// Persists the empty value so a later isLoggedIn also reports logged out.
		BEARER = "";
		CommonSettings.setBearer(context, BEARER);
	}
	/**-----------------------------------------------------------------------------------------*/

	public static final HttpUtils getInstance(Context client_context)
	{
		if(instance == null) instance = new HttpUtils(client_context);
		return instance;
	}
	/**-----------------------------------------------------------------------------------------*/

	public HttpUtils(Context client_context)
	{
		// Each instance owns its own Volley queue built from the given context.
		QUEUE = Volley.newRequestQueue(client_context);
		context = client_context;
	}
	/**-----------------------------------------------------------------------------------------*/

	public void restoreSession()
	{
		// Fills #SESS# with the saved session and keeps #TOKEN# for sendXMLRequest; without this
		// or a login, R_PREFIX still holds the literal #SESS# placeholder.
		R_PREFIX = PREFIX_TEMPLATE.replace("#SESS#", BEARER = CommonSettings.getBearer(context));
		MainActivity.ROOT_GROUP = CommonSettings.getRootGroup(context);
	}
	/**-----------------------------------------------------------------------------------------*/

	private static final String	SERVER_URL = "http://server.example/appserver/AMS";
	/**
	 * XPath to the session id in a login response; its presence marks a successful login.
	 */
	private static final String SESSPATH = "//resp/sess";
	private static final String APP_CHARSET = "UTF-8";
	/**
	 * ISO-8859-1 maps each character 0–255 to one byte, so compressed bytes carried inside a
	 * String turn back into the same bytes.
	 */
	private static final String COMPRESSION_ENCODING = "ISO-8859-1";
	private static final boolean NEED_DECOMPRESS = true;
	private static final String PREFIX_TEMPLATE = "<req sess=\"#SESS#\" lang=\"EN\" ver=\"A6\" token=\"#TOKEN#\">";
	private static final String SUFIX = "</req>";
	/**
	 * Starts as the bare template and is rewritten on login, restoreSession, logout and invalid
	 * session.
	 */
	private static String R_PREFIX = PREFIX_TEMPLATE;
	/**
	 * Sent as the token on logout in place of the saved token.
	 */
	private static final String PUSH_DELETE = "D";
	/**-----------------------------------------------------------------------------------------*/

	private String decompress(String data) throws IOException, DataFormatException
	{
		// Null or empty input is returned unchanged.
		if((data != null) && (!data.equals("")))
		{
			final Inflater decompresser = new Inflater();
			byte[] input = data.getBytes(COMPRESSION_ENCODING);
			decompresser.setInput(input, 0, input.length);

			// Inflates in 512-byte chunks until the stream reports its end.
			byte[] buf = new byte[512];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while(!decompresser.finished())
			{
				int byteCount = decompresser.inflate(buf);
				baos.write(buf, 0, byteCount);
			}

			// Releases the Inflater's native resources.
			decompresser.end();
			baos.close();
			return new String(baos.toByteArray(), APP_CHARSET);
		}
		else
		{
			return data;
		}
	}
	/**-----------------------------------------------------------------------------------------*/

	private String decompressXMLResponse(String data) throws Exception
	{
		// For input such as <resp pack="true">DATA</resp>, j is the '>' that closes the opening
		// tag and k is the last '<', so only DATA is inflated and the wrapping tags are kept.
		int i = data.indexOf(" pack=\"true\"");

		if(i > 0)
		{
			int j = data.indexOf('>', i + 1);
			int k = data.lastIndexOf('<');

			data = data.substring(0, j + 1) + decompress(data.substring(j + 1, k)) + data.substring(k);
		}

		return data;
	}
	/**-----------------------------------------------------------------------------------------*/

	public final void sendXMLRequest(final int int_request_code, String xmlbody, final boolean auto)
	{
		// A call made while a request is pending is dropped, and the caller is not told.
		if(REQUEST_ACTIVE) return;
		REQUEST_ACTIVE = true;

		// Auto requests show the progress bar instead of the modal dialog.
		if(!auto) displayConnectionDialog();
		else setProgressBarVisible(true);

		// Logout sends the delete marker as its token; every other request sends the saved token.
		String TOKEN = (int_request_code == R_LOGOUT) ? PUSH_DELETE : UTSFirebaseService.getSavedToken(context);

		// After login this gives, for example, <req sess="S" lang="EN" ver="A6"
		// token="T"><cmd>RefreshMobi</cmd></req>.
		String xmltext = (R_PREFIX.replace("#TOKEN#", TOKEN) + xmlbody + SUFIX);

		StringRequest strreq = new StringRequest(Request.Method.POST, SERVER_URL,

			new Response.Listener<String>()
			{
					@Override
					public void onResponse(String data)
					{
						// Cleared first, so the next request can run even if handling below
						// throws.
						REQUEST_ACTIVE = false;
						// When the app is inactive the response is discarded after the dialog is
						// dismissed.
						if(!MainActivity.main_activity.isAppActive()) { hideConnectionDialog(); return; }

						if(!auto) hideConnectionDialog();
						else setProgressBarVisible(false);

						try
						{
							Node dataRoot = XMLUtil.getNodeFromString((NEED_DECOMPRESS) ? decompressXMLResponse(data) : data);

							String err = null;

							// login errors are handled by the R_LOGIN case below
							if(((err = XMLUtil.getNodeText(dataRoot, "//error")) != null) && (int_request_code != R_LOGIN))
							{
								// An invalid session resets the prefix and bearer and reopens
								// login; any other error, or invalid session on logout, is shown
								// as a toast and handling stops.
								if((err.equalsIgnoreCase("invalid session")) && (int_request_code != R_LOGOUT))
								{
									R_PREFIX = PREFIX_TEMPLATE;
									BEARER = null;

									MainActivity.main_activity.setLogoutState();
									MainActivity.main_activity.openLoginDialog(context.getString(R.string.INVALID_SESSION_RELOGIN));
								}
								else
								{
									Toast.makeText(context, err, Toast.LENGTH_SHORT).show();

									return;
								}
							}
							else
							{
								// Cases that break pass this mode to processRequest at the end;
								// cases that return skip it.
								int list_mode = FragmentTracking.OBJECTS;

								switch(int_request_code)
								{
									case R_LOGIN:

										// No session node means the login failed, and the error
										// branch below runs.
										if((BEARER = XMLUtil.getNodeText(dataRoot, SESSPATH)) != null)
										{
											R_PREFIX = PREFIX_TEMPLATE.replace("#SESS#", BEARER);

											// Group and folder id default to "0" when missing.
											MainActivity.ROOT_GROUP = XMLUtil.getNodeText(dataRoot, "//group", "0");
											CommonSettings.setRootGroup(context, MainActivity.ROOT_GROUP);

											MainActivity.FOLDER_ID = XMLUtil.getNodeText(dataRoot, "//current", "0");

											MainActivity.FOLDER_NAME = XMLUtil.getNodeText(dataRoot, "//folder", "");
											// A folder name of "*" is shown as no name.
											if(MainActivity.FOLDER_NAME.equals("*")) MainActivity.FOLDER_NAME = "";

											FragmentMap.resetMapParams();

											MainActivity.main_activity.closeLoginDialog();
											// The session is saved so restoreSession and
											// isLoggedIn can find it later.
											CommonSettings.setBearer(context, BEARER);
											MainActivity.main_activity.setLoginState();

											// Only the presence of the node matters, not its text.
											String nover_payment = XMLUtil.getNodeText(dataRoot, "//NEEDPAYMENT");
											if(nover_payment != null)
											{
												CommonUtils.warningDialog(context.getString(R.string.WARNING), context.getString(R.string.NEEDPAYMENT));
											}
										}
										else
										{
											// Here err is the //error text, which the earlier
											// check let through for login; with no error and no
											// session the dialog stays open without a message.
											if(err != null)
											{
												if(err.equals("LOGIN"))
												{
													MainActivity.LOGIN_DIALOG.displayError(context.getString(R.string.ERR_LOGIN));
												}
												else if(err.equals("BALANCE"))
												{
													MainActivity.LOGIN_DIALOG.displayError(context.getString(R.string.ERR_BALANCE));
												}
												else
												{
													MainActivity.LOGIN_DIALOG.displayError(context.getString(R.string.ERR_ACCESS));
												}
											}

											return;
										}
									break;

									case R_LOGOUT:

										// Returns so that processRequest is not called for logout.
										R_PREFIX = PREFIX_TEMPLATE;
										BEARER = null;

										MainActivity.main_activity.setLogoutState();
										MainActivity.main_activity.openLoginDialog("");
									return;

									case R_FOLDER_LIST:
									case R_FOLDER_SET:

										// Folder responses use their own node names, which differ
										// from the ones in the login response.
										MainActivity.FOLDER_ID = XMLUtil.getNodeText(dataRoot, "//CURENT_FOLDER_ID", "0");

										MainActivity.FOLDER_NAME = XMLUtil.getNodeText(dataRoot, "//CURENT_FOLDER_NAME", "");
										if(MainActivity.FOLDER_NAME.equals("*")) MainActivity.FOLDER_NAME = "";

										list_mode = FragmentTracking.FOLDERS;

										FragmentTracking.getInstance().setListMode(list_mode, true);
										MainActivity.main_activity.setObjectTitle(context.getString(R.string.FOLDERS));
									break;

									case R_SEARCH:

										// Updates the stored balance, then lists objects.
										processBalance(dataRoot);

										list_mode = FragmentTracking.OBJECTS;
										FragmentTracking.getInstance().setListMode(list_mode, true);
										MainActivity.main_activity.setObjectTitle(context.getString(R.string.OBJECTS));
									break;

									case R_REFRESH:

										// Refresh keeps the default OBJECTS mode for
										// processRequest.
										processBalance(dataRoot);
									break;

									case R_EVENTS:

										list_mode = FragmentTracking.EVENTS;

										FragmentTracking.getInstance().setListMode(list_mode, true);
										MainActivity.main_activity.setTabTitle(0, CommonUtils.getContextTitle(context.getString(R.string.EVENTS)));
									break;

									case R_ALERTS:

										list_mode = FragmentTracking.ALERTS;
										FragmentTracking.getInstance().setListMode(list_mode, true);
										MainActivity.main_activity.setObjectTitle(context.getString(R.string.ALERTS));
									break;

									case R_TRACE_MAP:

										// An empty or blank trace means nothing was recorded in
										// the requested interval.
										FragmentMap.COORDINATES = XMLUtil.getNodeText(dataRoot, "//TRACE", "");

										if(!FragmentMap.COORDINATES.trim().equals(""))
										{
											FragmentMap.DISP_UNIT_TRACE = true;

											// Draws on the map if it is visible; otherwise the map
											// is opened.
											if(FragmentMap.getInstance().isMapVisible()) FragmentMap.getInstance().displayTrackOnMap();
											else MainActivity.main_activity.dispalyMap();
										}
										else
										{
											Toast.makeText(context, context.getString(R.string.NODATA_FOR_INTERVAL), Toast.LENGTH_SHORT).show();
										}

										return;

									case R_COMMAND:

										// Only "OK" (any case) counts as sent; a missing node
										// defaults to "N".
										String send_ok = XMLUtil.getNodeText(dataRoot, "//SENT", "N");
										String send_result = (send_ok.equalsIgnoreCase("OK")) ? MainActivity.main_activity.getString(R.string.COMMAND_SEND_TO_DEVICE) : MainActivity.main_activity.getString(R.string.COMMAND_DONOT_SEND_TO_DEVICE);
										CommonUtils.warningDialog(context.getString(R.string.INFO), send_result);
									return;

									case R_REPORT:

										// "NODATA" is the fallback when the result node is absent.
										String url = XMLUtil.getNodeText(dataRoot, "//result", "NODATA");

										if(url.equals("NODATA"))
										{
											Toast.makeText(context, context.getString(R.string.NODATA_FOR_INTERVAL), Toast.LENGTH_SHORT).show();
										}
										else
										{
											try
											{
												Intent intent_url = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												// Needed so startActivity works when the held
												// context is not an Activity.
												intent_url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent_url);
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
										}
									return;
								}

								// Reached only by the cases that break, with the list mode they
								// set.
								FragmentTracking.getInstance().processRequest(dataRoot, list_mode);
							}
						}
						catch(Exception e)
						{
							// Any parse or handling failure gives the contact-support message, in
							// the login dialog for login and as a toast otherwise.
							e.printStackTrace();

							try
							{
								if(int_request_code == R_LOGIN) MainActivity.LOGIN_DIALOG.displayError(context.getString(R.string.ERR_CONTACT_SUPPORT));
								else Toast.makeText(context, context.getString(R.string.ERR_CONTACT_SUPPORT), Toast.LENGTH_LONG).show();
							}
							catch(Exception ee){}
						}
					}
			},

			new Response.ErrorListener()
			{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						REQUEST_ACTIVE = false;
						if(!MainActivity.main_activity.isAppActive()) { hideConnectionDialog(); return; }

						if(!auto) hideConnectionDialog();
						else setProgressBarVisible(false);

						try
						{
							// networkResponse is null when no HTTP reply arrived, so only the
							// plain message is shown; a 500 reply appends " 500".
							NetworkResponse response = error.networkResponse;
							String errorMsg = "";
							if(response != null) errorMsg += ("" + response.statusCode);

							if(int_request_code == R_LOGIN) MainActivity.LOGIN_DIALOG.displayError(context.getString(R.string.ERR_CONNECTION));
							else Toast.makeText(context, context.getString(R.string.ERR_CONNECTION) + " " + errorMsg, Toast.LENGTH_LONG).show();
						}
						catch(Exception e){}
					}
			})
			{
				@Override
				public String getBodyContentType()
				{
					// Declares the same encoding that getBody uses to turn the XML text into
					// bytes.
					return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
				}

				@Override
				public byte[] getBody() throws AuthFailureError
				{
					try
					{
						return (xmltext == null) ? null : xmltext.getBytes(getParamsEncoding());
					}
					catch(UnsupportedEncodingException uee)
					{
						return null;
					}
				}
			};

		// Volley delivers both listeners later on the main thread.
		QUEUE.add(strreq);
	}
	/**-----------------------------------------------------------------------------------------*/

	private void processBalance(Node dataRoot)
	{
		try
		{
			// Balance is tracked only when an account name has been saved at sign-in.
			if(!CommonSettings.getSavedAccount(context).equals(""))
			{
				String balanceValue = XMLUtil.getNodeText(dataRoot, "//BALANCE");

				String nover_payment = XMLUtil.getNodeText(dataRoot, "//NEEDPAYMENT");
				// A NEEDPAYMENT node present with BALANCE 12.5 stores "W12.5"; without the node it
				// stores "N12.5".
				String balance = ((nover_payment != null) ? "W" : "N") + balanceValue;

				// Writes only when the value changed.
				if(!balance.equals(CommonSettings.getBalance(context))) CommonSettings.setBalance(context, balance);
			}
		}
		catch(Exception e){}
	}
	/**-----------------------------------------------------------------------------------------*/

	private void displayConnectionDialog()
	{
		(pd = new ProgressDialog(MainActivity.main_activity)).setMessage(MainActivity.main_activity.getString(R.string.CONNECTION_TO_SERVER));
		pd.setIndeterminate(true);
		pd.show();
	}
	/**-----------------------------------------------------------------------------------------*/

	private void hideConnectionDialog()
	{
		// Does nothing when no dialog is showing.
		if(pd != null)
		{
			pd.dismiss();
			pd = null;
		}
	}
	/**-----------------------------------------------------------------------------------------*/

	public final void setProgressBarVisible(boolean visible)
	{
		try
		{
			if(MainActivity.main_activity != null)
			{
				ProgressBar bar = MainActivity.main_activity.findViewById(R.id.main_progress);

				if(bar != null)
				{
					if(visible)
					{
						// The bar is never shown while the app is inactive, but hiding is always
						// allowed.
						if(!MainActivity.main_activity.isAppActive()) return;
						bar.setVisibility(View.VISIBLE);
					}
					else
					{
						bar.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		catch(Exception e){}
	}
	/**-----------------------------------------------------------------------------------------*/
}

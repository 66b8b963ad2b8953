/*
 * Runs the app's main screen: a three-page pager (object list, map, settings), a bottom toolbar
 * whose items send server requests through HttpUtils or open dialogs, and a periodic refresh. A
 * java.util.Timer fires MyTimerTask on a background thread, which posts to mHandler, so
 * autoConnection runs on the main thread and picks the request from FragmentTracking.MODE and
 * SEARCH_LABEL. onResume either restores the session and starts the timer, or opens the login
 * dialog, which logs out first. onPause stops the timer and clears the search. Other classes reach
 * this screen through the static main_activity field, so they need onCreate to have run.
 */
package ru.teltezo.clientuts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Timer;
import java.util.TimerTask;

public final class MainActivity extends AppCompatActivity
{
    /**
     * Set near the end of onCreate; the static autoConnection and the dialogs read it, so they
     * must not run before the first onCreate.
     */
    public static MainActivity  main_activity;
	/**
	 * True from onResume until onPause; isAppActive reports it.
	 */
	private static boolean 		ON_SCREEN;
    private static Toolbar      toolbarBottom;

	public static String SEARCH_LABEL;					// Последняя строка поиска (используется для обновления списка)
	/**
	 * Title of page 0 as returned by getPageTitle; setObjectTitle changes it and refreshes the
	 * tabs.
	 */
	private static String OBJECT_NAME = "";				// Текущее название вкладки
	
	private SectionsPagerAdapter mSectionsPagerAdapter;	// The adapter that will provide fragments for each of the sections.
	public static LoginDialog LOGIN_DIALOG;
	public  static String ROOT_GROUP;					// Имя корневой группы пользователя
	public  static String FOLDER_ID;
	public  static String FOLDER_NAME;
	private ViewPager mViewPager;						// The {@link ViewPager} that will host the section contents.
    /**
     * Null whenever no periodic refresh is scheduled; restartTimerStarted uses this as the
     * "running" test.
     */
    private Timer timer = null;

	/**
	 * Created on the main thread together with the activity, so messages sent from the Timer
	 * thread are handled on the main thread.
	 */
	private final TimerHandler mHandler = new TimerHandler();

    private static class TimerHandler  extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            autoConnection();
        }
    }

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	// --Draw interface;
		// Инициализируем сервис firebase
		FirebaseApp.initializeApp(getBaseContext());
        // Create the adapter that will return a fragment for each of the three primary sections of the activity.
		OBJECT_NAME = getString(R.string.OBJECTS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		mViewPager = findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		TabLayout tabLayoutTabbar = findViewById(R.id.tabs);
		tabLayoutTabbar.setupWithViewPager(mViewPager);
        // Toolbar init
        toolbarBottom = findViewById(R.id.toolbar_bottom);
        // Each click is reported as handled (true is returned for every id, known or not).
        toolbarBottom.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public final boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.Refresh:
                        {
                            autoConnection();
                            break;
                        }
                    case R.id.Objects:
                        {
                            setObjectTitle(getString(R.string.OBJECTS));
                            // Clearing the label makes later timer refreshes fetch the full object
                            // list instead of repeating the last search.
                            SEARCH_LABEL = null;
                            // Режим базового списка объектов;
                            FragmentTracking.getInstance().setListMode(FragmentTracking.OBJECTS, true);
                            HttpUtils.getInstance(getBaseContext()).sendXMLRequest(HttpUtils.R_REFRESH, HttpUtils.REFRESH, false);
                            break;
                        }
                    case R.id.Alerts:
                        {
                            HttpUtils.getInstance(getBaseContext()).sendXMLRequest(HttpUtils.R_ALERTS, HttpUtils.ALERTS, false);
                            break;
                        }
                    case R.id.Folders:
                        {
                            HttpUtils.getInstance(getBaseContext()).sendXMLRequest(HttpUtils.R_FOLDER_LIST, HttpUtils.FOLDER_LIST, false);
                            break;
                        }
                    case R.id.Balance:
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
                            // The dialog title shows the stored balance with its first character
                            // dropped.
                            builder.setTitle(getBaseContext().getString(R.string.BALANCE)+": "+ CommonSettings.getBalance(getBaseContext()).substring(1));
                            builder.setPositiveButton(getBaseContext().getString(R.string.PAYMENT), new PaymentClickListener());
                            builder.setNegativeButton(getBaseContext().getString(R.string.CLOSE), null);
                            AlertDialog alert = builder.create();
                            // The dialog closes only through its buttons, not by a tap outside it.
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                            break;
                        }
                    case R.id.Search:
                        {
                            final EditText EDIT_TITLE = new EditText(main_activity);
                            AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
                            builder.setTitle(getBaseContext().getString(R.string.SEARCH));
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    final String label = EDIT_TITLE.getText().toString().trim();
                                    // Input is trimmed first, so "   " becomes "" and nothing is
                                    // sent; SEARCH_LABEL then keeps its previous value.
                                    if(!label.equals(""))
                                    {
                                        // Send search label
                                        mSectionsPagerAdapter.notifyDataSetChanged();
                                        SEARCH_LABEL = label;
                                        // htmlEncode escapes the text before it is inserted into
                                        // the XML body, e.g. "A&B" becomes "A&amp;B"; SEARCH_LABEL
                                        // keeps the raw text so autoConnection can repeat the same
                                        // search.
                                        HttpUtils.getInstance(getBaseContext()).sendXMLRequest(HttpUtils.R_SEARCH, HttpUtils.SEARCH_SET.replace("#LABEL#", TextUtils.htmlEncode(SEARCH_LABEL)), false);
                                    }
                                }
                            });
                            builder.setNegativeButton(getBaseContext().getString(R.string.CANCEL), null);
                            EDIT_TITLE.setText("");
                            builder.setView(EDIT_TITLE);
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                            // Focus and keyboard are requested in a posted Runnable, after show(),
                            // so the field is attached to the dialog window; any failure here is
                            // ignored.
                            EDIT_TITLE.post(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        EDIT_TITLE.requestFocusFromTouch();
                                        InputMethodManager lManager = (InputMethodManager)main_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        lManager.showSoftInput(EDIT_TITLE, 0);
                                    }
                                    catch (Exception e)
                                    {
                                        ;
                                    }
                                }
                            });
                            break;
                        }
                    default:
                        break;
                }
                return true;
            }
        });
        // The menu is inflated after the click listener is set, so items are live as soon as they
        // appear.
        toolbarBottom.inflateMenu(R.menu.menu_main);
		// Checking permissions;
		CommonUtils.checkPermissions(this);
		// - Инициализируем главную форму;
		main_activity = this;
        // Push
        verifyPushToken();
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
        // Every resume starts in list mode OBJECTS. Errors from setListMode are swallowed so the login
        // check below still runs.
        FragmentTracking.MODE = FragmentTracking.OBJECTS;
        try
        {
            FragmentTracking.getInstance().setListMode(FragmentTracking.MODE, false);
        }
        catch (Exception exc)
        {
            ;
        }
        // Any progress bar left from a previous screen state is hidden before the new request
        // starts.
        HttpUtils.getInstance(getBaseContext()).setProgressBarVisible(false);
		// --Add flag;
		ON_SCREEN = true;
		// A logged-in user gets an immediate refresh plus the periodic timer; otherwise the login
		// dialog opens, which also stops the timer and clears the list.
		if(HttpUtils.getInstance(getBaseContext()).isLoggedIn())
		{
			// --Request refresh page;
			HttpUtils.getInstance(getBaseContext()).restoreSession();
			setLoginState();
		}
		else
		{
			// --Reenter to user account;
			openLoginDialog("");
		}
	}

    @Override
    public void onBackPressed()
    {
        // On the map or settings page, Back returns to the list page instead of leaving the
        // activity.
        if (mViewPager.getCurrentItem() != 0)
        {
            dispalyMain();
        }
        else
        {
            super.onBackPressed();
        }
    }

	@Override
	public final void onPause()
	{
		HttpUtils.getInstance(getBaseContext()).setProgressBarVisible(false);
		ON_SCREEN = false;
		// - Остановить таймер обновления;
		stopRefreshTimer();
		// The search is dropped on pause, so after resuming the timer fetches the full object
		// list.
		SEARCH_LABEL = null;
		super.onPause();
	}

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

    /**
     * Page 1 is the map page, as SectionsPagerAdapter.getItem maps it.
     */
    public final void dispalyMap()
    {
        mViewPager.setCurrentItem(1);
    }

    public final void dispalyMain()
    {
        mViewPager.setCurrentItem(0);
    }

	public final void setObjectTitle(String title)
	{
		OBJECT_NAME = title;
        // Notifying the adapter makes the tab layout reread getPageTitle, so page 0 shows the new
        // OBJECT_NAME.
        mSectionsPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the request by current mode. Tracking visible with MODE EVENTS fetches messages of
	 * FragmentMap.CURRENT_UNIT, and nothing is sent when no unit is chosen. MODE ALERTS fetches alerts.
	 * Any other mode fetches the object list, or the search results when SEARCH_LABEL is set.
	 */
	private static void autoConnection()
	{
		if(FragmentTracking.getInstance().isTrackingVisible() && FragmentTracking.MODE == FragmentTracking.EVENTS)
		{
			// Список сообщений в текущем объекте;
            if (FragmentMap.CURRENT_UNIT != null)
            {
                // The numeric ident replaces the #IDENT# placeholder, e.g. ident 42 gives "42".
                final String IDENT  = FragmentMap.CURRENT_UNIT.ident + "";
                final String BODY   = HttpUtils.EVENTS.replace("#IDENT#", IDENT);
                HttpUtils.getInstance(main_activity.getBaseContext())
                        .sendXMLRequest(HttpUtils.R_EVENTS, BODY, true);
            }
		}
		else
        {
            if (FragmentTracking.MODE == FragmentTracking.ALERTS)
            {
                // Список тревог;
                HttpUtils.getInstance(main_activity.getBaseContext())
                        .sendXMLRequest(HttpUtils.R_ALERTS, HttpUtils.ALERTS, true);
            }
            else
            {
                if (SEARCH_LABEL == null)
                {
                    // Список объектов, всегда;
                    HttpUtils.getInstance(main_activity.getBaseContext())
                            .sendXMLRequest(HttpUtils.R_REFRESH, HttpUtils.REFRESH, true);
                }
                else
                {
                    // Вариант списка объектов из поиска;
                    HttpUtils.getInstance(main_activity.getBaseContext())
                            .sendXMLRequest(HttpUtils.R_SEARCH, HttpUtils.SEARCH_SET.replace("#LABEL#", TextUtils.htmlEncode(SEARCH_LABEL)), true);
                }
            }
		}
	}

	/**
	 * One request is sent at once, then the timer starts, so the first periodic refresh comes one
	 * full interval later.
	 */
	public final void setLoginState()
	{
		FragmentTracking.getInstance().setListMode(FragmentTracking.OBJECTS, true);
		main_activity.setTabTitle(0, getBaseContext().getString(R.string.OBJECTS));
		autoConnection();
		// - Запустить таймер обновления;
		startRefreshTimer();
	}

	public final void setLogoutState()
	{
		// - Остановить таймер обновления;
		stopRefreshTimer();
		// The list is cleared before the mode reset so no data from the old session stays visible.
		FragmentTracking.getInstance().clear();
		FragmentTracking.getInstance().setListMode(FragmentTracking.OBJECTS, true);
		main_activity.setTabTitle(0, getBaseContext().getString(R.string.OBJECTS));
		HttpUtils.getInstance(getBaseContext()).setLoggedOut();
	}

	public final void setTabTitle(int index, String title)
	{
		TabLayout tabLayoutTabbar = findViewById(R.id.tabs);
		// index must be 0 to 2; text set here stays only until the adapter is next notified, when
		// tabs are rebuilt from getPageTitle.
		tabLayoutTabbar.getTabAt(index).setText(title);
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(grantResults.length > 0)
		{
			// Each granted entry lowers the locked count by one, e.g. three results with two
			// grants lower it by 2.
			for(int item : grantResults)
			{
				if(item == PackageManager.PERMISSION_GRANTED)
					CommonUtils.COUNT_LOCKED_PERMISSIONS --;
			}
		}
	}
	
	final class MyTimerTask  extends TimerTask
	{
		@Override
		public void run()
		{
			// The message is only a wake-up; TimerHandler ignores its what value and just calls
			// autoConnection.
			mHandler.obtainMessage(1).sendToTarget();
		}
	}

	public void restartTimerStarted()
	{
		// Only a running timer is restarted, so a new interval takes effect without starting
		// polling while logged out.
		if(timer != null)
		{
			startRefreshTimer();
		}
	}
	
	public void startRefreshTimer()
	{
        try
        {
        // - Остановить таймер обновления;
		stopRefreshTimer();
		// Any previous timer has just been stopped, so only one refresh schedule exists at a time.
		timer = new java.util.Timer();
		MyTimerTask task = new MyTimerTask();
		// The saved interval is in seconds, e.g. 30 gives 30000 ms: first run after 30000 ms, then
		// every 30000 ms.
		long refreshInterval = CommonSettings.getSaveRefreshInterval(getBaseContext()) * 1000L;
		timer.schedule(task, refreshInterval, refreshInterval);
        }
        catch (Exception exc)
        {
            // If scheduling throws, e.g. a non-positive period from a zero interval, timer is left
            // null and counts as not running.
            timer = null;
        }
	}

	private void stopRefreshTimer()
	{
        try
        {
		if(timer != null)
		{
			// cancel stops future runs and purge drops the cancelled task from the queue before
			// the reference is released.
			timer.cancel();
			timer.purge();
			timer = null;
		}
        }
        catch (Exception exc)
        {
            timer = null;
        }
	}
	
	public final void openLoginDialog(String startup_message)
	{
		// Logging out first stops polling and clears the list before credentials are asked again.
		setLogoutState();
		if(LOGIN_DIALOG == null)
			LOGIN_DIALOG = new LoginDialog();
		
		// The one shared dialog instance is shown only if it is not on screen already, so repeated
		// calls do not stack dialogs.
		if(LOGIN_DIALOG.getDialog() == null || !LOGIN_DIALOG.getDialog().isShowing())
		{
			// The message is set before show() so the dialog can read it when it builds its view.
			LOGIN_DIALOG.startup_message = startup_message;
			LOGIN_DIALOG.show(getSupportFragmentManager(), "login");
		}
	}

	public final void closeLoginDialog()
	{
		if(LOGIN_DIALOG != null)
		{
			LOGIN_DIALOG.dismiss();
		}
	}
	
	public final boolean isAppActive()
	{
		return (ON_SCREEN);
	}
	
    private void verifyPushToken()
    {
        // The token is fetched asynchronously; the listener is tied to this activity, and on
        // failure nothing is saved.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>()
                {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult)
                    {
                        String newToken = instanceIdResult.getToken();
                        UTSFirebaseService.saveToken(getBaseContext(), newToken);
                    }
                });
    }

	/**
	 * Provides the fragments and titles of the pages.
	 */
	public final class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * getItem returns shared singleton fragments; positions past 2 return null, so getCount
		 * must stay in step with the switch cases.
		 */
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public final Fragment getItem(int position)
		{
			switch(position)
			{
			case 0:
				return FragmentTracking.getInstance();
			case 1:
				return FragmentMap.getInstance();
			case 2:
				return FragmentSettings.getInstance();
			default:
				return null;
			}
		}

		@Override
		public final int getCount()
		{
			return 3; // Total of pages count;
		}

		@Override
		public final CharSequence getPageTitle(int position)
		{
			switch (position)
			{
                case 0:
                    // Page 0 title follows OBJECT_NAME, which setObjectTitle updates.
                    return OBJECT_NAME;
                case 1:
                    return getString(R.string.MAP);
                case 2:
                    return getString(R.string.TOOLS);
            }
			return null;
		}
	}

    // Opens the payment page for the saved account;
    class PaymentClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            try
            {
                // The saved account is appended as the acc query value; if no app can open the
                // link, the exception is ignored and nothing happens.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://billing.example/payment_avangard/AV?cmd=start&acc=" + CommonSettings.getSavedAccount(getBaseContext())));
                startActivity(intent);
            }
            catch(Exception exc)
            {
                ;
            }
        }
    };

}

/*
 * Turns incoming requests into events in the Liveware notification content provider and handles
 * the buttons pressed on those events. onStartCommand dispatches on the intent: the alarm actions
 * schedule or cancel a one-shot AlarmManager alarm whose pending intent comes back to this same
 * service with the add action, and an intent carrying a "package" extra is forwarded as a
 * notification from that app. Every event insert goes through addData, which appends the source
 * app's label, picks an icon URI and stores the package name in the PERSONAL column. onViewEvent
 * later reads that column back to launch the source app, or deletes the event. State lives in
 * three SharedPreferences files: the reminder delay and text, the packages already seen, and the
 * display-off switch.
 */
package com.garnevel.smartwatch.notice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.Calendar;

/**
 * The extension service extends {@link ExtensionService} which handles
 * registration, keeps track of all controlled devices and takes care of
 * connections.
 */
public class SmartExtensionService extends ExtensionService {

	public static final String LOG_TAG = "SmartExtensionService";
	/**
	 * Action carried by the alarm's pending intent; onStartCommand turns it into the reminder
	 * event, so startAlarm, stopAlarm and the dispatch must all use this same string.
	 */
	private static final String INTENT_ACTION_ADD = "com.garnevel.smartwatch.notice.action.add";
	/**
	 * Name of the preference file for the reminder: its delay in seconds, stored as a string under
	 * ALARM_TIME_KEY, and its text under ALARM_MESSAGE_KEY.
	 */
	public static final String ALARM_TIME = "com.garnevel.smartwatch.notice.alarmtime";
	public static final String ALARM_TIME_KEY = "com.garnevel.smartwatch.notice.alarmtimekey";
	public static final String ALARM_MESSAGE_KEY = "com.garnevel.smartwatch.notice.alarmmessagekey";
	/**
	 * Actions that arm or disarm the reminder alarm when sent to this service.
	 */
	public static final String INTENT_ACTION_ALARM_START = "com.garnevel.smartwatch.notice.action.alarm.start";
	public static final String INTENT_ACTION_ALARM_STOP = "com.garnevel.smartwatch.notice.action.alarm.stop";
	public static final String INTENT_ACTION_START = "com.garnevel.smartwatch.notice.action.start";
	public static final String INTENT_ACTION_STOP = "com.garnevel.smartwatch.notice.action.stop";
	/**
	 * Name of the preference file that maps each package name already seen to the string "true".
	 */
	public static final String PACKAGE_PREFERENCE = "com.garnevel.smartwatch.notice.packagepreference";
	public static final String BLOCK_APP_KEYWORD = "com.garnevel.smartwatch.notice.blockkeyword";
	public static final String BLOCK_APP_KEYWORD_KEY = "com.garnevel.smartwatch.notice.blockappkeywordkey";
	/**
	 * Preference file and boolean key for the switch that drops repeat notifications while the
	 * screen is on.
	 */
	public static final String NOTIFICATION_ONLY_DISPLAY_OFF = "com.garnevel.smartwatch.notice.notificationonlydisplayoff";
	public static final String NOTIFICATION_ONLY_DISPLAY_OFF_KEY = "com.garnevel.smartwatch.notice.notificationonlydisplayoffkey";
	public static final String SLEEP_TIME = "com.garnevel.smartwatch.notice.sleeptime";
	public static final String BLOCK_KEYWORD = "com.garnevel.smartwatch.notice.blockkeyword";
	public static final String BLOCK_KEYWORD_KEY = "com.garnevel.smartwatch.notice.blockappkeywordkey";
	public static final String SLEEP_START_HOUR_KEY = "com.garnevel.smartwatch.notice.sleepstarthourkey";
	public static final String SLEEP_START_MINUTE_KEY = "com.garnevel.smartwatch.notice.sleepstartsecontkey";
	public static final String SLEEP_END_HOUR_KEY = "com.garnevel.smartwatch.notice.sleependhourkey";
	public static final String SLEEP_END_MINUTE_KEY = "com.garnevel.smartwatch.notice.sleependsecontkey";

	/** Extension key for registration */
	public static final String EXTENSION_KEY = "com.garnevel.smartwatch.notice.key";

	/** Id for specific extension */
	public static final String EXTENSION_SPECIFIC_ID = "EXTENSION_SPECIFIC_ID_SMART_NOTIFICATION";

	/**
	 * Creates an instance of this extension service.
	 */
	public SmartExtensionService() {
		super(EXTENSION_KEY);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate");		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base service sees every intent first, and its return value is what each exit of this
		// method passes back.
		int retVal = super.onStartCommand(intent, flags, startId);
		// Loaded up front, but only the add branch reads it.
		SharedPreferences alarmPref = getSharedPreferences(ALARM_TIME, Context.MODE_PRIVATE);
		
		
		// Branches are tested in order, so an intent with one of this service's own actions never
		// reaches the package branch even if it also carries a "package" extra.
		if(INTENT_ACTION_ALARM_START.equals(intent.getAction())) {
			Log.d(LOG_TAG, "onStart action: INTENT_ACTION_START_ALARM");
			startAlarm();
		} else 
		if(INTENT_ACTION_ALARM_STOP.equals(intent.getAction())) {
			Log.d(LOG_TAG, "onStart action: INTENT_ACTION_STOP_ALARM");
			stopAlarm();
		} else	
		if(INTENT_ACTION_ADD.equals(intent.getAction())) {
			Log.d(LOG_TAG, "onStart action: INTENT_ACTION_ADD");
			// Stays empty only if the preference file is missing; otherwise an unset message
			// yields "NONE".
			String content = "";
			if(alarmPref != null) {
				content = alarmPref.getString(ALARM_MESSAGE_KEY, "NONE");
			}
			// The source is this app's own package, so addData keeps the default drawable and the
			// icon value does not matter; the alarm intent from startAlarm has no "icon" extra, so
			// it is 0 here.
			addData("com.garnevel.smartwatch.notice",getString(R.string.preference_user_alarm_title), content, intent.getIntExtra("icon", 0));	
			// Called after the event is stored, so the base class can decide whether the service
			// may stop.
			stopSelfCheck();
		}
		else if ((intent != null)&&(intent.getStringExtra("package")!= null)) {
			Log.d(LOG_TAG, "package:" + intent.getStringExtra("package"));
			String pkgName = intent.getStringExtra("package");
			String title = intent.getStringExtra("title");
			String content = intent.getStringExtra("content");			
			// Each key is a package name; its value is only tested for null or empty, never for
			// "true".
			SharedPreferences packagePref = getSharedPreferences(PACKAGE_PREFERENCE, Context.MODE_PRIVATE);
			String pkgValue = null;
			if(packagePref != null) {
				pkgValue = packagePref.getString(pkgName, null);
				
			}
			
			// First notification from this package: remember it and show it
			if(pkgValue == null || pkgValue.equals("")) {
				// Marking the package makes later notifications from it go through the display-off
				// filter; this first one is shown whatever the screen state, and this path returns
				// without stopSelfCheck.
				SharedPreferences.Editor ed = packagePref.edit();
				ed.putString(pkgName, "true");
				ed.commit();
				addData(pkgName,title, content, intent.getIntExtra("icon", 0));
				return retVal;
			}
			
			// Example: with the switch on and the screen lit, a second notification from a known
			// package is dropped, with no event and no stopSelfCheck.
			SharedPreferences displayOffPref = getSharedPreferences(NOTIFICATION_ONLY_DISPLAY_OFF, Context.MODE_PRIVATE);
			
			boolean isDisplayOff = displayOffPref.getBoolean(NOTIFICATION_ONLY_DISPLAY_OFF_KEY, false);
			if(isDisplayOff) {
				PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
				if(powerManager.isScreenOn()) {
					return retVal;
				}
			}
			
			// Reached for known packages when the switch is off, or when it is on and the screen
			// is off.
			addData(pkgName,title, content, intent.getIntExtra("icon", 0));
			stopSelfCheck();
			
		}		

		
		return retVal;
	}
	
	/**
	 * Returns true only when the current time lies strictly between the start and the matching
	 * end; the exact boundary instants count as outside. The second and fourth arguments are
	 * passed to Calendar.set as minutes.
	 */
	private boolean checkSleepTime(int startHour, int startMinute, int endHour, int endMinute) {
		Calendar nowTime = Calendar.getInstance();
		int year = nowTime.get(Calendar.YEAR);
		int month = nowTime.get(Calendar.MONTH);
		int date = nowTime.get(Calendar.DATE);
		int hour = nowTime.get(Calendar.HOUR_OF_DAY);
		int min = nowTime.get(Calendar.MINUTE);
		
		Calendar sleepStart = Calendar.getInstance();
		Calendar sleepEnd = Calendar.getInstance();
		
		sleepStart.set(year, month, date, startHour, startMinute);
		// Sleep period crosses midnight: before its end it began yesterday, else it ends tomorrow
		if(endHour < startHour || (endHour == startHour && endMinute < startMinute)) {
			if(hour < endHour || (hour == endHour && min < endMinute)) {
				sleepStart.add(Calendar.DATE, -1);
			} else {
				date++;
			}
		}
		sleepEnd.set(year, month, date, endHour, endMinute);
		
		Log.d(LOG_TAG, "==== SLEEP TIME TODAY ====" + nowTime.get(Calendar.DATE) + nowTime.get(Calendar.HOUR_OF_DAY) + nowTime.get(Calendar.MINUTE));
		Log.d(LOG_TAG, "==== SLEEP TIME START ====" + sleepStart.get(Calendar.DATE) + sleepStart.get(Calendar.HOUR_OF_DAY) + sleepStart.get(Calendar.MINUTE));
		Log.d(LOG_TAG, "==== SLEEP TIME END ====" + sleepEnd.get(Calendar.DATE) + sleepEnd.get(Calendar.HOUR_OF_DAY) + sleepEnd.get(Calendar.MINUTE));
		Log.d(LOG_TAG, "==== calToday.compareTo(calStart) ====" + nowTime.compareTo(sleepStart));
		Log.d(LOG_TAG, "==== calToday.compareTo(calEnd) ====" + nowTime.compareTo(sleepEnd));
		
		 
		// Equal start and end times make an empty window.
		if(nowTime.compareTo(sleepStart)> 0 &&
				nowTime.compareTo(sleepEnd) < 0){
			return true;			
		}
		return false;
	}
	
	private void startAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	Intent i = new Intent(this, SmartExtensionService.class);
    	i.setAction(INTENT_ACTION_ADD);
    	// Request code 0 and no extras; stopAlarm builds an identical intent so its PendingIntent
    	// matches this one.
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	SharedPreferences alarmPref = getSharedPreferences(ALARM_TIME, Context.MODE_PRIVATE);
		// Example: a stored "90" gives a delay of 90 seconds; an absent key reads as "0".
		int sleepTime = Integer.parseInt(alarmPref.getString(ALARM_TIME_KEY, "0"));
		Log.d(LOG_TAG, "onStart action: INTENT_ACTION_START_ALARM :" + sleepTime);
		// Zero or a negative delay schedules nothing, but the stored value is still reset below.
		if(sleepTime > 0) {
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(System.currentTimeMillis());
	    	// Example: at 10:00:00 with a delay of 90, the alarm is set for 10:01:30 the same day.
	    	calendar.add(Calendar.SECOND, sleepTime);
	        
	        // RTC_WAKEUP fires even while the device sleeps; setting an alarm with a matching
	        // PendingIntent replaces any earlier one, so at most one reminder is pending.
	        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		}
    	// Clearing the delay means a repeated start action without a newly stored delay arms
    	// nothing.
    	SharedPreferences.Editor ed = alarmPref.edit();
		ed.putString(ALARM_TIME_KEY, "0");
		ed.commit();
	}
	
	private void stopAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Cancel only finds the alarm if component, action and request code match those used in
		// startAlarm.
		Intent i = new Intent(this, SmartExtensionService.class);
    	i.setAction(INTENT_ACTION_ADD);
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	am.cancel(pi);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
	
	}

	@Override
	public void onRegisterResult(boolean result) {
		super.onRegisterResult(result);
		Log.d(LOG_TAG, "onRegisterResult");
	}

	@Override
	protected RegistrationInformation getRegistrationInformation() {
		return new SmartRegistrationInformation(this);
	}

	@Override
	protected boolean keepRunningWhenConnected() {
		return false;
	}
	/**
	 * Add a card data.
	 */
	private void addData(String pkgName,String title, String content, int icon) {
				
		// Logs the content under the word "title"; the title itself is not printed.
		Log.d(LOG_TAG, "add data:" + pkgName + " title  " + content);
		
		// May be null when the sender's intent had no "title" extra.
		String displayName = title;

		
		String message = content;
		if(pkgName != null) {
			// For example, content "Hi" from a package labelled Mail becomes "Hi", a blank line,
			// then "From: Mail". If the package is unknown, the line names the package.
			message =  content + "\r\n\r\nFrom: " + getAppName(pkgName);
		}
		   

		long now = System.currentTimeMillis();
		// Looks up the provider source registered under the extension-specific id; -1 means none
		// was found, and the event is dropped with only a log line.
		long sourceId = NotificationUtil.getSourceId(this,
                EXTENSION_SPECIFIC_ID);
		
        if (sourceId == -1) {
            Log.e(LOG_TAG, "Failed to insert data");
            return;
        }
        
		// Default picture, kept for this app's own reminders.
		String dataUri = ExtensionUtils.getUriString(this, R.drawable.widget_default_userpic_bg);
		if((pkgName != null)&&(!pkgName.equals("com.garnevel.smartwatch.notice"))) {
			dataUri = new Uri.Builder().scheme(
					ContentResolver.SCHEME_ANDROID_RESOURCE).authority(pkgName)
					.appendPath(Integer.toString(icon)).build().toString();
		}
        
        ContentValues  eventValues = new ContentValues ();

        // New events are stored as unread.
        eventValues.put(Notification.EventColumns.READ_STATUS, false);

        eventValues.put(Notification.EventColumns.DISPLAY_NAME, displayName);
        eventValues.put(Notification.EventColumns.MESSAGE, message);

        eventValues.put(Notification.EventColumns.PERSONAL, 1);

        // If you do not have an individual image for each event this
        // optional parameter can be used to set the source image
        // for all events
        eventValues.put(Notification.EventColumns.PROFILE_IMAGE_URI, dataUri);

        
        eventValues.put(Notification.EventColumns.PUBLISHED_TIME, now);
        eventValues.put(Notification.EventColumns.SOURCE_ID, sourceId);
        // ContentValues keeps one value per key, so this package name replaces the 1 put earlier,
        // and it is what doAction1 reads back to choose the app to launch.
        eventValues.put(Notification.EventColumns.PERSONAL, pkgName);
        
        // Each failure is only logged; the event is lost and the caller is not told.
        try {
            getContentResolver().insert(
            		Notification.Event.URI, eventValues);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to insert event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to insert event, is Live Ware Manager installed?", e);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to insert event", e);
        }

	}

	@Override
	protected void onViewEvent(Intent intent) {
		// The host supplies which button was pressed, the host package and the event id as extras.
		String action = intent.getStringExtra("action");
        String hostAppPackageName = intent.getStringExtra("aha_package_name");
        DeviceInfoHelper.isSmartWatch2ApiAndScreenDetected(this, hostAppPackageName);

        // Defaults to -1 when the extra is missing, which matches no row in either action.
        int eventId = intent.getIntExtra("event_id", -1);
         
        // Action Button 1 pressed. Launch the source app
        if ("action_1".equals(action)) { 
            // Button 1 launches the app named in the event's PERSONAL column.
            doAction1(eventId);
        }

		// Action Button 2 pressed. Delete the event
		if ("action_2"
				.equals(action)) {
			// Button 2 removes the event from the provider.
			doAction2(eventId);
		}

	
	}

	@Override
	protected void onRefreshRequest() {
		
	}

	private String getAppName(String pkgName){
		PackageManager pm= getPackageManager();
		String baseName=pkgName;
    	try{
    		// Reads the user-visible label from the package's application info; on failure
    		// baseName keeps the raw package name.
    		baseName=pm.getPackageInfo(pkgName,PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(pm).toString();    	
    	}catch(PackageManager.NameNotFoundException e){
    		e.printStackTrace();
    	}      	
    	// Returns the package name itself when the package is not installed.
    	return baseName;
	}

    public void doAction1(int eventId) {

        Cursor eventCursor = null;
        Log.d(LOG_TAG, "doAction1 event id: " + eventId);
        try {
            // Query the ContentProvider to get the event the action button was pressed for.
            eventCursor = getContentResolver().query(Notification.Event.URI, null,
                    Notification.EventColumns._ID + " = " + eventId , null, null);

            String title = "";
            String message = "";
            String appPackage = "";
            // If no row matches, title, message and appPackage stay empty, and the launch lookup
            // below runs with an empty package name.
            if (eventCursor != null && eventCursor.moveToFirst()) {
                // The PERSONAL column holds the source package name
                int titleColumn = eventCursor.getColumnIndex(Notification.EventColumns.DISPLAY_NAME);
                int messageColumn = eventCursor.getColumnIndex(Notification.EventColumns.MESSAGE);
                int packageColumn = eventCursor.getColumnIndex(Notification.EventColumns.PERSONAL); 
                 
                title = eventCursor.getString(titleColumn);
                message = eventCursor.getString(messageColumn);
                appPackage = eventCursor.getString(packageColumn);
                
            }

            // The label is resolved before knowing whether the app can be launched, and the same
            // lookup is repeated in the failure toasts.
            CharSequence text = getText(R.string.action_event_1) + " : " + getAppName(appPackage);
            // Returns null when the package has no launcher activity, which leads to the "Can not
            // start" toast instead of a launch.
            Intent launchIntent =  getPackageManager().getLaunchIntentForPackage(appPackage);
            
            try {
            	if(launchIntent!=null){
            		
            		// The toast is shown just before the launch, so it appears even if
            		// startActivity then throws.
            		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            		startActivity(launchIntent);
            	}else {
            		Toast.makeText(this, "Can not start " + getAppName(appPackage), Toast.LENGTH_SHORT).show();
            	}
            } catch(ActivityNotFoundException e) {
            	Toast.makeText(this, "app " + getAppName(appPackage) + " not found error." , Toast.LENGTH_LONG).show();
            }
            
            
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } finally {
            // Runs on every path, including the caught exceptions, so the cursor is released.
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    public void doAction2(int eventId) {

        Cursor eventCursor = null;
        Log.d(LOG_TAG, "doAction2 event id: " + eventId);
        try {
            // Query the ContentProvider to get the event the action button was pressed for.
            eventCursor = getContentResolver().query(Notification.Event.URI, null,
                    Notification.EventColumns._ID + " = " + eventId , null, null);

            //Delete data from db
            getContentResolver().delete(Notification.Event.URI,  Notification.EventColumns._ID + " = " + eventId , null);
            
            
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

    }
    
}

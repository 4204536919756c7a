/*
 * Turns notification accessibility events into broadcasts for this app's own package, dropping
 * them during a configured sleep window or when the package or a keyword is blocked.
 * onServiceConnected chooses which events arrive and loads the shared preferences.
 * onAccessibilityEvent then passes each notification-state event to putPreferences, which rereads
 * the sleep, keyword and package preference files on every call. checkSleepTime, checkBlockPackage
 * and checkBlockKeyword each make one of those decisions, while the event-type and event-text
 * helpers only feed log lines.
 */
package com.garnevel.smartwatch.notice;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Listens for notification events and forwards them as broadcasts,
 * honouring the sleep time, blocked packages and blocked keywords.
 */
public class SmartAccessibilityService extends AccessibilityService {
    /**
     * Assigned in onServiceConnected; putPreferences dereferences it, so that method relies on the
     * service having been connected first.
     */
    private SharedPreferences sharedPreferences = null;

    public static final String SHARED_ACCESS_PREFS = "notification_access";

    /**
     * Extra names read by receivers of the com.sunflower.NOTIFICATION broadcast; the sender's
     * package goes under the literal key "package".
     */
    public static final String CONTENT_KEY = "content";
    public static final String TITLE_KEY = "title";
    public static final String ICON_KEY = "icon";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d("SmartAccessibility", String.format("onAccessibilityEvent: [type] %s [class] %s [package] %s [time] %s [text] %s", getEventType(event), event.getClassName(), event.getPackageName(), event.getEventTime(), getEventText(event)));

        //记录事件
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            putPreferences(event);
        }
    }
    
    /**
     * A package counts as blocked only when its entry in the package preference file is the string
     * "false"; a missing entry or any other value lets it through.
     */
    private boolean checkBlockPackage(String pkgName) {
    	boolean isBlock = false;
		SharedPreferences packagePref = getSharedPreferences("com.garnevel.smartwatch.notice.packagepreference", Context.MODE_PRIVATE);
		String pkgValue=null;
		if(packagePref!=null) {
			pkgValue =packagePref.getString(pkgName, null);
		}

		if(pkgValue!=null && pkgValue.equals("false")) { //disabled.
			Log.v("SmartAccessibility", "package set false :"+pkgName+"/"+pkgValue);
			isBlock = true;
		}
		return isBlock;
	}

    /**
     * Logs text pulled from a notification's contentView by reading the private mActions list of
     * RemoteViews through reflection, and then the value, type and viewId fields of each action.
     */
    private void notification(AccessibilityEvent event) {
		Notification notification = (Notification) event.getParcelableData();
		RemoteViews views = notification.contentView;
		Class viewsClass = views.getClass();

		try {
			Map<Integer, String> text = new HashMap<Integer, String>();

			Field[] outerFields = viewsClass.getDeclaredFields();
			for (int i = 0; i < outerFields.length; i++) {
				if (!outerFields[i].getName().equals("mActions"))
					continue;

				outerFields[i].setAccessible(true);

				ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
				for (Object action : actions) {
					Field innerFields[] = action.getClass().getDeclaredFields();

					Object value = null;
					Integer type = null;
					Integer viewId = null;
					for (Field field : innerFields) {
						field.setAccessible(true);
						if (field.getName().equals("value")) {
							value = field.get(action);
						} else if (field.getName().equals("type")) {
							type = field.getInt(action);
						} else if (field.getName().equals("viewId")) {
							viewId = field.getInt(action);
						}
					}

					// Only actions whose type is 9 or 10 are kept, keyed by viewId; if an action
					// has no type field, unboxing null throws here and the catch below prints the
					// trace.
					if (type == 9 || type == 10) {
						text.put(viewId, value.toString());
					}
				}
				
				Log.v("SmartAccessibility", "title is: " + text.get(android.R.id.title));
				Log.v("SmartAccessibility", "info is: " + text.get(16909082));
				Log.v("SmartAccessibility", "text is: " + text.get(android.R.id.accessibilityActionPageUp));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Decides whether one notification event is forwarded, and sends it as
     * com.sunflower.NOTIFICATION limited to this app by setPackage. The preferences are read fresh
     * on each event, so a changed setting applies to the next notification.
     */
    private void putPreferences(AccessibilityEvent event) {
		//check block keyword
		SharedPreferences blockPref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", Context.MODE_PRIVATE);
		SharedPreferences blockAppPref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", Context.MODE_PRIVATE);
		//判断是否在休眠期内
		SharedPreferences sleepPref = getSharedPreferences("com.garnevel.smartwatch.notice.sleeptime", Context.MODE_PRIVATE);
		int sleepStartH = sleepPref.getInt("com.garnevel.smartwatch.notice.sleepstarthourkey", 0);
		int sleepStartM = sleepPref.getInt("com.garnevel.smartwatch.notice.sleepstartsecontkey", 0);
		int sleepEndH = sleepPref.getInt("com.garnevel.smartwatch.notice.sleependhourkey", 0);
		int sleepEndM = sleepPref.getInt("com.garnevel.smartwatch.notice.sleependsecontkey", 0);

		// Equal start and end times mean there is no sleep window, so 00:00 to 00:00, the default
		// when nothing is stored, never suppresses anything.
		if(sleepStartH == sleepEndH && sleepStartM == sleepEndM){
		    Log.v("SmartAccessibility", "start time == end time");
        }else if(checkSleepTime(sleepStartH, sleepStartM, sleepEndH, sleepEndM)){
            Log.d("SmartAccessibilityService", "sleep time");
            return;
        }

		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		sharedPreferences.edit();
		Log.v("SmartAccessibility", "put preferences "+event);
		
		Notification notification = (Notification) event.getParcelableData();
		// Without ticker text there is nothing readable, so a fixed "New message" is sent as both
		// title and content, and the keyword checks test that fixed string, not the notification's
		// real text.
		if (notification != null && notification.tickerText == null) {
			Log.v("SmartAccessibility", "notification null ");
			Log.d("SmartAccessibility", "" + getEventText(event));
			String txtTitle = "New message";

			if(blockPref!=null) {
				String blockKeywords =blockPref.getString("com.garnevel.smartwatch.notice.blockappkeywordkey", null);
				if(blockKeywords!=null && !blockKeywords.equals("") && checkBlockKeyword(blockKeywords, txtTitle, txtTitle) ) {
					Log.d("SmartExtensionService", "Block all keyword:"+blockKeywords);
					return;
				}
				
				// Per-app keywords are stored under the package name as the key.
				blockKeywords=blockAppPref.getString(""+event.getPackageName(), null);
				if(blockKeywords!=null && !blockKeywords.equals("") && checkBlockKeyword(blockKeywords, txtTitle, txtTitle) ) {
					Log.d("SmartExtensionService", "Block app keyword:"+blockKeywords);
					return;
				}
			} 
			
			// Here keywords are checked before the package; the ticker branch uses the opposite
			// order, which gives the same outcome because every check only stops the send.
			if(checkBlockPackage(event.getPackageName().toString())) {
				Log.d("SmartAccessibilityService", "block package0 :"+event.getPackageName().toString());
				return;
			}
			
			intent.setAction("com.sunflower.NOTIFICATION");
			intent.putExtra(TITLE_KEY, txtTitle);
			intent.putExtra(CONTENT_KEY, txtTitle);
			// icon is the notification's small-icon resource id, an int that belongs to the
			// posting app's resources.
			intent.putExtra(ICON_KEY, notification.icon);
			intent.putExtra("package", event.getPackageName());
			
			sendBroadcast(intent);
			return;
		} 
		
		else if(notification != null && notification.tickerText!=null){
			String txtTitle = "";
			String txtMessage = notification.tickerText.toString();
			
			RemoteViews views = notification.contentView;
			View rowView = views != null ? views.apply(this, null) : null;
			TextView titleView = null;
			if (rowView != null) {
				Log.v("SmartAccessibility", "view null ");
				titleView = rowView.findViewById(android.R.id.title);
			}
			
			if(titleView!=null) {
				Log.v("SmartAccessibility", "text view null ");
				txtTitle = titleView.getText()+"";
			}
			
			intent.setAction("com.sunflower.NOTIFICATION");
			intent.putExtra(TITLE_KEY, txtTitle);
			intent.putExtra(CONTENT_KEY, txtMessage);
			intent.putExtra(ICON_KEY, notification.icon);
			intent.putExtra("package", event.getPackageName());
			
			String pkg = event.getPackageName().toString();
			// Packages whose name starts with com.android.phone are never broadcast, whatever the
			// preferences say.
			if(pkg!=null && pkg.startsWith("com.android.phone")) { 
				//Block phone notices package
			} else {
				//Block package
				if(checkBlockPackage(pkg)) {
					Log.d("SmartAccessibilityService", "block package:"+pkg);
				} else {
					if(blockPref!=null) {
						String blockKeywords=blockPref.getString("com.garnevel.smartwatch.notice.blockappkeywordkey", null);
						// These keyword checks use the real title and ticker text; a match in
						// either ends the call without sending.
						if(blockKeywords!=null && !blockKeywords.equals("") && checkBlockKeyword(blockKeywords, txtTitle, txtMessage) ) {
							Log.d("SmartExtensionService", "Block all keyword:"+blockKeywords);
							return;
						}
						
						blockKeywords=blockAppPref.getString(pkg, null);
						if(blockKeywords!=null && !blockKeywords.equals("") && checkBlockKeyword(blockKeywords, txtTitle, txtMessage) ) {
							Log.d("SmartExtensionService", "Block app keyword:"+blockKeywords);
							return;
						}
					}
					
					sendBroadcast(intent);
					Log.d("SmartAccessibilityService", "commiteditor");
				}
			}
			return;
		}
	}

    /**
     * Splits the comma-separated list and reports a block as soon as any entry occurs literally in
     * the title or the message, since Pattern.quote makes characters such as '.' match themselves.
     * For "spam,ads" and the title "Buy ads now", "spam" fails on both texts, then "ads" matches
     * the title and true is returned. Entries are not trimmed, and an empty entry, as in "a,,b",
     * matches any non-null text.
     */
    private boolean checkBlockKeyword(String blockKeywords, String txtTitle, String txtMessage) {
		boolean isBlock = true;
		String[] keywords = blockKeywords.split(",");
		if(keywords!=null && keywords.length>0) {
			for(String key : keywords) {
				if(txtTitle!=null && txtTitle.matches(".*"+Pattern.quote(key)+".*")) {
					Log.d("SmartAccessibilityService", "block title keyword."+txtTitle+" / keyword:"+key);
					return isBlock;
				}

				if(txtMessage!=null && txtMessage.matches(".*"+Pattern.quote(key)+".*")) {
					Log.d("SmartAccessibilityService", "block content keyword."+txtMessage+" / kyword:"+key);
					return isBlock;
				}
			}
		}
		
		return false;
	}

	/**
	 * Maps the event type to a readable name for the log line in onAccessibilityEvent; any type
	 * not listed becomes "default".
	 */
	private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                return "TYPE_VIEW_TEXT_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
        }
        return "default";
    }

	/**
	 * Joins the event's text items with no separator, so ["Alice", "Hi"] logs as "AliceHi".
	 */
	private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * 设置service
     */
    @Override
    protected void onServiceConnected() {
        sharedPreferences = getSharedPreferences(SHARED_ACCESS_PREFS, Context.MODE_PRIVATE);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

        // Only notification state changes are delivered, the one type onAccessibilityEvent acts
        // on.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        // Events of the same type are throttled to at most one per 100 ms.
        info.notificationTimeout = 100;
        setServiceInfo(info);
        Log.d("SmartAccessibility", "onServiceConnected:" + info);
    }

    /**
     * 判断当前时间在休眠期内
     * @return
     */
    private boolean checkSleepTime(int startH, int startM, int endH, int endM){
        //获取当前时间
        Calendar calToday = Calendar.getInstance();
        int curY=calToday.get(Calendar.YEAR);
        int curM=calToday.get(Calendar.MONTH);
        int curD=calToday.get(Calendar.DATE);
        int curH=calToday.get(Calendar.HOUR_OF_DAY);
        int curMin=calToday.get(Calendar.MINUTE);

        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        // set keeps the seconds and milliseconds from when each Calendar was created, so the
        // bounds are not exact minute marks.
        calStart.set(curY, curM, curD, startH, startM);

        // An end before the start is read as an overnight window. For example, 22:00 to
        // 07:00 checked at 03:00 returns true here because 03:00 is before today's 07:00.
        if(endH < startH || (endH == startH && endM < startM)) {
            // overnight range: the early-morning part ends today
            Calendar calEndToday = Calendar.getInstance();
            calEndToday.set(curY, curM, curD, endH, endM);
            if(calToday.compareTo(calEndToday)<0)
                return true;
            // Past today's early-morning end, the window's end moves to tomorrow. For 22:00 to
            // 07:00 at 23:00, the end becomes tomorrow 07:00 and 23:00 falls inside. Calendar is
            // lenient by default, so a day past the month's end rolls into the next month.
            curD++;
        }
        calEnd.set(curY, curM, curD, endH, endM);
        // Both bounds are exclusive. A same-day window of 13:00 to 14:00 gives true at 13:30 and
        // false at 14:30, and 22:00 to 07:00 checked at 21:00 gives false because 21:00 is not
        // after the start.
        if(calToday.compareTo(calStart)>0 && calToday.compareTo(calEnd)<0)
            return true;
        return false;
    }
}

/*
 * Settings screen for a smartwatch notification extension: it loads a preference layout, wires
 * each entry to an action, and stores the chosen values in several private SharedPreferences
 * files. A click either launches another activity, opens a dialog through showDialog and
 * onCreateDialog, runs a background task against the notification database, or starts
 * SmartExtensionService for the timer alarm. The per-app list comes from the "packagepreference"
 * file: getInstalledApps keeps the stored package names that are still installed, onCreate turns
 * them into checkboxes, and loadApp turns the enabled ones into per-app block-keyword entries,
 * rebuilt after each change. The global keyword and the per-app keywords share one "blockkeyword"
 * file: the global one under its own fixed key, and each app's under its package name.
 */
package com.garnevel.smartwatch.notice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity builds each dialog opened through showDialog once in onCreateDialog and then reuses
 * it. Such dialogs therefore show stored values as they were when first built. The per-app keyword
 * dialog is built anew on each click instead.
 */
public class SmartPreferenceActivity extends PreferenceActivity {
	/** The Constant DIALOG_READ_ME. */
	private static final int DIALOG_READ_ME = 1;

	/** The Constant DIALOG_CLEAR. */
	private static final int DIALOG_CLEAR = 2;

	/** The Constant DIALOG_EDIT. */
	private static final int DIALOG_EDIT = 3;
	
    /**
     * Ids passed to showDialog, each mapped to a builder method in onCreateDialog;
     * DIALOG_APP_BLOCK_KEYWORD maps to no dialog.
     */
    private static final int DIALOG_TIMER = 4;
    
    private static final int DIALOG_SLEEP_TIME = 5;
    
    private static final int DIALOG_APP_BLOCK_KEYWORD = 6;
	
	/**
	 * Handle on the "blockkeyword" file, read for the global keyword summary and written by the
	 * edit dialog; it is reassigned when that dialog is built and when it is confirmed.
	 */
	private SharedPreferences blockPref;
	
	private SharedPreferences sleepPref;
	
    /**
     * Scratch handle that several methods reassign, mostly to the "packagepreference" file but to
     * the display-off file in that listener. Each user reassigns it before use, so never rely on
     * the value a previous method left.
     */
    private SharedPreferences shPref;
    
    private SharedPreferences alarmPref;
    
    /**
     * Same "blockkeyword" file as blockPref, used here for the per-app keywords stored under
     * package names.
     */
    private SharedPreferences blockAppPref;
    
    /**
     * Apps that have a stored entry in "packagepreference" and are still installed; filled once in
     * onCreate and read by loadApp, which must not run before it is set.
     */
    private ArrayList<PInfo> pkgs;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the layout must be loaded before any findPreference call, and pkgs must
		// be filled before loadApp runs at the end.
		super.onCreate(savedInstanceState);
		Log.d("SmartPreferenceActivity","onCreate");
		addPreferencesFromResource(R.xml.preferences);

		// About
		final Preference preference = findPreference(getText(R.string.preference_key_read_me));
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// The read-me entry opens a market search instead of DIALOG_READ_ME; startActivity
				// throws ActivityNotFoundException if no app handles the market scheme.
				final Uri uri = Uri.parse("market://search?q=acme%20labs%20smartwatch&c=apps");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}

		});
		
		// setting accessibility
        final Preference accessibilityPreference = findPreference(getString(R.string.preference_key_setting_accessibility));
        accessibilityPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                return true;
            }
        });

		// Clear
		final Preference clearPreference = findPreference(getString(R.string.preference_key_clear));

		clearPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				showDialog(DIALOG_CLEAR);
				return true;
			}
		});
		
		// block_keyword
		final Preference blockKeywordPreference = findPreference(getString(R.string.preference_key_block_keyword));
		// The summary shows the stored global keyword, or stays empty if none was saved; the edit
		// dialog refreshes it after saving.
		this.blockPref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", MODE_PRIVATE);
		blockKeywordPreference.setSummary(blockPref.getString("com.garnevel.smartwatch.notice.blockappkeywordkey", ""));
		blockKeywordPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				showDialog(DIALOG_EDIT);
				return true;
			}
		});
		
		
		// mark all notice read
		final Preference noticeReadPreference = findPreference(getString(R.string.preference_key_notice_read));
		noticeReadPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Marking events read runs off the main thread, and AllEventsReadTask reports the
				// result with a toast.
				new AllEventsReadTask().execute();
				return true;
			}
		});
		
		// timer notice
		final Preference timerNoticePreference = findPreference(getString(R.string.preference_key_timer_notice));
		timerNoticePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				showDialog(DIALOG_TIMER);
				return true;
			}
		});
		
		// sleep time
		final Preference sleepTimePreference = findPreference(getString(R.string.preference_key_sleep_time));
		sleepTimePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				showDialog(DIALOG_SLEEP_TIME);
				return true;
			}
		});
		
        // force show notification only when the display is off.
        final Preference displayOffPreference = findPreference(getString(R.string.notification_only_display_off_key));
		// The display-off flag lives in its own file, not in the default preferences, so the
		// change listener below copies every toggle there.
		final SharedPreferences displayOffPref = getSharedPreferences("com.garnevel.smartwatch.notice.notificationonlydisplayoff", MODE_PRIVATE);
		
		final Boolean isDisplayOff = displayOffPref.getBoolean("com.garnevel.smartwatch.notice.notificationonlydisplayoffkey", false);
		displayOffPreference.setDefaultValue(isDisplayOff);
		
        displayOffPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The value is written before the listener returns true, and returning true lets
                // the checkbox keep its new state; commit writes synchronously.
                shPref = getSharedPreferences("com.garnevel.smartwatch.notice.notificationonlydisplayoff", MODE_PRIVATE);
                final SharedPreferences.Editor ed = shPref.edit();
                ed.putBoolean("com.garnevel.smartwatch.notice.notificationonlydisplayoffkey", (Boolean) newValue);
                ed.commit();
				return true;
			}
        });
		
		// The clear entry is removed when the host intent reports no history support, so its click
		// listener set above is never reached in that case.
		if (!ExtensionUtils.supportsHistory(getIntent())) {
			final Preference clPreference = findPreference(getString(R.string.preference_key_clear));
			getPreferenceScreen().removePreference(clPreference);
		}

		
        // The cast is needed because the package list is a nested screen; removeAll drops any
        // entries from the layout so only the generated checkboxes remain.
        final PreferenceScreen packageScreen = (PreferenceScreen) getPreferenceScreen().findPreference(getString(R.string.preference_key_notice_package));
		packageScreen.removeAll();
		
		pkgs = getPackages(); 
		// With no stored packages the screen is disabled and a toast explains why; the loop below
		// then adds nothing.
		if(pkgs.size() == 0) {
			final Toast toast = Toast.makeText(this, R.string.preference_no_notice_app, Toast.LENGTH_SHORT);
			toast.show();
			packageScreen.setEnabled(false);
		}
		
        // generate list of checkbox preferences for app packages.
		for (PInfo info : pkgs) {
			// Each checkbox is keyed by package name, so preference.getKey() in the listener
			// identifies the app.
			final CheckBoxPreference chk = new CheckBoxPreference(this);
			chk.setTitle(info.appname);
			chk.setIcon(info.icon);
			chk.setKey(info.pname);
			//select default value
			chk.setDefaultValue(true);
			
			chk.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// A null value is rejected by returning false, which leaves the checkbox
					// unchanged.
					if (newValue != null) {
			               shPref = getSharedPreferences("com.garnevel.smartwatch.notice.packagepreference", MODE_PRIVATE);
			                final SharedPreferences.Editor ed = shPref.edit();
							
							// Stored as the strings "true" and "false", not as booleans, because
							// getInstalledApps casts every value in this file to String and
							// compares it with "true".
							if ((Boolean) newValue) {
				                   ed.putString(preference.getKey(), "true");
							}else {
				                   ed.putString(preference.getKey(), "false");								
							}
			                ed.commit();
			                
			                // Rebuilding the keyword screen right after the commit adds or drops
			                // this app's keyword entry to match the new state.
			                loadApp();
							return true;
					} else {
						return false;
					}
                }
            });
			
			packageScreen.addPreference(chk);
			// The stored state decides what is shown. Set after adding, since adding applies the
			// default value set above.
			chk.setChecked(info.isNotice);
			
		}		
		// First build of the per-app keyword screen, once all checkboxes exist.
		loadApp();
	}
	
	/**
	 * Rebuilds the per-app keyword screen from pkgs and the current "packagepreference" values. It
	 * runs on start, after each checkbox change and after each per-app keyword save. It clears the
	 * screen first, so repeated calls do not duplicate entries.
	 */
	private void loadApp() {
		final PreferenceScreen appKeywordScreen = (PreferenceScreen) getPreferenceScreen().findPreference(getString(R.string.preference_key_block_app_keyword));
		appKeywordScreen.removeAll();
		
		// block apps keyword
		this.blockAppPref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", MODE_PRIVATE);
		
		// Same empty check as in onCreate, so on start an empty list shows the toast twice.
		if(pkgs.size() == 0) {
			final Toast toast = Toast.makeText(this, R.string.preference_no_notice_app, Toast.LENGTH_SHORT);
			toast.show();
			appKeywordScreen.setEnabled(false);
		}
		
		shPref = getSharedPreferences("com.garnevel.smartwatch.notice.packagepreference", MODE_PRIVATE);

		for (PInfo info : pkgs) {
			//check default value
			String flag=shPref.getString(info.pname,"false");
			// A missing entry reads as "false", so only apps stored with anything other than
			// "false" get a keyword entry; for example "true" is listed and "false" is not.
			if(!"false".equals(flag)) {
				final Preference pref = new Preference(this);
				pref.setTitle(info.appname);
				pref.setIcon(info.icon);
				pref.setKey(info.pname);
				// keyword has been saved
				pref.setSummary(blockAppPref.getString(info.pname, ""));
				// The key holds the package name, which the click handler passes to a new dialog,
				// so each app edits its own keyword.
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final String selectedPackage = preference.getKey();
                    // Built fresh on every click rather than through showDialog, so the text box
                    // always starts from the currently stored keyword.
                    createAppKeywordBlockDialog(selectedPackage).show();
                    return true;
                }
            });
			
			appKeywordScreen.addPreference(pref);
		  }			
	    }		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The activity calls this only the first time an id is shown and keeps the dialog for
		// later use. Returning null, as for DIALOG_APP_BLOCK_KEYWORD or an unknown id, makes
		// showDialog return false without showing anything.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_READ_ME:
			dialog = createReadMeDialog();
			break;

		case DIALOG_CLEAR:
			dialog = createClearDialog();
			break;
			
        case DIALOG_EDIT:
            dialog = createEditDialog();
            break;
            
        case DIALOG_TIMER:
            dialog = createTimerDialog();
            break;
            
        case DIALOG_SLEEP_TIME:
            dialog = createSleepDialog();
            break;
            
        // Per-app dialogs need a package name, which an id cannot carry, so
        // createAppKeywordBlockDialog builds them and they are shown directly.
        case DIALOG_APP_BLOCK_KEYWORD:
            break;

		default:
			Log.w("SmartExtensionService", "Not a valid dialog id: " + id);
		}
		return dialog;
	}

	/**
	 * Creates the read-me dialog.
	 * 
	 * @return The dialog.
	 */
	private Dialog createReadMeDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.preference_option_read_me_txt)
				.setTitle(R.string.preference_option_read_me).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// OK only closes the dialog; no state changes.
						dialog.cancel();
					}
				});

		return builder.create();
	}

	/**
	 * Creates the clear dialog prompting the user to confirm that the extension
	 * database should be cleared.
	 * 
	 * @return The dialog.
	 */
	private Dialog createClearDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.preference_option_clear_txt)
				.setTitle(R.string.preference_option_clear).setIcon(android.R.drawable.ic_input_delete)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Confirming starts ClearEventsTask, which deletes events in the
						// background and reports the result by toast.
						new ClearEventsTask().execute();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

    /**
     * Creates the edit dialog prompting the user to edit the global block keyword.
     * 
     * @return The dialog.
     */
    private Dialog createEditDialog() {
        // Because showDialog reuses this dialog, the box is filled from storage only when the
        // dialog is first built; after that it keeps whatever text it last held.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
		final SharedPreferences pref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", MODE_PRIVATE);
		this.blockPref = pref;
		editText.setText(pref.getString("com.garnevel.smartwatch.notice.blockappkeywordkey", ""));
        builder.setTitle(R.string.preference_block_keyword)
                .setView(editText)
                .setIcon(android.R.drawable.ic_input_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    	// blockPref was pointed at the same file when the dialog was built, so the
                    	// write goes to the file the summary is read from.
                    	final SharedPreferences.Editor ed = blockPref.edit();
                    	ed.putString("com.garnevel.smartwatch.notice.blockappkeywordkey", editText.getText().toString());
						ed.commit();
						
					// The summary is refreshed by reading the value back from storage, so it shows
					// exactly what was committed.
					final Preference blockKeywordPreference = findPreference(getString(R.string.preference_key_block_keyword));
					blockPref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", MODE_PRIVATE);
					blockKeywordPreference.setSummary(blockPref.getString("com.garnevel.smartwatch.notice.blockappkeywordkey", ""));
					                    	
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
    
    /**
     * Creates the edit dialog prompting the user to edit the block keyword of one app.
     * 
     * @return The dialog.
     */
    private Dialog createAppKeywordBlockDialog(final String pkgName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
		// The value is stored under the package name in the shared "blockkeyword" file, next to
		// the global keyword key.
		final SharedPreferences pref = getSharedPreferences("com.garnevel.smartwatch.notice.blockkeyword", MODE_PRIVATE);
		this.blockAppPref = pref;
		editText.setText(pref.getString(pkgName, ""));
		
		Log.d("SmartExtensionService", "select package:" + pkgName);
        builder.setTitle(R.string.preference_block_keyword)
                .setView(editText)
                .setIcon(android.R.drawable.ic_input_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    	final SharedPreferences.Editor ed = blockAppPref.edit();
                    	ed.putString(pkgName, editText.getText().toString());
						ed.commit();
						// Reloading rebuilds the list so this app's summary shows the new keyword.
						loadApp();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
    
    
    // timer setting
    private Dialog createTimerDialog() {

		// Dialog for a one-shot timer notice: a message box and a count plus unit picker, stored
		// as seconds in the "alarmtime" file and then handed to SmartExtensionService.
		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		final LinearLayout pickerRow = new LinearLayout(this);
		pickerRow.setOrientation(LinearLayout.HORIZONTAL);
		
		alarmPref = getSharedPreferences("com.garnevel.smartwatch.notice.alarmtime",MODE_PRIVATE);
		final TextView textAlarm = new TextView(this);
		textAlarm.setText(R.string.preference_dialog_alarm_message_label);
		
		// message;
		final EditText editText = new EditText(this);
		// The previous message is filled in, or the box starts empty if none was saved.
		editText.setText(alarmPref.getString("com.garnevel.smartwatch.notice.alarmmessagekey", ""));
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
     
       final TextView textValue = new TextView(this);
       textValue.setText(R.string.preference_dialog_alarm_time_label);
       
       final NumberPicker countPicker = new NumberPicker(this);
       // Counts run from 1 to 60 for every unit, with 10 as the fallback when no positive time is
       // stored.
       countPicker.setMaxValue(60);
       countPicker.setMinValue(1);
       countPicker.setValue(10);
       // The stored delay is in seconds, shown in the largest unit that divides it. The service
       // resets it to "0" once the alarm is set, which keeps 10 minutes.
       final int seconds = Integer.parseInt(alarmPref.getString("com.garnevel.smartwatch.notice.alarmtimekey", "60"));
       // Example: 7200 gives unit 1 and count 2; 600 leaves 600 % 3600 = 600, so unit 2 and count
       // 10; 45 gives unit 3 and count 45; the default "60" gives unit 2 and count 1.
       // Integer.parseInt throws NumberFormatException if the stored text is not a number.
       final int unit = seconds % 3600 == 0 ? 1 : seconds % 60 == 0 ? 2 : 3;
       // Zero or a negative value leaves the count at 10; zero would otherwise pick unit 1 with a
       // count of 0, below the picker minimum.
       if (seconds > 0) {
       	countPicker.setValue(seconds / (unit == 1 ? 3600 : unit == 2 ? 60 : 1));
       }
       
       final NumberPicker unitPicker = new NumberPicker(this);
       unitPicker.setMaxValue(3);
       unitPicker.setMinValue(1);
       // Without a positive stored time the unit starts at minutes, so the default shown is 10
       // minutes.
       unitPicker.setValue(seconds > 0 ? unit : 2);
       
       // The display strings replace values 1 to 3 in order, so value 1 shows the first string.
       // This order must match the conversion in the positive button.
       String[] units = {getString(R.string.hour),getString(R.string.minute),getString(R.string.second)};
       unitPicker.setDisplayedValues(units);

       ll.addView(textAlarm);
       ll.addView(editText);
       ll.addView(textValue);       
       pickerRow.setGravity(Gravity.CENTER);
       pickerRow.addView(countPicker);
       pickerRow.addView(unitPicker);
       
       ll.addView(pickerRow);
       builder.setTitle(R.string.preference_timer_notice)
               .setView(ll)
               .setIcon(android.R.drawable.ic_lock_idle_alarm)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                   	final SharedPreferences.Editor ed = alarmPref.edit();
                   	
                   	// The picked count is converted to seconds using the unit picker. Its values
                   	// 1, 2 and 3 follow the order of units: hour, minute, second. For example, 10
                   	// with unit 2 stores 600, 2 with unit 1 stores 7200, and unit 3 keeps the
                   	// count as it is.
                   	int val = countPicker.getValue();
                       // Save the value in preference
                       if (countPicker.getValue() > 0 && editText.getText() != null) {
                       	if(unitPicker.getValue() == 1) {
                       		val = val * 60 * 60;
                       	}else if(unitPicker.getValue() == 2) {
                       		val = val * 60;
                       	}
                      // Save the value in preference
                    ed.putString("com.garnevel.smartwatch.notice.alarmtimekey", String.valueOf(val));
                    ed.putString("com.garnevel.smartwatch.notice.alarmmessagekey", editText.getText().toString());
                   	// commit is synchronous, so the time and message are stored before the service
                   	// is started.
                   	ed.commit();
                   	
                   	// alarm task start
                 	final Intent alarmIntent = new Intent(SmartPreferenceActivity.this, SmartExtensionService.class);
                 	alarmIntent.setAction("com.garnevel.smartwatch.notice.action.alarm.start");
                 	// The intent carries only the action; the time and message reach the service
                 	// through the "alarmtime" file.
                 	startService(alarmIntent);
                       }
                   }
               })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               });
       return builder.create();
   }  
   
    // sleep time setting
    private Dialog createSleepDialog() {
    	
    		// Quiet-hours dialog with a start and an end time, each as hour and minute, stored as
    		// four ints in the "sleeptime" file; the keys containing "secont" hold the minute
    		// values.
    		final LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		
    		final LinearLayout startRow = new LinearLayout(this);
    		startRow.setOrientation(LinearLayout.HORIZONTAL);
    		
    		final LinearLayout endRow = new LinearLayout(this);
    		endRow.setOrientation(LinearLayout.HORIZONTAL);
    		
    		sleepPref = getSharedPreferences("com.garnevel.smartwatch.notice.sleeptime",MODE_PRIVATE);
    		
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            final TextView startColon = new TextView(this);
            startColon.setText(":");
            final TextView endColon = new TextView(this);
            endColon.setText(":");
            
           final TextView textFrom = new TextView(this);
           textFrom.setText(R.string.preference_stop_notice_from);

           final NumberPicker startHourPicker = new NumberPicker(this);
           // The start hour covers 0..23, while the end hour below covers only 0..6. The
           // minute pickers cover 0..59.
           startHourPicker.setMaxValue(23);
           startHourPicker.setMinValue(0);
           // Stored values fill the pickers, and both times default to 00:00.
           startHourPicker.setValue(sleepPref.getInt("com.garnevel.smartwatch.notice.sleepstarthourkey", 0));
           
           final NumberPicker startMinutePicker = new NumberPicker(this);
           startMinutePicker.setMaxValue(59);
           startMinutePicker.setMinValue(0);
           startMinutePicker.setValue(sleepPref.getInt("com.garnevel.smartwatch.notice.sleepstartsecontkey", 0));
           
           final TextView textTo = new TextView(this);
           textTo.setText(R.string.preference_stop_notice_to);
           
           final NumberPicker endHourPicker = new NumberPicker(this);
           endHourPicker.setMaxValue(6);
           endHourPicker.setMinValue(0);
           endHourPicker.setValue(sleepPref.getInt("com.garnevel.smartwatch.notice.sleependhourkey", 0));
           
           final NumberPicker endMinutePicker = new NumberPicker(this);
           endMinutePicker.setMaxValue(59);
           endMinutePicker.setMinValue(0);
           endMinutePicker.setValue(sleepPref.getInt("com.garnevel.smartwatch.notice.sleependsecontkey", 0));

           startRow.setGravity(Gravity.CENTER);
           startRow.addView(textFrom);
           startRow.addView(startHourPicker);
           startRow.addView(startColon);
           startRow.addView(startMinutePicker);

           endRow.setGravity(Gravity.CENTER);
           endRow.addView(textTo);
           endRow.addView(endHourPicker);
           endRow.addView(endColon);
           endRow.addView(endMinutePicker);

           ll.addView(startRow);
           ll.addView(endRow);
           
           builder.setTitle(R.string.preference_sleep_time_title)
                   .setView(ll)
                   .setIcon(android.R.drawable.ic_lock_idle_alarm)
                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog, final int id) {
                       	final SharedPreferences.Editor ed = sleepPref.edit();
                       	// All four values go out in one commit, so the file never holds only some
                       	// of them changed.
                       	ed.putInt("com.garnevel.smartwatch.notice.sleepstarthourkey", startHourPicker.getValue());
                       	ed.putInt("com.garnevel.smartwatch.notice.sleepstartsecontkey", startMinutePicker.getValue());

                       	ed.putInt("com.garnevel.smartwatch.notice.sleependhourkey", endHourPicker.getValue());
                       	ed.putInt("com.garnevel.smartwatch.notice.sleependsecontkey", endMinutePicker.getValue());
                       	ed.commit();
                       }
                   })
                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog, final int id) {
                           dialog.cancel();
                       }
                   })
                   .setNeutralButton(R.string.preference_sleep_time_reset,new DialogInterface.OnClickListener() {
                      public void onClick(final DialogInterface dialog, final int id) {
                      	// Reset sets the pickers to zero before saving their values, so storage
                      	// and pickers agree on 00:00 to 00:00. The button also closes the dialog,
                      	// and the reused dialog reopens showing zeros.
                      	startHourPicker.setValue(0);
                      	startMinutePicker.setValue(0);
                      	endHourPicker.setValue(0);
                      	endMinutePicker.setValue(0);
                      	final SharedPreferences.Editor ed = sleepPref.edit();
                      	ed.putInt("com.garnevel.smartwatch.notice.sleepstarthourkey", startHourPicker.getValue());
                      	ed.putInt("com.garnevel.smartwatch.notice.sleepstartsecontkey", startMinutePicker.getValue());

                      	ed.putInt("com.garnevel.smartwatch.notice.sleependhourkey", endHourPicker.getValue());
                      	ed.putInt("com.garnevel.smartwatch.notice.sleependsecontkey", endMinutePicker.getValue());
                      	ed.commit();
                      }
                   });
           return builder.create();
    }
    
	
	/*
	 * Get all Packages.
     */ 
    private ArrayList<PInfo> getPackages() { 
        // Returns the tracked packages; getInstalledApps decides how entries are matched and
        // pruned.
        final ArrayList<PInfo> apps = getInstalledApps(false);
        /* false = no system packages */ 
      return apps; 
    }
     
	/**
	 * Builds PInfo entries only for package names already stored in "packagepreference", so an
	 * installed app with no entry is not listed. Each entry is matched by a linear scan of the
	 * installed packages, so cost grows with entries times packages. The result follows the
	 * iteration order of getAll, which is not sorted.
	 */
	private ArrayList<PInfo> getInstalledApps(final boolean getSysPackages) { 
        final ArrayList<PInfo> res = new ArrayList<PInfo>();
      // Flag 0 requests basic package info, which is enough for the label, icon and version read
      // below.
      final List<PackageInfo> packs = getPackageManager().getInstalledPackages(0); 
      
      shPref = getSharedPreferences("com.garnevel.smartwatch.notice.packagepreference", MODE_PRIVATE);
      
      if (shPref != null) {

      		for (final Map.Entry<String, ?> entry : shPref.getAll().entrySet()) {
      			final String k = entry.getKey();
      			// The cast assumes every value in this file is a String, as the checkbox listener
      			// writes; any other type would throw ClassCastException.
      			final String v = (String)entry.getValue();
      			
      			boolean isInstalled = false;
      			
      			for (int i = 0; i < packs.size(); i++) {
      				final PackageInfo p = packs.get(i);
      				
      	        	if (k != null && k.equals(p.packageName)) {
      	        		isInstalled = true;
      	        		
      		            final PInfo newInfo = new PInfo();
      		            
      		            newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
      		            newInfo.pname = p.packageName;
      		            newInfo.versionName = p.versionName; 
      		            newInfo.versionCode = p.versionCode; 
      		            newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
      		            // Only the exact string "true" enables an app; null or any other text
      		            // leaves isNotice false, so for example "True" counts as off.
      		            newInfo.isNotice = false;
      		            
      		            if(v!= null && v.equals("true")) {
      		            	newInfo.isNotice = true;
      		            }

      		            res.add(newInfo);
      	        		// Package names are unique, so the scan stops at the first match.
      	        		break;
      	        	}		
      			}
      			// drop entries of packages that are no longer installed
      			if(!isInstalled){
      				// Each stale entry is removed with its own commit, so afterwards the file
      				// holds only installed apps.
      				final SharedPreferences.Editor ed = shPref.edit();
      				ed.remove(k);
      				ed.commit();
      			}
      		}
      }
     // Empty if the file has no entries or none of them are installed, which makes onCreate and
     // loadApp disable their screens.
     return res; 
    } 
    
	/**
	 * A task that clears the history events in the database.
	 */
	private class ClearEventsTask extends AsyncTask<Void, Void, Integer> {

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(final Void... params) {
			// Runs on a background thread; the count is handed to onPostExecute on the main
			// thread.
			final int nbrDeleted = NotificationUtil.deleteAllEvents(SmartPreferenceActivity.this);
			Log.d("SmartPreferenceActivety", "DeleteAllEvents");
			return nbrDeleted;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Integer id) {
			// Only -1 from NotificationUtil shows the failure toast; any other count, including 0,
			// shows success.
			if(id != -1) {
				Toast.makeText(SmartPreferenceActivity.this, R.string.clear_success, Toast.LENGTH_SHORT).show();					
			}else {
				Toast.makeText(SmartPreferenceActivity.this, R.string.clear_failure, Toast.LENGTH_SHORT).show();					
			}

		}
	}
	
	/**
	 * A task that sets all the history events in the database to read in the database.
	 */
	private class AllEventsReadTask extends AsyncTask<Void, Void, Integer> {
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(final Void... params) {
			// Runs on a background thread, and its count goes to onPostExecute on the main thread.
			final int nbrRead = NotificationUtil.markAllEventsAsRead(SmartPreferenceActivity.this);
			Log.d("SmartPreferenceActivety", "AllEvents");
			return nbrRead;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Integer id) {
			// Same rule as the clear task: only -1 counts as failure.
			if(id != -1) {
				Toast.makeText(SmartPreferenceActivity.this, R.string.readed_success, Toast.LENGTH_SHORT).show();					
			}else {
				Toast.makeText(SmartPreferenceActivity.this, R.string.readed_failure, Toast.LENGTH_SHORT).show();					
			}

		}
	}
}

/*
 * Builds the settings screen for a family of remote-control apps. The caller picks the screen
 * layout through the int extra "EXTRA_APP_NAME", which selects one preference XML and which of its
 * entries get listeners. onCreate fills a list with the paired Bluetooth devices and restores the
 * last chosen one. A single inner handler receives both change and click events. It copies chosen
 * values into the default SharedPreferences and opens store, video, help or e-mail intents. The
 * prefs field and mBlueServerAppType are set in onCreate and read later by setUpDeviceList and the
 * handler, so prefs must be assigned before the device list is built.
 */
package pt.teixeira.BlueServerActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pt.teixeira.R;
import pt.teixeira.Util;

/**
 * A class to display and set user preferences. Note 1. Every time we change a
 * SharedPreferences we need to change both: 1.1 Widgets of this activity file
 * : preferences_xxxx.xml 1.2 Static Strings on this class - this way we can
 * use them directly on other classes .
 */

public class UserPreferencesActivity extends PreferenceActivity {

    /*
     * WIDGETS LIST
     */

    /* shared prefs categories ID */

    /* Connect Category */
    public static final String CAT_CONNECT = "CAT_CONNECT";
    /**
     * Connect keys: the checkbox under CAT_CONNECT_PREF_ON holds a boolean that gates whether the
     * device list and the choice entry are enabled. CAT_CONNECT_PREF_DEV is the list whose entry
     * values are device MAC addresses. CAT_CONNECT_PREF_CHOICE only displays the chosen device's
     * name as its title and its MAC as its summary.
     */
    public static final String CAT_CONNECT_PREF_ON = "CAT_CONNECT_PREF_ON";
    public static final String CAT_CONNECT_PREF_DEV = "CAT_CONNECT_PREF_DEV";
    public static final String CAT_CONNECT_PREF_CHOICE = "CAT_CONNECT_PREF_CHOICE";
    /* Main Connection screen */
    public static final String SET_LAST_DEVICE_MAC = "SET_LAST_DEVICE_MAC";
    /**
     * The handler writes SET_LAST_DEVICE_MAC when a device is picked, and onCreate reads it back
     * to preselect the list. The handler copies the presenter volume-key list value into
     * SET_VOLUME_KEY_FUNCTION, the key for that value.
     */
    public static final String SET_VOLUME_KEY_FUNCTION = "SET_VOLUME_KEY_FUNCTION";
    /* Keyboard see keyboard class */
    public static final String KEYBOARD_KEY_COLOR = "KEYBOARD_KEY_COLOR";
    /**
     * This key and the keyboard, pad and file keys that follow are never read or written in this
     * class; they are public so other classes can share the same key strings.
     */
    public static final String KEYBOARD_BLUE_VIEW_MODE = "KEYBOARD_BLUE_VIEW_MODE"; // keyboard
    // or
    // zoomed
    public static final String KEYBOARD_TYPE = "KEYBOARD_TYPE";
    /* Pad See Blue Pad Class */
    public static final String PAD_SENSIVITY_VALUE = "PAD_SENSIVITY_VALUE";
    /* Files settings : See FileActivity filesetting_xxx xmls */
    public static final String FILES_RECENT_PATH_LAST_SELECTED = "FILES_RECENT_PATH_LAST_SELECTED";
    /**
     * FILES_FAVS_LIST, FILES_RECENT_LIST, FILES_RECENT_MAX_STORAGE and ANNOYANCE_REPEAT_TIME are
     * key names only; nothing in this class reads or writes them.
     */
    public static final String FILES_FAVS_LIST = "FILES_FAVS_LIST";
    public static final String FILES_RECENT_LIST = "FILES_RECENT_LIST";
    public static final String FILES_RECENT_MAX_STORAGE = "FILES_RECENT_MAX_STORAGE";
    public static final String ANNOYANCE_REPEAT_TIME = "ANNOYANCE_REPEAT_TIME";
    // Baby Monitoring App
    public static final String CAT_ENHANCED_PREF_LOCK_BUTTONS = "CAT_ENHANCED_PREF_LOCK_BUTTONS";
    /**
     * SCREEN_SHOT_COUNTER and BABY_MONITOR_NUMBER_TO_NOTIFY are not used by this class.
     */
    public static final String SCREEN_SHOT_COUNTER = "SCREEN_SHOT_COUNTER";
    public static final String BABY_MONITOR_NUMBER_TO_NOTIFY = "BABY_MONITOR_NUMBER_TO_NOTIFY";
    /* Categoria : Enhanced Features - prefName */
    // All See : enhancedFunctionalitites Class
    public static final String CAT_ENHANCED_FEATURES = "CAT_ENHANCED_FEATURES";
    /**
     * Of the enhanced-feature keys, this class reads only CAT_ENHANCED_PREF_FULL_SCREEN (default
     * false) and binds only CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH, and only for the presenter
     * layouts (types 9 and 10).
     */
    public static final String CAT_ENHANCED_PREF_SOUND = "CAT_ENHANCED_PREF_SOUND";
    public static final String CAT_ENHANCED_PREF_VIBRATE = "CAT_ENHANCED_PREF_VIBRATE";
    public static final String CAT_ENHANCED_PREF_MIDBUTTON = "CAT_ENHANCED_PREF_MIDBUTTON";
    public static final String CAT_ENHANCED_PREF_FULL_SCREEN = "CAT_ENHANCED_PREF_FULL_SCREEN";
    public static final String CAT_ENHANCED_PREF_PAD_SENSIVITY = "CAT_ENHANCED_PREF_PAD_SENSIVITY";
    public static final String CAT_ENHANCED_PREF_PAD_BUTTON_SIZE = "CAT_ENHANCED_PREF_PAD_BUTTON_SIZE";
    public static final String CAT_ENHANCED_PREF_COLOR = "CAT_ENHANCED_PREF_COLOR";
    public static final String CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL = "CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL";
    public static final String CAT_ENHANCED_PREF_PLAYER_AUTO_START = "CAT_ENHANCED_PREF_PLAYER_AUTO_START";
    public static final String CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW = "CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW";
    public static final String CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH = "CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH";
    public static final String CAT_ENHANCED_PREF_SLIDE_QUALITY = "CAT_ENHANCED_PREF_SLIDE_QUALITY";
    public static final String CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE = "CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE";
    public static final String CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN = "CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN";
    public static final String CAT_ENHANCED_SCREENSHOT_SHOW_POINTER = "CAT_ENHANCED_SCREENSHOT_SHOW_POINTER";
    /* Category : Donate / Buy Full version - prefName */
    // All see user preferences activity Class DONATE
    public static final String CAT_DONATE = "CAT_DONATE";
    /**
     * The pay and e-mail entries are bound only in the lite branches of onCreate (default, 3, 5,
     * 7, 9, 11 and 13), so the pro layouts need not contain them.
     */
    public static final String CAT_DONATE_PREF_PAY = "CAT_DONATE_PREF_PAY";
    public static final String CAT_DONATE_PREF_EMAIL = "CAT_DONATE_PREF_EMAIL";
    /* Category : Discover and download apps */
    public static final String CAT_SUPPORT = "CAT_SUPPORT";
    /**
     * APPS and HELP are bound after the layout switch for every app type, so every preference XML
     * must define them; otherwise findPreference returns null and onCreate throws.
     */
    public static final String CAT_SUPPORT_PREF_APPS = "CAT_SUPPORT_PREF_APPS";
    public static final String CAT_SUPPORT_PREF_TIPS = "CAT_SUPPORT_PREF_TIPS";
    public static final String CAT_SUPPORT_PREF_HELP = "CAT_SUPPORT_PREF_HELP";
    /* Category : Promotion video / Promotion Keyboard */
    public static final String CAT_SUPPORT_PREF_VIDEO = "CAT_SUPPORT_PREF_VIDEO";
    /**
     * Which layouts bind the video and custom-keyboard entries varies per app type in onCreate;
     * the handler maps the video click to one clip per type pair.
     */
    public static final String CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD = "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD";
    /* Category : Device Info */
    public static final String VERSION_INSTALLATED_IN_PC = "VERSION_INSTALLATED_IN_PC";
    /**
     * These version and info keys are not referenced anywhere in this class.
     */
    public static final String INFO_BLUE_SERVER_VERSION_PAD = "INFO_BLUE_SERVER_VERSION_PAD";
    public static final String INFO_BLUE_SERVER_VERSION_KEYBOARD = "INFO_BLUE_SERVER_VERSION_KEYBOARD";
    public static final String INFO_BLUE_SERVER_VERSION_MPLAYER = "INFO_BLUE_SERVER_VERSION_MPLAYER";
    public static final String INFO_BLUE_SERVER_VERSION_MOUSE = "INFO_BLUE_SERVER_VERSION_MOUSE";
    public static final String INFO_BLUE_SERVER_VERSION_PRESENT = "INFO_BLUE_SERVER_VERSION_PRESENT";
    public static final String WHATS_NEW_MEDIA_PLAYER_2_0 = "WHATS_NEW_MEDIA_PLAYER_2_0";

	/*
     * END - WIDGETS LIST
	 */

    SharedPreferences prefs; // A reference to shared preferences
    /**
     * One instance serves as both change and click listener for every bound preference; its
     * methods tell them apart by preference key.
     */
    PrefChangesHandler mPrefChangesHandler; // Our custom handling preferences class
    /**
     * Read from the intent in onCreate and used again by the click handler to pick per-app store
     * pages and videos. The value 0 (extra absent) selects the default layout, but there it
     * matches no upgrade or video case.
     */
    int mBlueServerAppType = 0; // Default to start
    // with

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // addPreferencesFromResource and findPreference below need the activity set up by the
        // superclass first.
        super.onCreate(savedInstanceState);

        // The handler must exist before the switch, because every branch passes it to the listener
        // setters.
        mPrefChangesHandler = new PrefChangesHandler(); // Initialize de handler for shared prefs changes
        // 0 is used when the extra is missing.
        mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);

        // Although default is written first, Java still matches cases 2 to 14 before it, so
        // default catches 0, 1 and any unlisted value. Each branch calls findPreference only on
        // keys its own XML defines, because a missing key returns null and the setter call throws.
        switch (mBlueServerAppType) {// Get corresponding Widgets from
            // preferences.xml files

            default: // BlueMouse Lite
                // Lite layouts also bind the pay and e-mail entries; their pro counterparts skip
                // them.
                addPreferencesFromResource(R.xml.preferences_bluemouse_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 2: // BlueMouse Pro
                addPreferencesFromResource(R.xml.preferences_bluemouse_pro);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 3: // BluePad Lite
                addPreferencesFromResource(R.xml.preferences_blue_pad_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 4: // BluePad Pro
                addPreferencesFromResource(R.xml.preferences_blue_pad_pro);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 5: // Keyboard Lite
                addPreferencesFromResource(R.xml.preferences_blue_keyboard_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 6: // Pro keyboard
                addPreferencesFromResource(R.xml.preferences_blue_keyboard_pro);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 7: // Music Lite
                addPreferencesFromResource(R.xml.preferences_blueplayer_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 8: // Music Pro
                addPreferencesFromResource(R.xml.preferences_blueplayer_pro);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 9: // Presenter Lite
                // Presenter layouts additionally route the volume-key list to the change handler,
                // which mirrors its value into SET_VOLUME_KEY_FUNCTION.
                addPreferencesFromResource(R.xml.preferences_bluepresent_lite);
                ((ListPreference) findPreference(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH))
                        .setOnPreferenceChangeListener(mPrefChangesHandler); // Switch Volume key action
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 10: // Presenter Pro
                // Same volume-key binding as the lite presenter, without the pay and e-mail
                // entries.
                addPreferencesFromResource(R.xml.preferences_bluepresent_pro);
                ((ListPreference) findPreference(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH))
                        .setOnPreferenceChangeListener(mPrefChangesHandler); // Switch Volume key action
                break;

            case 11: // BlueScreenshot Lite
                addPreferencesFromResource(R.xml.preferences_screenshot_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 12: // BlueScreenshot Pro
                addPreferencesFromResource(R.xml.preferences_screenshot_pro);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;


            case 13: // BlueBabyMonitor Lite
                addPreferencesFromResource(R.xml.preferences_babymonitor_lite);
                findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

            case 14: // BlueBabyMonitor Pro
                addPreferencesFromResource(R.xml.preferences_babymonitor_pro);
                findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
                findPreference(CAT_SUPPORT_PREF_VIDEO).setOnPreferenceClickListener(mPrefChangesHandler);
                break;

        }

        // Colour 0 is fully transparent ARGB. Setting both the background and the cache colour
        // hint to it lets the window gradient set next show through, including while the list
        // scrolls.
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);
        getWindow().setBackgroundDrawableResource(R.drawable.gradient_000_whiteblue);

        // get a reference to our list preference to operate on
        ListPreference devList = (ListPreference) findPreference(CAT_CONNECT_PREF_DEV);
        // This entry only shows the current selection; setUpDeviceList and the handler update its
        // title and summary.
        Preference devChoice = findPreference(CAT_CONNECT_PREF_CHOICE);
        // Must come before setUpDeviceList, which reads SET_LAST_DEVICE_MAC from this same store
        // that the handler later writes to.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Any exception from setUpDeviceList, such as a null adapter on hardware without Bluetooth
        // or a null device name, lands in the catch, which disables both entries.
        try {// Fill device list with available device
            int devCount = setUpDeviceList(devList);
            // With zero paired devices, setUpDeviceList has already disabled both entries.
            // Otherwise their enabled state follows the checkbox, which counts as on while never
            // saved.
            if (devCount != 0) { // If we have a valid value for device count
                devList.setEnabled(prefs.getBoolean(CAT_CONNECT_PREF_ON, true));
                devChoice.setEnabled(prefs.getBoolean(CAT_CONNECT_PREF_ON, true));
            }

        } catch (Exception currException) {// Handle unexpected errors
            // The inner try absorbs the NullPointerException thrown when the current layout lacks
            // either entry.
            try {
                devList.setEnabled(false);
                devChoice.setEnabled(false);
            } catch (Exception me) {
            }
        }
        // Bind and handle this widgets actions
        ((CheckBoxPreference) findPreference(CAT_CONNECT_PREF_ON))
                .setOnPreferenceChangeListener(mPrefChangesHandler); // Enable/Disable devices
        // The checkbox above toggles the list, and this listener records a newly picked device.
        devList.setOnPreferenceChangeListener(mPrefChangesHandler); // Choose devices
        // These two clicks open the app search and the help page for every app type.
        findPreference(CAT_SUPPORT_PREF_APPS).setOnPreferenceClickListener(mPrefChangesHandler);
        findPreference(CAT_SUPPORT_PREF_HELP).setOnPreferenceClickListener(mPrefChangesHandler);

        // Off unless previously saved as true.
        boolean fullScreen = prefs.getBoolean(CAT_ENHANCED_PREF_FULL_SCREEN, false);
        if (fullScreen) {
            // fullscreen mode our layout
            Util.updateFullscreenStatus(true, this);
        }
    }

    /**
     * Fills the list with one entry per bonded device and returns how many were added. The label
     * is "NAME\nMAC" with the name upper-cased, and the value is the bare MAC; for example, name
     * "pc" and MAC "00:11:22:33:44:55" give label "PC\n00:11:22:33:44:55" and value
     * "00:11:22:33:44:55". A return of 0 means the list was left without entries and both entries
     * were disabled.
     */
    int setUpDeviceList(ListPreference listDevs) throws Exception {

        // Returns null on devices without Bluetooth, so the next line throws to the caller.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        CharSequence[] strEntry = new CharSequence[mBtAdapter.getBondedDevices().size()];
        CharSequence[] strEntryVal = new CharSequence[mBtAdapter.getBondedDevices().size()];
        // idx both indexes the parallel arrays and becomes the returned count.
        int idx = 0;
        for (BluetoothDevice dev : mBtAdapter.getBondedDevices()) {
            strEntry[idx] = new StringBuilder(dev.getName().toUpperCase()).append("\n").append(dev.getAddress()).toString();
            strEntryVal[idx] = dev.getAddress();
            idx++;
        }
        // Entries are set only when at least one device exists, so with none, getEntries() stays
        // unset, which the handler relies on.
        if (idx != 0) {
            listDevs.setEntries(strEntry);
            listDevs.setEntryValues(strEntryVal);
            // The fallback is not a MAC, so it never equals an entry value and getEntry() returns
            // null: with no PC chosen yet the choice keeps its "none" title.
            String lastSelection = prefs.getString(SET_LAST_DEVICE_MAC, "please make a selection");
            listDevs.setValue(lastSelection);
            // Non-null only when the saved MAC matches a bonded device's value. The title keeps
            // the text before "\n" (the upper-cased name), and the summary shows the MAC.
            if (listDevs.getEntry() != null) {
                String devName = listDevs.getEntry().toString();
                String devMac = listDevs.getValue();
                findPreference(CAT_CONNECT_PREF_CHOICE).setTitle(devName.toString().split("\n")[0]);
                findPreference(CAT_CONNECT_PREF_CHOICE).setSummary(devMac);
            }

        } else { // no paired devices
            // With no bonded devices, both the list and the choice entry are disabled, and the
            // caller leaves them that way.
            listDevs.setEnabled(false);
            findPreference(CAT_CONNECT_PREF_CHOICE).setEnabled(false);
        }
        // The caller uses this count to decide whether to apply the checkbox state.
        return idx;
    }


    /**
     * Handles change events for three keys and click events for six, matching on pref.getKey().
     * From onPreferenceChange, true lets the framework persist newValue under the preference's own
     * key, and false rejects the change.
     */
    class PrefChangesHandler implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        // Handle changed preferences
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {

            // Stays false for keys not listed, so an unexpected change is rejected.
            boolean checked = false;

            // For a CheckBoxPreference, newValue is a Boolean, so toString() followed by
            // Boolean.valueOf gives its state back.
            if (pref.getKey().equals(CAT_CONNECT_PREF_ON)) { // Set bluetooth on
                // or off

                ListPreference devList = (ListPreference) findPreference(CAT_CONNECT_PREF_DEV);
                Preference devChoice = findPreference(CAT_CONNECT_PREF_CHOICE);
                try {

                    // An empty entries array throws here. When setUpDeviceList never set entries,
                    // getEntries() itself yields null and the length check throws, so both cases
                    // reach the same catch.
                    if (devList.getEntries().length == 0) {
                        throw new Exception();
                    }
                    devList.setEnabled(Boolean.valueOf(newValue.toString()));
                    devChoice.setEnabled(Boolean.valueOf(newValue.toString()));

                } catch (Exception currException) {
                    // On failure, both entries are disabled and the choice text is reset to the
                    // default title and summary resources.
                    devList.setEnabled(false);
                    devChoice.setEnabled(false);
                    devChoice.setTitle(getResources().getString(
                            R.string.pref_paired_device_title));
                    devChoice.setSummary(getResources().getString(
                            R.string.pref_paired_device_summary));

                }
                // true even after a failure, so the checkbox state itself is still saved.
                checked = true;

            } else if (pref.getKey().equals(CAT_CONNECT_PREF_DEV)) { // Choose
                // available
                // device
                // to
                // connect

                try {

                    ((ListPreference)
                            pref).setValue(String.valueOf(newValue));
                    // setValue is applied early so getEntry can return the label for the new MAC.
                    // For example, value "00:11:22:33:44:55" gives label "PC\n00:11:22:33:44:55",
                    // so the title becomes "PC" and the summary the MAC.
                    String devName = ((ListPreference) pref).getEntry()
                            .toString();
                    String devMac = ((ListPreference) pref).getValue();
                    findPreference(CAT_CONNECT_PREF_CHOICE).setTitle(
                            devName.toString().split("\n")[0]);
                    findPreference(CAT_CONNECT_PREF_CHOICE).setSummary(devMac);

                    // The MAC is copied to SET_LAST_DEVICE_MAC, which onCreate uses to preselect
                    // the list next time. commit writes synchronously.
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putString(SET_LAST_DEVICE_MAC, devMac);
                    editPrefs.commit();

                } catch (Exception currException) {

                }
                // Any error above is swallowed and the change is still accepted.
                checked = true;

            } else if (pref.getKey().equals(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH)) {
                // The list value is mirrored into SET_VOLUME_KEY_FUNCTION; the framework also
                // stores it under CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH because true is returned.
                try {
                    ((ListPreference) pref).setValue(String.valueOf(newValue));
                    String val = ((ListPreference) pref).getValue();
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putString(SET_VOLUME_KEY_FUNCTION, val);
                    editPrefs.commit();

                } catch (Exception currException) {

                }
                checked = true;
            }
            // true only for the three handled keys.
            return checked;
        }


        /**
         * Returns true when the key matched a branch, even where that branch opened nothing. Each
         * matched branch builds an intent for another app and starts it.
         */
        @Override
        public boolean onPreferenceClick(Preference pref) {
            //Handle preferences click
            // True will indicate the click was handled
            boolean clickHandled = true;
            // Opens the store's search results for the given query.
            if (pref.getKey().equals(CAT_SUPPORT_PREF_APPS)) {
                Intent fromTo = new Intent(Intent.ACTION_VIEW);
                fromTo.setData(Uri.parse("market://search?q=pt.teixeira.blueapps"));
                fromTo.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(fromTo);
            } else if (pref.getKey().equals(CAT_DONATE_PREF_PAY)) { // Donate
                //	or Upgrade
                Intent fromTo = new Intent(Intent.ACTION_VIEW);
                // Each lite/pro pair shares one store page; for example, types 3 and 4 both open
                // the BluePadPro page, and types 1 and 2 the BlueMouseFull page.
                switch (mBlueServerAppType) { // Different address
                    // For each
                    // version

                    case 1:
                    case 2: // BlueMouse
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueMouseFull"));
                        break;
                    case 3:
                    case 4: // BluePad Pro
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BluePadPro"));
                        break;
                    case 5:
                    case 6: // Pro keyboard
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueKeyboardPro"));
                        break;
                    case 7:
                    case 8: // Music Pro
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BluePlayerPro"));
                        break;

                    case 9:
                    case 10: // Presenter Pro
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BluePresentPro"));
                        break;

                    case 11:
                    case 12: // BlueScreenshot Pro
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueScreenshotPro"));
                        break;
                    case 13:
                    case 14: // BlueBabyMonitor Pro
                        fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueBabyMonitorPro"));
                        break;


                    default: // No upgrade page for this app, nothing to open
                        return clickHandled;
                }
                // Reached only when a case above set the data URI.
                startActivity(fromTo);
            } else if (pref.getKey().equals(CAT_SUPPORT_PREF_VIDEO)) { // See
                // promotion

                // video
                Intent showPromotionVideo = new Intent();
                showPromotionVideo.setAction(android.content.Intent.ACTION_VIEW);
                showPromotionVideo.addCategory(Intent.CATEGORY_BROWSABLE);
                // Types pair up the same way as for the upgrade page: 11/12, 5/6, 1/2, 3/4, 7/8,
                // 9/10 and 13/14 each map to one clip.
                switch (mBlueServerAppType) { //each remote control have a corresponding video
                    case 11:
                    case 12: // Screenshot
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:bCbS39msRks"));
                        break;
                    case 5:
                    case 6: // Keyboard
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:RONyi0zW2mg"));
                        break;
                    case 1:
                    case 2: // See
                        // Mouse
                        // Video
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:WglE4OtpDNc"));
                        break;

                    case 3:
                    case 4: // See
                        // Blue
                        // Pad
                        // Video
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:Wo0R1oDMwvI"));
                        break;
                    case 7:
                    case 8: // See
                        // Blue
                        // Player
                        // Video
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:Dq9wRDMQfMo"));
                        break;

                    case 9:
                    case 10: // See Blue presenter Video
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:8T5hfsPatiE"));
                        break;
                    case 13:
                    case 14: // BlueBabyMonitor
                        showPromotionVideo.setData(Uri.parse("vnd.youtube:bAMO7l-6O-M"));
                        break;

                    default: // No video for this app, nothing to open
                        return clickHandled;
                }
                // The vnd.youtube scheme URI carries the clip id chosen above.
                startActivity(showPromotionVideo); //Open youtube app
            } else if (pref.getKey().equals(CAT_SUPPORT_PREF_HELP)) { // Just
                // go
                // to
                // site
                // for
                // now
                Intent fromTo = new Intent(Intent.ACTION_VIEW);
                // A browsable VIEW intent opens this address in a browser.
                fromTo.setData(Uri.parse("http://help.example/"));
                fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(fromTo);
            } else if (pref.getKey().equals(CAT_DONATE_PREF_EMAIL)) { // Buy
                // full
                // version
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND with a recipient array in EXTRA_EMAIL prefills the "to" field of the
                // chosen mail app.
                sendMail.setType("plain/text");
                String[] sendTo = {"contact@mail.example"};
                sendMail.putExtra(Intent.EXTRA_EMAIL, sendTo);
                sendMail.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(sendMail);

            } else if (pref.getKey().equals(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD)) { //Buy - motion custom keyboard
                Intent fromTo = new Intent(Intent.ACTION_VIEW);
                // Opens the store details page for the keyboard package.
                fromTo.setData(Uri.parse("market://details?id=pt.teixeira.keyboard"));
                startActivity(fromTo);

            } else { //Click not handled
                // Unmatched keys return false so the framework applies its own default click
                // handling.
                clickHandled = false;
            }
            return clickHandled;
        }
    }
}

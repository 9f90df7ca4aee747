/*
 * Holds the shared vocabulary of a text protocol as compile-time constants: message sizes, a
 * version number, integer app identifiers, separators, control bytes, two-character device type
 * codes, one-character command letters, query and info codes and, grouped under Action, the
 * sub-codes that go with each command. Every nested class is a non-static inner class, but its
 * fields are static final constants, so callers read them as BlueServer.Command.MOUSE_MOVE without
 * any instance. Codes are unique only inside their own class; a character such as "+" means
 * different things in Mouse, Keyboard, MediaPlayer or Connection, so a reader must know which
 * group applies before decoding a sub-code.
 */
package pt.teixeira;

public class BlueServer {

	// Message sizes
	public static final int MESSAGE_SIZE_INFO_SERVER = 4;
	public static final int MESSAGE_SIZE_DATA_CLIENT = 10;
	
	// The latest supported server version
	public static final int BLUE_SERVER_LATEST_VERSION = 60;
	
	// App names
	public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME";
	/**
	 * Lite editions take the odd numbers 1 to 13 and each matching Pro edition the next even
	 * number, so Pro always equals its Lite value plus one, while 0 means no app.
	 */
	public static final int APP_NAME_NONE = 0;
	public static final int APP_NAME_BLUE_MOUSE_LITE = 1;
	public static final int APP_NAME_BLUE_MOUSE_PRO = 2;
	public static final int APP_NAME_BLUE_PAD_LITE = 3;
	public static final int APP_NAME_BLUE_PAD_PRO = 4;
	public static final int APP_NAME_BLUE_KEYBOARD_LITE = 5;
	public static final int APP_NAME_BLUE_KEYBOARD_PRO = 6;
	public static final int APP_NAME_BLUE_PLAYER_LITE = 7;
	public static final int APP_NAME_BLUE_PLAYER_PRO = 8;
	public static final int APP_NAME_BLUE_PRESENT_LITE = 9;
	public static final int APP_NAME_BLUE_PRESENT_PRO = 10;
	public static final int APP_NAME_BLUE_SCREENSHOT_LITE = 11;
	public static final int APP_NAME_BLUE_SCREENSHOT_PRO = 12;
	public static final int APP_NAME_BLUE_BABY_MONITOR_LITE = 13;
	public static final int APP_NAME_BLUE_BABY_MONITOR_PRO = 14;
	
	// String character separator
	public static final String CHARACTER_STRING_SEPARATOR = "\\*";
	/**
	 * Unlike the string separator above, which holds a backslash before the asterisk so that as a
	 * regular expression it matches a literal "*", this tilde has no special meaning in a regular
	 * expression and needs no escaping.
	 */
	public static final String CHARACTER_FILE_SEPARATOR = "~";
	
	// Ascii values for sending data
	public class AsciiValue {
		public static final byte NULL = (byte)0;
		public static final byte FS = (byte)34;
		/**
		 * 02 and 03 are octal literals, which equal 2 and 3 in decimal, so STX and ETX hold the
		 * byte values 2 and 3.
		 */
		public static final byte STX = (byte)02;
		public static final byte ETX = (byte)03;
		
	}
	
	// Device types
	public class DeviceType {	
		/**
		 * Each device type is a two-character string; 00 to 09 name single modes and 99 stands
		 * apart from that range for ALL_IN_ONE.
		 */
		public static final String NONE						= "00";
		public static final String MOUSE_FLOAT 				= "01";
		public static final String MOUSE_PAD 				= "02";
		public static final String MOUSE_COMBINED 			= "03";
		public static final String KEYBOARD_CONTROL 		= "04";
		public static final String MEDIA_CONTROL			= "05";
		public static final String PRESENTATION_CONTROL 	= "06";
		public static final String PICTURE_VIEW_CONTROL		= "07";
		public static final String SCREENSHOT_PICKER		= "08";
		public static final String BABY_MONITOR				= "09";
		
		public static final String ALL_IN_ONE				= "99";
	}
	
	//Command letters
	public class Command {
		/**
		 * Each command is a single character and all fifteen are distinct, so one character is
		 * enough to pick the command.
		 */
		public static final String VERIFY_VERSION 		= "V";	// Verify the connecting apps version
		public static final String CONNECT_BLUESERVER 	= "B";	// Connection from BlueMouse
		public static final String BABY_WATCHER			= "W";	// Baby monitoring app
		public static final String CLEAR_TO_SEND		= "R";	// Ready to receive data from the server
		public static final String MOUSE_MOVE 			= "M";
		public static final String PAD_MOVE 			= "P";
		public static final String POWER_POINT			= "A";
		public static final String MEDIA_PLAYER			= "S";
		public static final String BUTTON_CLICK 		= "C";
		public static final String FLING_GESTURE 		= "F";
		public static final String ZOOM					= "Z";
		public static final String DRAW_ON_SCREEN 		= "D";
		public static final String GET_SCREENSHOT 		= "G";
		public static final String KEY_PRESS 			= "K";
		public static final String QUERY_OR_INFO		= "Q";	// Query or info exchanged with the server


	}
	
	//Query/Info letters
	public class QueryOrInfoType {
		// Query type	
		public static final String QUERY_CLIENT_CONNECTION 				= "1";	// Get clients connection status
		/**
		 * Query and info codes share one single-character space in which every digit 0 to 9 and
		 * every letter A to T is used exactly once, so a new code must take a character outside
		 * that set.
		 */
		public static final String QUERY_SERVER_PERMISSON				= "0";	// Get if server is allowed to start
		public static final String QUERY_ROOT_FOLDERS					= "3";
		public static final String QUERY_SUB_FOLDERS					= "4";
		
		// Info type
		public static final String INFO_SERVER_DISCONNECTED				= "2";
		/**
		 * The codes named STARTED and ENDED come in pairs with different characters, so the
		 * opening marker of a block can be told from the closing one.
		 */
		public static final String INFO_SLIDES_STREAM_STARTED			= "5";
		public static final String INFO_SLIDES_STREAM_NEXT				= "6";
		public static final String INFO_SLIDES_STREAM_ENDED				= "7";
		public static final String INFO_SLIDE_COUNT_STARTED				= "8";
		public static final String INFO_SLIDE_COUNT_ENDED				= "9";
		public static final String INFO_SLIDES_NOTES_STARTED			= "D";
		public static final String INFO_SLIDES_NOTES_ENDED				= "E";
		public static final String INFO_SLIDES_COMMENTS_STARTED			= "F";
		public static final String INFO_SLIDES_COMMENTS_ENDED			= "G";
		public static final String INFO_TRACK_INFO_STARTED				= "M";
		public static final String INFO_TRACK_INFO_ENDED				= "N";
		public static final String INFO_TRACK_TIME_NOW_STARTED			= "K";
		public static final String INFO_TRACK_TIME_NOW_ENDED			= "L";
		public static final String INFO_AUTO_SLIDE_CHANGE_STARTED		= "A";
		public static final String INFO_AUTO_SLIDE_CHANGE_ENDED			= "B";
		public static final String INFO_AUTO_SHOW_FINISHED				= "C";	
		public static final String INFO_FILE_NOT_EXIST					= "I";	// File is not found in directory
		public static final String INFO_FILE_LOAD_FAIL					= "J";
		public static final String INFO_FILE_FINISHED_TRANSFER			= "H";
		
		// Blue Server versions
		public static final String INFO_BLUE_SERVER_VERSION_STARTED	= "S";
		public static final String INFO_BLUE_SERVER_VERSION_ENDED		= "T";
		
		// Screenshot
		public static final String INFO_SCREENSHOT_COMPLETED			= "Q";
		public static final String INFO_SCREENSHOT_FAILED				= "R";
		
		// Media player
		public static final String INFO_MEDIA_PLAYER_STATE_STARTED		= "O";
		public static final String INFO_MEDIA_PLAYER_STATE_ENDED		= "P";
	}
	
	/**
	 * Sub-codes are grouped by the feature they serve; the same characters recur across groups, so
	 * a code is only meaningful together with its group.
	 */
	public class Action{
		// Commands are grouped according to what they do
		
		public class BabyMonitor{
			public static final String INCOMING_CALL				= "C";
			public static final String INCOMING_SMS					= "M";
			public static final String SHOW_INCOMING_MESSAGE		= "S";
			public static final String BABY_CRYING					= "B";
			public static final String MONITOR_STARTED_BY_USER		= "D";
			public static final String MONITOR_ENDED_BY_USER		= "E";
			public static final String DEMO_VERSION_TIMEOUT			= "T";
			
			// Message info markers: start, add to buffer and end
			public static final String MESSAGE_INFO_START			= ">";
			/**
			 * The three markers, ">", "+" and "<", differ from every event letter and content
			 * digit in this class, so none of them can be confused with an event or a content tag.
			 */
			public static final String MESSAGE_INFO_ADD_TO_BUFFER	= "+";
			public static final String MESSAGE_INFO_END				= "<";
			
			// Number to identify this is msg content: 
			public static final String MESSAGE_CONTENT_TEXT			= "2";
			/**
			 * The digits 0, 1 and 2 tag content as number, sender or text; they are declared here
			 * out of numeric order.
			 */
			public static final String MESSAGE_CONTENT_NUMBER		= "0";
			public static final String MESSAGE_CONTENT_SENDER		= "1";
		}

		// Key strings
		public class Keyboard {
			
			/**
			 * KEY_UP and KEY_DOWN use "+" and "-", which no code in the key list below uses, so a
			 * press or release flag cannot be mistaken for a key.
			 */
			public static final String KEY_UP		= "+";
			public static final String KEY_DOWN		= "-";
			
			// Key list
			public static final String CHAR_TYPE_NORMAL					= "!";
			/**
			 * Within the key list "!" and "?" set the character type, and the remaining letters
			 * and digits are each used once, so adding a key means picking a character not yet
			 * taken here.
			 */
			public static final String CHAR_TYPE_SPECIAL				= "?";
			public static final String KEYCODE_BACKSPACE				= "B";
			public static final String KEYCODE_ENTER					= "E";
			public static final String KEYCODE_TAB						= "T";
			public static final String KEYCODE_ARROW_UP					= "U";
			public static final String KEYCODE_ARROW_LEFT				= "L";
			public static final String KEYCODE_ARROW_RIGHT				= "R";
			public static final String KEYCODE_ARROW_DOWN				= "D";
			public static final String KEYCODE_HOME						= "O";
			public static final String KEYCODE_END						= "N";
			public static final String KEYCODE_PAGE_UP					= "P";
			public static final String KEYCODE_PAGE_DOWN				= "G";
			public static final String KEYCODE_HELP						= "H";
			public static final String KEYCODE_BROWSER_BACK				= "9";
			public static final String KEYCODE_BROWSER_FORWARD			= "V";
			public static final String KEYCODE_BROWSER_REFRESH			= "W";
			public static final String KEYCODE_BROWSER_STOP				= "X";
			public static final String KEYCODE_BROWSER_SEARCH			= "Y";
			public static final String KEYCODE_BROWSER_FAVORITES		= "Z";
			
			public static final String KEYCODE_LAUNCH_MAIL				= "1";
			public static final String KEYCODE_LAUNCH_WEB				= "0";
			public static final String KEYCODE_LOCK_STATION				= "2";
			public static final String KEYCODE_SHUT_DOWN				= "3";
			public static final String KEYCODE_VOLUME_MUTE				= "4";
			public static final String KEYCODE_VOLUME_DOWN				= "5";
			public static final String KEYCODE_VOLUME_UP				= "6";
			public static final String KEYCODE_LAUNCH_FACEBOOK			= "7";
			public static final String KEYCODE_LAUNCH_TWITTER			= "8";
			public static final String KEYCODE_LAUNCH_LINKEDIN			= "A";
		}
		
		// Power Point strings
		public class PowerPoint {
			/**
			 * Codes in this class are the digits 0 to 9, the letters A to F, H, L and Z, and "+"
			 * and "-" for the pointer kind, each used once, so any one of them identifies a single
			 * action.
			 */
			public static final String OPEN_PP							= "1";
			public static final String START_SLIDE_SHOW					= "2";
			public static final String CLOSE_PP							= "0";
			public static final String NEXT_SLIDE_ACTION				= "3";
			public static final String PREVIOUS_SLIDE_ACTION			= "4";
			public static final String STOP_SLIDE_SHOW					= "5";
			public static final String GO_TO_SLIDE						= "6";
			public static final String GET_ROOT_FOLDER					= "7";
			public static final String GET_SUB_FOLDER					= "8";
			public static final String GET_PARENT_FOLDER				= "9";
			public static final String SET_FILE_PATH					= "F";
			public static final String GET_NEXT_STREAM					= "B";
			public static final String GET_SLIDES_STREAM				= "A";
			public static final String INK_CLEAR						= "E";
			public static final String POINTER_VISIBLE_STATE			= "C";
			public static final String POINTER_TYPE						= "D";
			public static final String IS_NORMAL_POINTER				= "+";
			public static final String IS_SPECIAL_POINTER				= "-";
			public static final String DEMO_MODE						= "Z";
			public static final String SET_PICTURE_QUALITY_HIGH			= "H";
			public static final String SET_PICTURE_QUALITY_LOW			= "L";
			
		}

		public class Mouse{
			/**
			 * BUTTON_DOWN and MOVE_NEGATIVE are both "-", and BUTTON_UP and MOVE_POSITIVE are both
			 * "+", so whether a sign means a button state or a direction depends on the command it
			 * comes with.
			 */
			public static final String BUTTON_DOWN				= "-";
			public static final String BUTTON_UP				= "+";	
			public static final String MOVE_NEGATIVE			= "-";
			public static final String MOVE_POSITIVE			= "+";
			public static final String LEFT_CLICK				= "L";	
			public static final String RIGHT_CLICK				= "R";
			public static final String MIDDLE_CLICK				= "M";
		}
		
		public class Screenshot{
			/**
			 * The cursor flag uses "+" and "-" and the capture mode uses "0" and "1", so the two
			 * settings never share a character.
			 */
			public static final String SHOW_CURSOR				= "+";
			public static final String HIDE_CURSOR				= "-";
			
			public static final String FULL_SCREEN				= "0";
			public static final String AREA_SELECTION			= "1";
		}
		
		public class MediaPlayer{
			// Volume commands
			public static final String VOLUME_MUTE				= "0";
			/**
			 * Volume and playback codes together use each digit 0 to 9 exactly once.
			 */
			public static final String VOLUME_DOWN				= "1";
			public static final String VOLUME_UP				= "2";
			
			// Playback commands
			public static final String MEDIA_NEXT				= "3";
			public static final String MEDIA_PREVIOUS			= "4";
			public static final String MEDIA_STOP				= "5";	//Stop
			public static final String MEDIA_PLAY				= "6";	//Play
			public static final String MEDIA_PAUSE				= "7";	//Pause
			public static final String PLAYLIST_ITEM_SELECTED	= "8";	//Player, plays the file clicked in the play-list
			public static final String CHANGE_TIME				= "9";	//Seek-Bar
			
			// Repository commands
			public static final String GET_ROOT_FOLDER			= "C";
			/**
			 * These folder codes are letters, while the slide group uses the digits 7, 8 and 9 for
			 * its root, sub and parent folder actions, so the two sets are not interchangeable.
			 */
			public static final String GET_SUB_FOLDER			= "D";
			public static final String GET_PARENT_FOLDER		= "E";
			public static final String GET_PLAYLIST_INFO		= "I";
			
			public static final String SET_MEDIA_URL			= "F";
			
			public static final String SET_FULL_SCREEN_MODE		= "G";
			public static final String SET_AUTO_START_MODE		= "H";
			
			// Directions
			public static final String DIRECTION_CW				= "+";
			/**
			 * "+" and "-" serve direction, full screen, mute and auto start alike, so the setting
			 * being changed must come from the code that goes with it, such as
			 * SET_FULL_SCREEN_MODE or SET_AUTO_START_MODE.
			 */
			public static final String DIRECTION_CCW			= "-";
			
			public static final String FULL_SCREEN_ON			= "+";
			public static final String FULL_SCREEN_OFF			= "-";
			public static final String MUTE_ON					= "+";
			public static final String MUTE_OFF					= "-";
			public static final String AUTO_START_ON			= "+";
			public static final String AUTO_START_OFF			= "-";
		}
		
		
		public class Connection {
			/**
			 * "+" goes online and "-" goes offline, the same plus-for-on and minus-for-off pattern
			 * used by the media player flags.
			 */
			public static final String GO_ONLINE				= "+";
			public static final String GO_OFFLINE				= "-";
		}
		
		public class WindowsOS {
			/**
			 * Zoom direction follows the same sign pattern: "+" zooms in and "-" zooms out.
			 */
			public static final String ZOOM_IN					= "+";
			public static final String ZOOM_OUT					= "-";
		}
	}
	
	
}

package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in corrections of the host: shadows that make Robolectric behave as a phone where its own
 * do not. src/test/resources/robolectric.properties applies them to every run.
 */
public class PhoneShadows {
	/**
	 * Robolectric's TabActivity, TabHost and TabSpec shadows hand out a detached TabHost whose tabs
	 * hold no views. These replace them and implement nothing, so Android's real tabs are built
	 * from the layout; shadowOf((Activity)tabActivity) gives its ShadowActivity.
	 */
	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHosts extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecs {
	}

	/**
	 * A phone parcels an intent when an activity is started, so its list extras are copies;
	 * Robolectric keeps the caller's list, which the caller may clear next.
	 */
	@Implements(Intent.class)
	public static class Intents {
		@RealObject Intent mIntent;

		@Implementation
		protected Intent putStringArrayListExtra(String name, ArrayList<String> value) {
			return reflector(IntentReflector.class, mIntent).putStringArrayListExtra(name, new ArrayList<String>(value));
		}

		@ForType(Intent.class)
		interface IntentReflector {
			@Direct
			Intent putStringArrayListExtra(String name, ArrayList<String> value);
		}
	}
}

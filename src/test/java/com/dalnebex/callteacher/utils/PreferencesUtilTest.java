/*
 * Checks the theme colour and selector stored by PreferencesUtil. Before any set, the getters
 * return the theme_color resource and the orange home-menu selector. After a set, the values sit
 * as ints under fixed keys of the userInform preferences file, and the getters return them.
 */
package com.dalnebex.callteacher.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnebex.callteacher.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilTest {

	@Test
	public void themeValuesFallBackThenLiveInUserInform() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(c.getResources().getColor(R.color.theme_color), PreferencesUtil.getThemeColor(c));
		assertEquals(R.drawable.selector_home_menu_orange, PreferencesUtil.getThemeSelector(c));

		PreferencesUtil.setThemeColor(0xFF00AA00, c);
		// The selector id plus one only has to differ from the default, and it is stored as an int
		// without being loaded as a drawable.
		PreferencesUtil.setThemeSelector(R.drawable.selector_home_menu_orange + 1, c);
		// The logout screens read and keep the theme under these keys of the userInform file.
		SharedPreferences pref = c.getSharedPreferences("userInform", Context.MODE_PRIVATE);
		// The getInt default of 0 would show up if the key were missing.
		assertEquals(0xFF00AA00, pref.getInt("PREF_KEY_THEME_COLOR", 0));
		assertEquals(R.drawable.selector_home_menu_orange + 1, pref.getInt("PREF_KEY_THEME_SELECTOR", 0));
		assertEquals(0xFF00AA00, PreferencesUtil.getThemeColor(c));
		assertEquals(R.drawable.selector_home_menu_orange + 1, PreferencesUtil.getThemeSelector(c));
	}
}

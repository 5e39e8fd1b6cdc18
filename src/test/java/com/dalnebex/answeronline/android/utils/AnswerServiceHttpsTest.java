package com.dalnebex.answeronline.android.utils;

import static org.junit.Assert.assertNull;

import com.dalnebex.callteacher.AppHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's requests that the whiteboard's rating window makes (GET qa/balance). */
@RunWith(RobolectricTestRunner.class)
public class AnswerServiceHttpsTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void anAnswerTheServerDoesNotHoldHasNoAnswerTime() {
		// the rating window asks with the finished answer's id; the server answers 404 答疑不存在
		Map<String, String> params = new HashMap<String, String>();
		params.put("answerId", "999999");
		assertNull(AnswerServiceHttps.getAnswerTime(RuntimeEnvironment.getApplication(), params));
	}
}

package com.pelderix.android.utils;

import android.annotation.SuppressLint;

import com.pelderix.joyride.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ABTestUtil {
	private static final String AB_TEST_FILE = "ab.properties";
	private static Properties currentABTests = null;
	private static final String COMMENT = "Auto generated file -- Do Not Edit.";

	public static synchronized void updateCurrentABTests(JSONObject abTests) {
		if (abTests != null) {
			Properties prop = getCurrentABTests();
			prop.clear();
			Iterator<String> itr = abTests.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				try {
					Object data = abTests.get(key);
					prop.setProperty(key, data.toString());
				} catch (JSONException e) {
				}
			}
			FileOutputStream fos = null;
			try {
				File f = Util.getExternalFile(AB_TEST_FILE);
				fos = new FileOutputStream(f);
				currentABTests.store(fos, COMMENT);
			} catch (IOException e) {
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	public static synchronized boolean isEnabled(String... testNames) {
		boolean result = false;
		Properties prop = getCurrentABTests();
		for (String test : testNames) {
			if (prop.getProperty(test) != null) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static synchronized JSONObject getTestData(String testName) {
		Properties prop = getCurrentABTests();
		JSONObject data = null;
		if (prop.getProperty(testName) != null) {
			try {
				data = new JSONObject(prop.getProperty(testName));
			} catch (JSONException e) {
			}
		}
		return data;
	}

	private static Properties getCurrentABTests() {
		if (currentABTests == null) {
			currentABTests = new Properties();
			FileInputStream fis = null;
			try {
				File f = Util.getExternalFile(AB_TEST_FILE);
				fis = new FileInputStream(f);
				currentABTests.load(fis);
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		return currentABTests;
	}
}

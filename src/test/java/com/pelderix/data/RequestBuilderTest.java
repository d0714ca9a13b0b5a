/*
 * Tests how RequestBuilder turns a path and params into a Volley request. A :name placeholder
 * takes the param of that name, GET puts the remaining params in the query string, and POST and
 * PUT put them in a JSON body. A placeholder without a param stays as it is, and decimals get a
 * fixed number of places with a point in any default locale.
 */
package com.pelderix.data;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

	@Test
	public void fillsPathParamsAndPutsGetParamsInQueryButPostParamsInBody() throws Exception {
		Request<JSONObject> get = new RequestBuilder("http://host").setPath("/api/shows/:id")
				.setParam("id", 7).setParam("all", true).build();
		assertEquals("http://host/api/shows/7?all=true", get.getUrl());

		Request<JSONObject> post = new RequestBuilder("http://host")
				.setPath("/api/shows/:id/subscription", RequestBuilder.Method.POST)
				.setParam("id", 7).setParam("via", "search").build();
		assertEquals("http://host/api/shows/7/subscription", post.getUrl());
		// For POST the leftover param goes into the JSON body, not the url.
		assertEquals("{\"via\":\"search\"}", new String(post.getBody(), "UTF-8"));
	}

	@Test
	public void keepsPlaceholderWithoutParamAndFormatsDecimals() throws Exception {
		Request<JSONObject> put = new RequestBuilder("http://host")
				.setPath("/api/tracks/:id/listen", RequestBuilder.Method.PUT)
				.setParam("progress", 0.123456, 2).build();
		// With no id param, :id stays in the url.
		assertEquals("http://host/api/tracks/:id/listen", put.getUrl());
		assertEquals("0.12", new JSONObject(new String(put.getBody(), "UTF-8")).getString("progress"));
	}

	@Test
	public void decimalsTakeAPointWhereTheLocaleWritesAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// Germany's locale writes 0,50, yet the request must still carry 0.50.
		Locale.setDefault(Locale.GERMANY);
		try {
			Request<JSONObject> get = new RequestBuilder("http://host").setPath("/api/tracks")
					.setParam("progress", 0.5, 2).build();
			assertEquals("http://host/api/tracks?progress=0.50", get.getUrl());
		} finally {
			// The locale is restored so later tests in the JVM keep theirs.
			Locale.setDefault(locale);
		}
	}
}

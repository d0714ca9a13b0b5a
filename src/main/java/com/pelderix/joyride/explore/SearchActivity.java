/*
 * Runs a search screen where typed text of three or more characters fetches suggestions into a
 * popup under the box. Pressing search, choosing a suggestion or speaking a query calls search.
 * search writes the query back into the box with the text watcher detached, swaps the top-search
 * fragment for a result fragment, and asks the data layer for results, keeping the returned key.
 * When a ShowListUpdatedEvent with that key arrives, the results are read from the data layer and
 * handed to the result fragment.
 */
package com.pelderix.joyride.explore;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelderix.android.BTActivity;
import com.pelderix.data.Backend;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.explore.fragments.SearchResultFragment;
import com.pelderix.joyride.explore.fragments.TopSearchFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search activity shows a search box to allow the user to type or speak any search query. As
 * the user types, we show suggestions just below the search box as a dropdown. Top searches are
 * shown until a search is made, then the search results are displayed.
 */
public class SearchActivity extends PlayerActivity {
    /**
     * Intent extra: when true, voice recognition starts from onCreate and onResume does not open
     * the keyboard.
     */
    public static final String EXTRA_USE_VOICE = "extra_use_voice";

    @InjectView(R.id.search_input_box)
    protected EditText searchBox;

    @InjectView(R.id.search_input_voice)
    protected ImageButton voiceButton;

    @InjectView(R.id.search_input_clear)
    protected ImageButton clearButton;

    private TopSearchFragment topSearchFragment;
    private SearchResultFragment resultFragment;

    private ListPopupWindow suggestWindow;
    private ArrayAdapter<String> suggestAdapter;

    /**
     * queryKey is the data-layer key of the latest search. sentQuery is that search's text, which
     * the watcher compares against so that the query written back into the box does not fetch
     * suggestions.
     */
    private String queryKey;
    private String sentQuery;

    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's reply.
     */
    private static final int REQUEST_VOICE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(BTActivity.ActivityType.ALWAYS_ON);
        setContentView(R.layout.activity_search);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search and consumes the event; other
                // actions return false so they get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    hideSuggestions();
                    search(v.getText().toString(), "search_typed");
                    return true;
                }
                return false;
            }
        });
        // The adapter outlives the popup: onResume builds a new ListPopupWindow around it each
        // time.
        suggestAdapter = new ArrayAdapter<String>(this, R.layout.item_suggest, R.id.item_suggest);
        if (getIntent().getBooleanExtra(EXTRA_USE_VOICE, false)) {
            addByVoice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0 for both animations turns off the transition; onPause does the same.
        overridePendingTransition(0, 0);

        if (topSearchFragment == null) {
            // The top-search fragment is added 50 ms later through the box's message queue. The
            // runner sets topSearchFragment, so later resumes skip this step.
            searchBox.postDelayed(addFragmentRunner, 50);
        }

        // The watcher and popup are attached here and removed in onPause, so suggestions run only
        // while resumed. A voice search's reply, taken while paused, has attached the watcher
        // already, so it is removed first to be attached once.
        searchBox.removeTextChangedListener(searchWatcher);
        searchBox.addTextChangedListener(searchWatcher);
        // onPause nulls suggestWindow, so showSuggestions and hideSuggestions check for null when
        // a response arrives late.
        suggestWindow = new ListPopupWindow(this);
        suggestWindow.setAnchorView(searchBox);
        suggestWindow.setAdapter(suggestAdapter);
        suggestWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSuggestions();
                hideKeyboard();

                String item = suggestAdapter.getItem(position);
                search(item, "search_suggest");
            }
        });
        // The keyboard opens only before any search has been made, and only when the activity was
        // not opened for voice input.
        if (resultFragment == null && !getIntent().getBooleanExtra(EXTRA_USE_VOICE, false)) {
            showKeyboard(searchBox);
        }
    }

    private Runnable addFragmentRunner = new Runnable() {
        @Override
        public void run() {
            try {
                topSearchFragment = new TopSearchFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.search_result, topSearchFragment, "top_searches");
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        searchBox.removeTextChangedListener(searchWatcher);
        hideSuggestions();
        // With the popup dropped, a suggestion response that arrives after pausing fills the
        // adapter but shows nothing.
        suggestWindow = null;
        hideKeyboard();
        overridePendingTransition(0, 0);
    }

    public void onEventMainThread(ShowListUpdatedEvent event) {
        clearButton.requestFocus();
        // Only the latest search's key refreshes the results, so a list for an earlier query is
        // ignored. queryKey is set only by search, which first creates resultFragment, so a match
        // means the fragment exists.
        if (event.key.equals(queryKey)) {
            List<Show> results = App.getInstance().getDataLayer().getSearchResult(queryKey).getShows();
            resultFragment.setResults(results);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice reply is handled here; other requests and cancelled recognition
        // go to the parent.
        if (requestCode == REQUEST_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer lists its matches best first, so the first one is used.
            String bestMatch = matches.get(0);
            searchBox.setText(bestMatch);
            search(bestMatch, "search_voice");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.search_input_voice)
    protected void addByVoice() {
        hideSuggestions();
        hideKeyboard();
        voiceButton.requestFocus();
        // Playback is paused so it does not run during speech input.
        App.getInstance().getPlayer().pause();
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.label_voice_search));
        startActivityForResult(i, REQUEST_VOICE);
    }

    @OnClick(R.id.search_back)
    protected void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.search_input_clear)
    protected void onClearSearch() {
        // Emptying the box fires the watcher while resumed, which shows the voice button and hides
        // the clear button.
        searchBox.setText("");
        showKeyboard(searchBox);
    }

    protected void fetchSuggestions(String text) {
        Backend backend = App.getInstance().getBackend();
        try {
            // The partial text is URL-encoded before it is set as a parameter, so "rock music" is
            // sent as "rock+music".
            text = URLEncoder.encode(text, "utf-8");
            RequestBuilder rb = backend.getRequestBuilder()
                    .setPath("/api/search/suggest")
                    .setParam("partial", text)
                    .setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideSuggestions();
                        }
                    })
                    .setListener(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing or non-array suggest field gives null and so an empty
                            // list. An empty list hides the popup instead of showing an empty one.
                            JSONArray res = response.optJSONArray("suggest");
                            List<String> suggestions = new ArrayList<>();
                            if (res != null) {
                                for (int i = 0; i < res.length(); i++) {
                                    suggestions.add(res.optString(i));
                                }
                            }
                            if (suggestions.isEmpty()) {
                                hideSuggestions();
                            } else {
                                showSuggestions(suggestions);
                            }
                        }
                    });
            backend.execute(rb);
        } catch (UnsupportedEncodingException e) {
            hideSuggestions();
        }
    }

    protected void showSuggestions(List<String> suggestions) {
        suggestAdapter.clear();
        suggestAdapter.addAll(suggestions);
        if (suggestWindow != null) {
            suggestWindow.show();
        }
    }

    protected void hideSuggestions() {
        if (suggestWindow != null) {
            suggestWindow.dismiss();
        }
    }

    /**
     * The Text watcher that toggles the voice and clear buttons and fetches search suggestions
     * from the server whenever the text changes and is at least three characters long.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (text.isEmpty()) {
                voiceButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
            } else {
                voiceButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                // Example: typing r and then ro leaves suggestions hidden, while roc sends a
                // request. Text equal to sentQuery, the last searched query, sends none.
                if (text.length() >= 3 && !text.equals(sentQuery)) {
                    fetchSuggestions(text);
                } else {
                    hideSuggestions();
                }
            }
        }
    };

    private void search(String query, String searchMethod) {
        // The watcher is detached while the query is written into the box, so that change neither
        // toggles the buttons nor fetches suggestions. It is attached again at the end.
        searchBox.removeTextChangedListener(searchWatcher);
        searchBox.setText(query);

        if (resultFragment == null) {
            resultFragment = new SearchResultFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace removes the top-search fragment from the container, and the result fragment
            // is kept for later searches.
            ft.replace(R.id.search_result, resultFragment, "search_result");
            ft.commitAllowingStateLoss();
        }
        // Results stay cleared until the ShowListUpdatedEvent for the new key arrives.
        resultFragment.setResults(null); // remove any previously set results

        // returns a key for our data layer, matched against ShowListUpdatedEvent keys
        queryKey = App.getInstance().getDataLayer().search(query, searchMethod);
        sentQuery = query;
        searchBox.addTextChangedListener(searchWatcher);
    }
}

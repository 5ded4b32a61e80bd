/*
 * Supplies an action-bar search field that highlights matches in a WebView. onCreateActionView
 * inflates the field, its next and previous buttons and the match counter. It must run before any
 * typing, because the query listener and the find callback both use those views. Each text change
 * calls findAll, which registers a find listener and starts an asynchronous search, and that
 * listener then sets the counter and button states.
 */
package com.quasato.apps.webd.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quasato.apps.webd.R;

import java.util.Locale;

/**
 * An action provider encapsulating a web view search. It fires search off and calls web view method
 * to highlight all matching words.
 *
 */
public class FindInPageProvider extends ActionProvider {
    private final String TAG = FindInPageProvider.class.getSimpleName();
    private final SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        // Returning false lets the SearchView perform its default close handling.
        @Override
        public boolean onClose() {
            return false;
        }
    };
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // Buttons are enabled as soon as text exists, and the find callback may disable them again
        // once it knows the match count.
        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText.length() > 0) {
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
                previousButton.setEnabled(false);
            }
            if (webView != null) {
                if (newText.length() > 0) {
                    findAll(newText);
                } else {
                    // An empty query removes highlights and hides the counter instead of
                    // searching.
                    webView.clearMatches();
                    matchCount.setVisibility(View.GONE);
                }
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };
    Context mContext;
    WebView webView;
    private View nextButton;
    private View previousButton;
    TextView matchCount;

    public FindInPageProvider(Context context, WebView webView) {
        super(context);

        mContext = context;
        this.webView = webView;
    }

    /**
     * Replaces the WebView's single find listener on every call, so only the newest listener
     * updates the counter.
     */
    public void findAll(final String word) {

        webView.setFindListener(new WebView.FindListener() {

            @Override
            @SuppressLint("DefaultLocale")
            public void onFindResultReceived(int activeOrdinal,
                                             int matchesFound, boolean isDoneCounting) {
                // Partial counts are ignored; only the final count changes the views.
                if (isDoneCounting) {
                    if (matchesFound == 1) {
                        matchCount.setText("1 match");
                        nextButton.setEnabled(false);
                        previousButton.setEnabled(false);
                    } else if (matchesFound > 1) {
                        // activeOrdinal is zero-based, so the first of five matches shows 1/5.
                        matchCount
                                .setText(String.format("%d/%d",
                                        activeOrdinal + 1, matchesFound)
                                        .toLowerCase(Locale.US));
                        nextButton.setEnabled(true);
                        previousButton.setEnabled(true);
                    } else {
                        matchCount.setText("0/0");
                        nextButton.setEnabled(false);
                        previousButton.setEnabled(false);
                    }
                    matchCount.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.findAllAsync(word);
    }

    @Override
    public View onCreateActionView() {
        View view = View.inflate(mContext, R.layout.find_in_payload, null);
        nextButton = view.findViewById(R.id.next);
        previousButton = view.findViewById(R.id.previous);
        matchCount = (TextView) view.findViewById(R.id.match);

        SearchView searchView = (SearchView) view.findViewById(R.id.search_payload);

        // Looks up the support SearchView's inner text field by its library id so the typed text
        // can be made white.
        EditText searchInput = (EditText) searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(mContext.getResources().getColor(android.R.color.white));
        searchView.setQueryHint("Search data");
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnCloseListener(closeListener);
        // Expanded at once and allowed the full width of the action bar, with the submit button
        // hidden because results update as the user types.
        searchView.setIconified(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        searchView.setSubmitButtonEnabled(false);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    // true searches forward and false searches backward; the WebView moves the
                    // active match and reports it through the find listener.
                    webView.findNext(true);
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.findNext(false);
                }
            }
        });
        return view;
    }

    @Override
    public boolean overridesItemVisibility() {
        // Returning true makes the menu ask this provider's isVisible for the item's visibility.
        return true;
    }


}

/*
 * Shows one captured HTTP exchange across five tabs (overview, contents, params, cookies, stats),
 * loading the row for selectedEntryId through a CursorLoader with id 3. When the load finishes,
 * bindCursor clears every view and then runs showOverview, showContent, showParams, showCookies,
 * showSizes and showTiming on the same cursor. Each of these reads columns by their index in
 * CursorColumns.PROJECTION, and each is guarded so that a failure leaves only its own section
 * blank. The selected entry is a static field shared by all instances, while the selected tab is
 * kept in the saved state, and onCreate restores both before onCreateView selects the tab.
 * Collapsible sections switch between the more and less icons picked for the theme, and the two
 * body buttons hand the entry id and side to the hosting activity.
 */
package com.quasato.apps.webd.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasato.apps.webd.DataViewActivity;
import com.quasato.apps.webd.R;
import com.quasato.apps.webd.provider.ProviderContract;
import com.quasato.apps.webd.utils.DisplayUtils;
import com.quasato.apps.webd.utils.FileUtils;
import com.quasato.apps.webd.utils.Logger;
import com.quasato.apps.webd.utils.UrlUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display fragment for showing the details of a HTTP communication.
 * */
public class DetailsFragment extends Fragment  implements
		LoaderManager.LoaderCallbacks, TabLayout.OnTabSelectedListener, View.OnClickListener {

	String TAG = "DetailsFragment";
	/**
	 * Position of the visible tab; saved under selectedTabKey and reapplied in onCreateView.
	 */
	int selectedTab = 0;
	/**
	 * These indexes must follow the order in which onCreateView adds the tabs, because showTab
	 * compares them with TabLayout positions.
	 */
	int overviewTab = 0;
	int contentsTab = 1;
	int paramsTab = 2;
	int cookiesTab = 3;
	int statsTab = 4;
	int tabCount = 5;
	String entryIdKey = "entry_id";
	String selectedTabKey = "selected_tab";

	/**
	 * Static, so the chosen entry outlives the fragment instance and is shared by all instances;
	 * "-1" means nothing is selected and stops onActivityCreated from starting the loader.
	 */
	static String selectedEntryId = "-1";

	TabLayout tabLayout;

	TextView overviewView;
	TextView paramsView;

	LinearLayout statsView;
	LinearLayout contentView;
	LinearLayout cookiesView;

	TextView requestHeadersText;
	TextView responseHeadersText;
	TextView requestCookiesText;
	TextView responseCookiesText;

	TextView requestHeadersTitle;
	TextView responseHeadersTitle;

	FrameLayout sizeToggle;
	FrameLayout timingToggle;
	FrameLayout responseHeadersToggle;
	FrameLayout requestHeadersToggle;
	FrameLayout responseCookiesToggle;
	FrameLayout requestCookiesToggle;

	ImageView sizeToggleIcon;
	ImageView timingToggleIcon;
	ImageView requestHeadersIcon;
	ImageView responseHeadersIcon;
	ImageView requestCookiesIcon;
	ImageView responseCookiesIcon;

	Drawable lessIcon;
	Drawable moreIcon;

	TextView timingText;
	TextView sizeText;
	TextView requestCookieHeader;
	TextView responseCookieHeader;

	boolean darkTheme;
	TextView requestFilePath;
	TextView responseFilePath;

	Button displayRequestBodyButton;
	Button displayResponseContentButton;

	/**
	 * Column order matters: the show methods read by index, so 0 is is_secured, 10 and 11 are the
	 * header texts, 13 to 19 are the timings and 20 is error_code. Inserting a column shifts every
	 * index after it.
	 */
	public static interface CursorColumns {
		public static final String[] PROJECTION = { 
			"is_secured", 
			"ssl",
			"client_data_resource_path", 
			"server_data_resource_path",
			"client_data_type", 
			"server_data_type", 
			"client_data_contenttype_code",
			"server_data_contenttype_code", 
			"upload_size",
			"download_size", 
			"request_headers",
			"response_headers", 
			"remote_address", 
			"latency",
			"request_start_time",
			"request_end_time",
			"response_start_time",
			"response_end_time",
			"connection_time",
			"handshake_time",
			"error_code" 
		};
	}

	/**
	 * Each pattern matches from the start of every line up to and including the first ':' or '='
	 * (lazy, MULTILINE), which setHighlightedText colours as the name part.
	 */
	private Pattern colonPattern = Pattern.compile("(^.+?\\:)", Pattern.MULTILINE);
	private Pattern paramPattern = Pattern.compile("(^.+?\\=)", Pattern.MULTILINE);
	private Pattern cookiePattern = Pattern.compile("(^.+?\\=)", Pattern.MULTILINE);

	/**
	 * Implemented by the host activity to open a captured body; side is
	 * DataViewActivity.requestSide or DataViewActivity.responseSide.
	 */
	public interface DataViewListener {
		public void onDataRequested(String id, int side);
	}

	/**
	 * Does nothing until onAttach replaces it with the activity.
	 */
	DataViewListener listener = new DataViewListener() {
		@Override
		public void onDataRequested(String id, int side) {
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement DataViewListener; any other activity makes attachment fail with
		// ClassCastException.
		if (activity instanceof DataViewListener) {
			this.listener = (DataViewListener) activity;
		} else {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The theme flag is read here, before onCreateView, which uses it to pick the light or
		// dark expand icons.
		darkTheme = sharedPref
				.getBoolean("theme", false);

		// Restores the entry and tab saved by onSaveInstanceState; without a saved state the
		// static entry id is left as it is.
		if (savedInstanceState != null) {
			selectedEntryId = savedInstanceState
					.getString(entryIdKey);
			selectedTab = savedInstanceState.getInt(selectedTabKey, 0);
		}
	}

	/**
	 * Resets every text that bindCursor fills and hides the path labels and body buttons, so a new
	 * entry or a failed section never shows values from the previous one.
	 */
	public void clearViews() {

		paramsView.setText("");
		timingText.setText("");
		overviewView.setText("");
		sizeText.setText("");

		requestHeadersText.setText("");
		responseHeadersText.setText("");
		requestCookiesText.setText("");
		responseCookiesText.setText("");

		requestCookieHeader.setText("Request cookies");
		responseCookieHeader.setText("Response cookies");

		requestFilePath.setVisibility(View.GONE);
		responseFilePath.setVisibility(View.GONE);

		displayRequestBodyButton.setVisibility(View.GONE);
		displayResponseContentButton.setVisibility(View.GONE);

	}

	/**
	 * Formats an epoch-millisecond value as clock time in the default time zone; zero or a
	 * negative value means the stamp was not recorded, and it shows as "-".
	 */
	public String formatTime(long time) {
		if (time <= 0) {
			return "-";
		} else {
			Date d = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
			return sdf.format(d);
		}
	}

	/**
	 * Builds the timing block from the cursor's nanosecond stamps, converted to milliseconds by
	 * truncation: 1,500,900,000 ns becomes 1500 ms. Connection and handshake times are passed to
	 * DisplayUtils.formatDuration as stored.
	 */
	private void showTiming(Cursor c) {

		StringBuilder sb = new StringBuilder();

		long startTime = c.getLong(14);
		long endTime = c.getLong(15);
		long rStart = c.getLong(16);
		long rEnd = c.getLong(17);
		long latency = c.getLong(13);

		long sTimeMillis = TimeUnit.MILLISECONDS.convert(startTime,
				TimeUnit.NANOSECONDS);
		long eTimeMillis = TimeUnit.MILLISECONDS.convert(endTime,
				TimeUnit.NANOSECONDS);
		long rStartMillis = TimeUnit.MILLISECONDS.convert(rStart,
				TimeUnit.NANOSECONDS);
		long rEndMillis = TimeUnit.MILLISECONDS.convert(rEnd,
				TimeUnit.NANOSECONDS);
		long latencyMillis = TimeUnit.MILLISECONDS.convert(latency,
				TimeUnit.NANOSECONDS);

		long connectionTime = c.getLong(18);
		long handShakeTime = c.getLong(19);

		String request = DisplayUtils.formatDuration(eTimeMillis
				- sTimeMillis);
		String response = DisplayUtils.formatDuration(rEndMillis
				- rStartMillis);
		String latencyText = DisplayUtils
				.formatDuration(latencyMillis);

		// A "-" from formatDuration while both stamps are present is shown as 0ms, so a
		// zero-length phase is not confused with one that was never recorded.
		if (request.equals("-") && sTimeMillis != 0
				&& eTimeMillis != 0) {
			request = "0ms";
		}

		if (response.equals("-") && rStartMillis != 0
				&& rEndMillis != 0) {
			response = "0ms";
		}

		// Checks the raw nanosecond column, so a latency that truncated to 0 ms but was recorded
		// still reads 0ms.
		if (latencyText.equals("-") && c.getLong(13) != 0) {
			latencyText = "0ms";
		}

		// Each label is padded to 20 characters so the values start in one column when the text is
		// shown in a fixed-width font.
		sb.append("Connection          "
				+ DisplayUtils.formatDuration(connectionTime)).append(
						"\n");
		sb.append("Handshake           "
				+ DisplayUtils.formatDuration(handShakeTime)).append(
						"\n");

		sb.append("Request start time  " + formatTime(sTimeMillis)).append(
				"\n");
		sb.append("Request end time    " + formatTime(eTimeMillis)).append(
				"\n");

		sb.append("Response start time " + formatTime(rStartMillis)).append(
				"\n");
		sb.append("Response end time   " + formatTime(rEndMillis)).append(
				"\n");

		sb.append("Latency             " + latencyText).append(
				"\n");
		sb.append("Request             " + request).append("\n");
		sb.append("Response            " + response);

		String s = sb.toString();
		timingText.setText(s);
	}

	/**
	 * Lists cookies from the Cookie request headers and Set-Cookie response headers with one
	 * attribute per line, and puts the count into the section titles.
	 */
	private void showCookies(String requestHeaders, String responseHeaders) {

		// Regex for ';'. Since findHeaderValues has already removed the spaces, "a=1; b=2" becomes
		// "a=1;b=2" and then "a=1\nb=2".
		String stripSpaces = "\\;";

		String request = "";
		String response = "";

		if (requestHeaders != null) {
			// Drops the request line so that it is not read as a header; a text without "\r\n"
			// makes substring throw, and bindCursor swallows that.
			requestHeaders = requestHeaders
					.substring(requestHeaders.indexOf("\r\n"))
					.trim();
			List<String> a = findHeaderValues("cookie", requestHeaders,
					true);
			int len = a.size();

			if (len > 0) {
				requestCookieHeader.setText("Request cookies (" + len + ")");
				// A single cookie is shown bare; several cookies each get a "Cookie n" heading,
				// numbered from 1.
				if (len == 1) {
					request = a.get(0);
					request = request.replaceAll(stripSpaces,
							"\n");
				} else {
					for (int i = 0; i < len; i++) {
						request += "\n" + "Cookie " + (i + 1)
								+ "\n" + "\n";
						String s = a.get(i);
						request += s.replaceAll(stripSpaces, "\n")
								+ "\n";
					}
				}
			} else {
				requestCookieHeader.setText("Request cookies");
				request = "";
			}
		}

		if (responseHeaders != null) {
			responseHeaders = responseHeaders.substring(
					responseHeaders.indexOf("\r\n")).trim();
			List<String> a = findHeaderValues("set-cookie",
					responseHeaders, true);
			int len = a.size();

			if (len > 0) {
				responseCookieHeader
						.setText("Response cookies (" + len + ")");
				if (len == 1) {
					response = a.get(0);
					response = response.replaceAll(stripSpaces,
							"\n");
				} else {
					response = "";
					for (int i = 0; i < len; i++) {
						response += "\n" + "Cookie " + (i + 1)
								+ "\n" + "\n";
						String s = a.get(i);
						response += s.replaceAll(stripSpaces,
								"\n") + "\n";
					}
				}
			} else {
				responseCookieHeader
						.setText("Response cookies");
				response = "";
			}
		}

		// Runs even when a side's headers were null, which leaves that text empty.
		setHighlightedText(requestCookiesText, request,
				cookiePattern.matcher(request));
		setHighlightedText(responseCookiesText, response,
				cookiePattern.matcher(response));

		requestCookiesIcon.setImageDrawable(lessIcon);
		responseCookiesIcon.setImageDrawable(lessIcon);
	}

	/**
	 * Header sizes are the character counts of the stored header texts, while body sizes come from
	 * upload_size and download_size. For example, 200 and 300 header characters with 1000 and 5000
	 * body bytes give a total of 6500.
	 */
	private void showSizes(Cursor c, String requestHeaders,
			String responseHeaders) {

		StringBuilder sb = new StringBuilder();

		int ul = c.getInt(8);
		int dl = c.getInt(9);

		int rhsize = 0;
		if (requestHeaders != null) {
			rhsize = requestHeaders.length();
		}

		int resHeadSize = 0;
		if (responseHeaders != null) {
			resHeadSize = responseHeaders.length();
		}

		int total = rhsize + resHeadSize + ul + dl;

		sb.append(
				"Request header      "
						+ DisplayUtils.formatByteCount(rhsize, true)).append(
				"\n");
		sb.append(
				"Response header     "
						+ DisplayUtils.formatByteCount(resHeadSize, true))
				.append("\n");
		sb.append(
				"Request body        "
						+ DisplayUtils.formatByteCount(ul, true)).append(
				"\n");
		sb.append(
				"Response content    "
						+ DisplayUtils.formatByteCount(dl, true)).append(
				"\n");
		sb.append(
				"Total               "
						+ DisplayUtils.formatByteCount(total, true));

		String s = sb.toString();
		sizeText.setText(s);
	}

	/**
	 * Fills the Contents tab with the header texts (minus their first line), highlighted up to
	 * each colon. For each body it shows either a display button, when FileUtils.isTextual accepts
	 * the type, or the file path. Nothing here runs when the request headers are null, because the
	 * response part is nested inside that check.
	 */
	private void showContent(Cursor c, String requestHeaders,
			String responseHeaders) {

		String requestBodyFilePath = c.getString(2);
		String responseContentFilePath = c.getString(3);

		if (requestHeaders != null) {
			String rh = requestHeaders
					.substring(requestHeaders.indexOf("\r\n"))
					.trim();
			setHighlightedText(requestHeadersText, rh,
					colonPattern.matcher(rh));

			if (requestBodyFilePath != null) {
				int contentTypeCode = c.getInt(6);
				String contentType = c.getString(4);
				if (FileUtils.isTextual(contentTypeCode, contentType)) {
					displayRequestBodyButton.setVisibility(View.VISIBLE);
					requestFilePath.setVisibility(View.GONE);
				} else {
					displayRequestBodyButton.setVisibility(View.GONE);
					requestFilePath.setVisibility(View.VISIBLE);
					requestFilePath.setText("File path: "
							+ requestBodyFilePath);
				}
			} else {
				Logger.debug(TAG, "request File path is null ");
				displayRequestBodyButton.setVisibility(View.GONE);
				requestFilePath.setVisibility(View.GONE);
			}

			if (responseHeaders != null) {
				String rsh = responseHeaders.substring(
						responseHeaders.indexOf("\r\n")).trim();
				setHighlightedText(responseHeadersText, rsh,
						colonPattern.matcher(rsh));
				if (responseContentFilePath != null) {

					displayResponseContentButton.setVisibility(View.VISIBLE);

					int rContentTypeCode = c.getInt(7);
					String rContentType = c.getString(5);

					if (FileUtils.isTextual(rContentTypeCode, rContentType)) {
						displayResponseContentButton.setVisibility(View.VISIBLE);
						responseFilePath.setVisibility(View.GONE);
					} else {
						displayResponseContentButton.setVisibility(View.GONE);
						responseFilePath.setVisibility(View.VISIBLE);
						responseFilePath.setText("File path: "
								+ responseContentFilePath);
					}

				} else {

					// When there is no response file, error code 3 is reported here with its
					// ERROR_MESSAGES entry; showOverview skips that code, so the message appears
					// only once.
					int errorCode = c.getInt(20);
					boolean fileWriterErrorOccured = false;
					if (errorCode == 3) {
						fileWriterErrorOccured = true;
					}
					
					displayResponseContentButton.setVisibility(View.GONE);
					
					if (fileWriterErrorOccured) {
						responseFilePath.setVisibility(View.VISIBLE);
						responseFilePath
								.setText("## "
										+ ProviderContract.ErrorMessages.ERROR_MESSAGES
												[3]);
					} else {
						responseFilePath.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one pane; an index outside 0 to 4 hides all five.
	 */
	private void showTab(int tabIndex) {
		overviewView.setVisibility(tabIndex == overviewTab ? View.VISIBLE
				: View.GONE);
		paramsView.setVisibility(tabIndex == paramsTab ? View.VISIBLE
				: View.GONE);
		cookiesView.setVisibility(tabIndex == cookiesTab ? View.VISIBLE
				: View.GONE);
		contentView.setVisibility(tabIndex == contentsTab ? View.VISIBLE
				: View.GONE);
		statsView.setVisibility(tabIndex == statsTab ? View.VISIBLE : View.GONE);
	}

	/**
	 * Takes the request target between the first and last space of the request line, so "GET
	 * /s?q=a&n=2 HTTP/1.1" gives "/s?q=a&n=2". It decodes that with UrlUtils.decodeQuery and puts
	 * each '&'-separated pair on its own line. A null or empty result leaves the Params text as
	 * cleared.
	 */
	private void showParams(String requestHeaders) {

		String uri = requestHeaders.substring(0, requestHeaders.indexOf("\r"));
		String query = uri.substring(uri.indexOf(" "),
				uri.lastIndexOf(" ")).trim();

		query = UrlUtils.decodeQuery(query);

		query = query != null && query.length() != 0 ? query.replaceAll(
				"\\&", "\r\n") : null;

		if (query != null) {
			setHighlightedText(paramsView, query, paramPattern.matcher(query));
		}
	}

	/**
	 * Colours every match with teal_400; a null matcher sets the plain text instead.
	 */
	private void setHighlightedText(TextView tv, String text, Matcher matcher) {

		Spannable highlighted = new SpannableString(text);

		if (matcher != null) {
			while (matcher.find()) {
				highlighted.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.teal_400)),
						matcher.start(), matcher.end(), 0);
			}
			tv.setText(highlighted);
		} else {
			tv.setText(text);
		}

	}

	/**
	 * Builds the Overview text only when request headers exist; without response headers the
	 * status and content type stay "-".
	 */
	private void showOverview(Cursor c, String requestHeaders,
			String responseHeaders) {

		StringBuilder sb = new StringBuilder();

		boolean secured = false;
		// An is_secured value of 1 selects https when a relative URL is rebuilt below.
		if (c.getInt(0) == 1) {
			secured = true;
		}

		String remote = c.getString(12);
		String code = "-";
		String version = null;
		String rUri = null;
		String cType = "-";

		if (requestHeaders != null) {

			String uri = requestHeaders.substring(0,
					requestHeaders.indexOf("\r"));

			version = uri.substring(uri.lastIndexOf(" ") + 1);

			rUri = uri.substring(uri.indexOf(" "), uri.lastIndexOf(" "))
			.trim();

			if (!rUri.toLowerCase(Locale.ENGLISH).startsWith(
					"http://")
					&& !rUri.toLowerCase(Locale.ENGLISH).startsWith(
							"https://")) {

				String host = findHeaderValue("host",
						requestHeaders);
				if (secured) {
					rUri = "https://" + host + rUri;
				} else {
					rUri = "http://" + host + rUri;
				}

			}

			// The method is everything before the first space of the request line.
			String method = requestHeaders
					.substring(0, requestHeaders.indexOf(" ")).trim();
			if (responseHeaders != null) {
				// The status is the text between the first space and the first "\r" of the
				// response, so "HTTP/1.1 200 OK\r\n" gives "200 OK".
				code = responseHeaders.substring(responseHeaders
						.indexOf(" ") + 1, responseHeaders
						.indexOf("\r"));
				cType = c.getString(5);
			}

			if (cType == null) {
				cType = "-";
			}

			sb.append("Request Url: " + rUri).append("\n")
			.append("\n");
			sb.append("Request Method: " + method).append("\n");
			sb.append("Status Code: " + code).append("\n");
			sb.append("Remote Address: " + remote).append("\n");
			sb.append("Version: " + version).append("\n");
			sb.append("Content Type : " + cType);

			int errorCode = c.getInt(20);

			// Zero means no failure, and 3 is shown in the Contents tab. Any other code indexes
			// ERROR_MESSAGES directly, so it has to lie within that array.
			if (errorCode != 0 && errorCode != 3) {
				sb.append("\n");
				sb.append(
						"Failure : "
								+ ProviderContract.ErrorMessages.ERROR_MESSAGES[errorCode]);
			}

			String overview = sb.toString();
			Matcher matcher = colonPattern.matcher(overview);
			setHighlightedText(overviewView, overview, matcher);
		}

	}

	/**
	 * Returns the trimmed value of the first header whose name matches case-insensitively, or null
	 * if none does. Lines without ':', such as the request line, are skipped. For example, "Host:
	 * h" gives "h".
	 */
	public String findHeaderValue(String category,
			String headers) {

		String lineDelimiter = "\r\n";
		String val = null;
		String[] array = headers.split(lineDelimiter);
		for (String s : array) {
			int i = s.indexOf(":");
			if (i != -1) {
				String cat = s.substring(0, i).trim();
				if (cat.equalsIgnoreCase(category)) {
					val = s.substring(i + 1, s.length()).trim();
					break;
				}
			}
		}

		return val;
	}

	/**
	 * Collects every matching header value in order, optionally with all spaces removed, and
	 * returns an empty list when none match. Unlike findHeaderValue, the name is compared
	 * untrimmed, so "Cookie :" does not match "cookie".
	 */
	public List<String> findHeaderValues(String category, String headers,
			boolean stripSpaces) {

		List<String> l = new ArrayList<>();
		String lineDelimiter = "\r\n";
		String val = null;
		String[] array = headers.split(lineDelimiter);
		for (String s : array) {
			int i = s.indexOf(":");
			if (i != -1) {
				String cat = s.substring(0, i).intern();
				if (cat.equalsIgnoreCase(category)) {
					val = s.substring(i + 1, s.length()).trim();
					if (stripSpaces) {
						val = val.replaceAll(" ",
								"");
					}
					l.add(val);
				}
			}
		}
		return l;
	}

	public void setEntryId(String entryId) {
		// Restarting loader 3 makes onCreateLoader build a new URI from the updated static id.
		// Passing the current id does nothing, so the views keep their data.
		if (!selectedEntryId.equals(entryId)) {
			selectedEntryId = entryId;
			getLoaderManager().restartLoader(3, null,
					this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can restore the entry and tab after recreation.
		savedInstanceState.putString(entryIdKey, selectedEntryId);
		savedInstanceState.putInt(selectedTabKey, selectedTab);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts loading only when an entry has been chosen; initLoader reuses an existing loader
		// 3 and its data instead of querying again.
		if (!selectedEntryId.equals("-1")) {
			getLoaderManager().initLoader(3, null,
					this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detail_fragment_view, container, false);

		statsView = (LinearLayout) v.findViewById(R.id.stats_view);
		sizeText = (TextView) v.findViewById(R.id.size);
		timingText = (TextView) v.findViewById(R.id.timing);

		timingToggle = (FrameLayout) v.findViewById(R.id.timing_show_hide);
		sizeToggle = (FrameLayout) v.findViewById(R.id.size_show_hide);

		timingToggleIcon = (ImageView) v.findViewById(R.id.timing_more);
		sizeToggleIcon = (ImageView) v.findViewById(R.id.size_more);

		overviewView = (TextView) v.findViewById(R.id.overview);
		paramsView = (TextView) v.findViewById(R.id.params);

		cookiesView = (LinearLayout) v.findViewById(R.id.cookies_view);
		contentView = (LinearLayout) v.findViewById(R.id.content_view);

		responseCookiesToggle = (FrameLayout) v
				.findViewById(R.id.response_cookies_show_hide);
		requestCookiesToggle = (FrameLayout) v
				.findViewById(R.id.request_cookies_show_hide);
		requestCookiesIcon = (ImageView) v.findViewById(R.id.request_cookies_more);
		responseCookiesIcon = (ImageView) v.findViewById(R.id.response_cookies_more);

		requestCookiesText = (TextView) v.findViewById(R.id.request_cookies);
		responseCookiesText = (TextView) v.findViewById(R.id.response_cookies);

		requestCookieHeader = (TextView) v.findViewById(R.id.request_cookie_header);
		responseCookieHeader = (TextView) v.findViewById(R.id.response_cookie_header);

		requestHeadersTitle = (TextView) v.findViewById(R.id.request_headers_title);
		responseHeadersTitle = (TextView) v.findViewById(R.id.response_headers_title);
		requestFilePath = (TextView) v.findViewById(R.id.request_data_file_path);
		responseFilePath = (TextView) v.findViewById(R.id.response_data_file_path);
		displayRequestBodyButton = (Button) v.findViewById(R.id.display_request_body);
		displayResponseContentButton = (Button) v.findViewById(R.id.display_response_content);

		requestHeadersText = (TextView) v.findViewById(R.id.request_headers);
		responseHeadersText = (TextView) v.findViewById(R.id.response_headers);
		responseHeadersToggle = (FrameLayout) v.findViewById(R.id.response_show_hide);
		requestHeadersToggle = (FrameLayout) v.findViewById(R.id.request_show_hide);
		responseHeadersIcon = (ImageView) v.findViewById(R.id.response_more);
		requestHeadersIcon = (ImageView) v.findViewById(R.id.request_more);

		// Tabs are added in the order given by overviewTab through statsTab.
		tabLayout = (TabLayout) v.findViewById(R.id.details_tab);
		tabLayout.addTab(tabLayout.newTab().setText("Overview"));
		tabLayout.addTab(tabLayout.newTab().setText("Contents"));
		tabLayout.addTab(tabLayout.newTab().setText("Params"));
		tabLayout.addTab(tabLayout.newTab().setText("Cookies"));
		tabLayout.addTab(tabLayout.newTab().setText("Stats"));

		// The section rows, their icons and the two buttons share this fragment as click listener,
		// and onClick routes by view id.
		tabLayout.setOnTabSelectedListener(this);
		timingToggle.setOnClickListener(this);
		sizeToggle.setOnClickListener(this);
		timingToggleIcon.setOnClickListener(this);
		sizeToggleIcon.setOnClickListener(this);
		responseHeadersToggle.setOnClickListener(this);
		requestHeadersToggle.setOnClickListener(this);
		requestHeadersIcon.setOnClickListener(this);
		responseHeadersIcon.setOnClickListener(this);
		requestCookiesToggle.setOnClickListener(this);
		requestCookiesIcon.setOnClickListener(this);
		responseCookiesToggle.setOnClickListener(this);
		responseCookiesIcon.setOnClickListener(this);

		displayRequestBodyButton.setOnClickListener(this);
		displayResponseContentButton.setOnClickListener(this);

		// The dark theme uses the plain drawables and the light theme uses the _black ones.
		if (darkTheme) {
			moreIcon = getResources().getDrawable(R.drawable.more);
			lessIcon = getResources().getDrawable(R.drawable.less);
		} else {
			moreIcon = getResources().getDrawable(R.drawable.more_black);
			lessIcon = getResources().getDrawable(R.drawable.less_black);
		}

		// Reapplies the tab restored in onCreate, both in the tab strip and in the panes.
		tabLayout.getTabAt(selectedTab).select();
		showTab(selectedTab);
		return v;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The URI uses selectedEntryId as it stands when the loader is created, which is why
		// setEntryId updates the id before restarting.
		Uri uri = ProviderContract.CaptureInfoContract
				.buildEntryUri(selectedEntryId);
		return new CursorLoader(getActivity(), // context
				uri, // uri
				CursorColumns.PROJECTION, // projection
				null, // selection
				null, // selectionArgs
				null); // sortOrder
	}

	/**
	 * Binds only a readable first row from loader 3; in every other case the views are just
	 * cleared. Each section runs in its own try, so malformed header text blanks only that section
	 * while the others still show.
	 */
	public void bindCursor(Loader<Cursor> loader, Cursor c) {

		Logger.debug(TAG, " onload finished called");

		if (c != null && c.moveToFirst() && !c.isClosed()
				&& loader.getId() == 3) {
			clearViews();

			// Columns 10 and 11 are request_headers and response_headers. Either may be null, and
			// each show method checks for that.
			String requestHeaders = c
					.getString(10);
			String responseHeaders = c
					.getString(11);

			try {
				showOverview(c, requestHeaders, responseHeaders);
			} catch (Exception ex) {
			}

			try {
				showContent(c, requestHeaders, responseHeaders);
			} catch (Exception ex) {
			}

			try {
				showParams(requestHeaders);
			} catch (Exception ex) {
			}

			try {
				showCookies(requestHeaders, responseHeaders);
			} catch (Exception ex) {
			}

			try {
				showSizes(c, requestHeaders, responseHeaders);
			} catch (Exception ex) {
			}

			try {
				showTiming(c);
			} catch (Exception ex) {
			}

		} else {
			clearViews();
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// The raw LoaderCallbacks type passes an Object, which is cast back to the Cursor that
		// onCreateLoader's CursorLoader produces.
		bindCursor(loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Each section has a header row and an icon that do the same thing: a visible text is hidden
	 * and gets the more icon, and otherwise it is shown with the less icon.
	 */
	public void onToggleClicked(int viewId) {
		switch (viewId) {
		case R.id.timing_show_hide:
		case R.id.timing_more:
			if (timingText != null && timingText.getVisibility() == View.VISIBLE) {
				timingText.setVisibility(View.GONE);
				timingToggleIcon.setImageDrawable(moreIcon);
			} else {
				timingText.setVisibility(View.VISIBLE);
				timingToggleIcon.setImageDrawable(lessIcon);
			}
			break;

		case R.id.size_show_hide:
		case R.id.size_more:
			if (sizeText != null && sizeText.getVisibility() == View.VISIBLE) {
				sizeText.setVisibility(View.GONE);
				sizeToggleIcon.setImageDrawable(moreIcon);
			} else {
				sizeText.setVisibility(View.VISIBLE);
				sizeToggleIcon.setImageDrawable(lessIcon);
			}
			break;

		case R.id.request_cookies_show_hide:
		case R.id.request_cookies_more:
			if (requestCookiesText != null && requestCookiesText.getVisibility() == View.VISIBLE) {
				requestCookiesText.setVisibility(View.GONE);
				requestCookiesIcon.setImageDrawable(moreIcon);
			} else {
				requestCookiesText.setVisibility(View.VISIBLE);
				requestCookiesIcon.setImageDrawable(lessIcon);
			}
			break;

		case R.id.response_cookies_show_hide:
		case R.id.response_cookies_more:
			if (responseCookiesText != null && responseCookiesText.getVisibility() == View.VISIBLE) {
				responseCookiesText.setVisibility(View.GONE);
				responseCookiesIcon.setImageDrawable(moreIcon);
			} else {
				responseCookiesText.setVisibility(View.VISIBLE);
				responseCookiesIcon.setImageDrawable(lessIcon);
			}
			break;

		case R.id.request_show_hide:
		case R.id.request_more:
			if (requestHeadersText != null && requestHeadersText.getVisibility() == View.VISIBLE) {
				requestHeadersText.setVisibility(View.GONE);
				requestHeadersIcon.setImageDrawable(moreIcon);
			} else {
				requestHeadersText.setVisibility(View.VISIBLE);
				requestHeadersIcon.setImageDrawable(lessIcon);
			}
			break;

		case R.id.response_show_hide:
		case R.id.response_more:
			if (responseHeadersText != null && responseHeadersText.getVisibility() == View.VISIBLE) {
				responseHeadersText.setVisibility(View.GONE);
				responseHeadersIcon.setImageDrawable(moreIcon);
			} else {
				responseHeadersText.setVisibility(View.VISIBLE);
				responseHeadersIcon.setImageDrawable(lessIcon);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The two body buttons ask the host to display the stored request or response data of the
		// selected entry; every other id is treated as a section toggle.
		switch (v.getId()) {
		case R.id.display_request_body:
			if (listener != null) {
				listener
						.onDataRequested(selectedEntryId, DataViewActivity.requestSide);
			}
			break;

		case R.id.display_response_content:
			if (listener != null) {
				listener.onDataRequested(selectedEntryId,
						DataViewActivity.responseSide);
			}
			break;

		default:
			onToggleClicked(v.getId());
			break;
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Storing the position lets onSaveInstanceState keep it across recreation.
		selectedTab = tab.getPosition();
		showTab(selectedTab);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

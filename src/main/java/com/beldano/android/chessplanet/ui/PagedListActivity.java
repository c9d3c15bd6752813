/*
 * Renders a list as one HTML page and loads it into a WebView. Subclasses supply the item count,
 * each item's markup and the empty state through abstract hooks, then call showList once their
 * data is ready. Buttons in the page call the Navigate JavaScript bridge, which posts message
 * codes 0 to 5 to a static handler. onMessage then changes pageIndex and re-renders through
 * reloadPage. pageIndex and pageSize drive the navbar, the visible item range and the footer. The
 * handlers are bound to the activity in onResume and released in onPause.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.util.TextLoader;
import com.beldano.android.util.WebViewUtil;

import java.util.ArrayList;

public abstract class PagedListActivity extends RestartingActivity {

  protected boolean listLoaded;
  /**
   * Static, so the bridge and WebView callbacks can post to them; they are attached to the current
   * instance in onResume and detached in onPause.
   */
  private static DeferredHandler navigateHandler = new DeferredHandler();
  private static DeferredHandler pageHandler = new DeferredHandler();
  /**
   * Zero-based page number; the first item shown is pageIndex * pageSize.
   */
  private int pageIndex;
  /**
   * Items per page, read from AppSettings.getListLength. It is a divisor in paging arithmetic, so
   * it must be positive before navigation runs.
   */
  private int pageSize;
  private BroadcastReceiver receiver;
  SharedPreferences.OnSharedPreferenceChangeListener prefListener;
  /**
   * When set, every item is rendered on one page and the navbar and footer are left out.
   */
  protected boolean listMode;
  private ArrayList<ToolbarAction> toolbarActions;
  private WebView webView;

  public PagedListActivity() {
    webView = null;
    pageIndex = 0;
    listMode = false;
    toolbarActions = new ArrayList<ToolbarAction>();
    receiver = null;
  }

  private static String jsStringContent(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '_' || c == '-' || c == '.') {
        sb.append(c);
      }
      else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * extra is inserted as raw attribute text, e.g. the ui-disabled class used for buttons that
   * cannot act on the current page.
   */
  private void appendNavButton(
      StringBuilder html,
      String onClickFunction,
      String icon,
      String extra
  ) {
    String buttonTemplate =
        "<li><a href=\"#\" onclick=\"%s\" %s" + " data-icon=\"%s\"></a></li>";
    html.append(
        String.format(
            buttonTemplate,
            onClickFunction,
            extra,
            icon
        )
    );
  }

  /**
   * With fullscreen set, only a loading placeholder is shown. Otherwise the current page of items
   * is shown. When the list is empty, the empty state is added only while listLoaded is set.
   */
  private void appendContent(StringBuilder html, boolean fullscreen) {
    if (fullscreen) {
      html.append(
          String.format(
              "<div class=\"ui-loading\"><p>%s</p></div>",
              getString(R.string.common_loading)
          )
      );
    }
    else {
      html.append("<ul data-filter=\"true\" data-role=\"listview\" data-theme=\"c\">\n");
      appendListStart(html);
      // first is inclusive and count is an exclusive end. Example: pageIndex 2, pageSize 10, 25
      // items gives first 20 and count min(30, 25) = 25, so items 20 to 24 are rendered.
      int first = 0;
      if (getItemCount() == 0) {
        if (listLoaded) {
          appendEmptyState(html);
        }
      }
      else {
        if (!listMode) {
          first = pageIndex * pageSize;
        }
        int count = !listMode ? Math.min((pageIndex + 1) * pageSize, getItemCount())
                              : getItemCount();
        // Receives the same inclusive start and exclusive end before any item markup is written.
        onPageRange(first, count);
        for (int i = first; i < count; i++) {
          appendItem(html, i);
        }
      }
      // Subclass markup is placed after the items but still inside the list element.
      appendExtraHeader(html);
      html.append("</ul>\n");
    }
  }

  private void appendBody(StringBuilder html, boolean partial) {
    html.append("<body>");
    html.append("<div data-role=\"page\" id=\"mainpage\">");
    appendHeader(html);
    appendPageContent(html, partial);
    // A partial render shows only the loading placeholder, so a page-range footer would be
    // meaningless there.
    if (!partial && !listMode) {
      appendFooter(html);
    }
    html.append("</div>");
    html.append("</body>");
  }

  private void appendPageContent(StringBuilder html, boolean fullscreen) {
    html.append("<div data-role=\"content\">");
    appendContent(html, fullscreen);
    html.append("</div>");
  }

  private void appendNavbar(StringBuilder html) {
    // Refills pageSize if it is not positive, so the division below cannot divide by zero.
    if (pageSize <= 0) {
      pageSize = AppSettings.getListLength(this);
    }
    html.append("<div data-role=\"navbar\"><ul>");
    // True on the last page. With 25 items and pageSize 10, (25 - 1) / 10 = 2. With 0 items, (-1)
    // / 10 truncates to 0, so page 0 counts as last and next/last are disabled.
    boolean lastLinkActive = pageIndex == (getItemCount() - 1) / pageSize;
    if (pageIndex == 0) {
      appendNavButton(
          html,
          "window.Navigate.toFirst()",
          "arrow-u",
          "class = \"ui-disabled\""
      );
      appendNavButton(
          html,
          "window.Navigate.toPrevious()",
          "arrow-l",
          "class = \"ui-disabled\""
      );
    }
    else {
      appendNavButton(
          html,
          "window.Navigate.toFirst()",
          "arrow-u",
          ""
      );
      appendNavButton(
          html,
          "window.Navigate.toPrevious()",
          "arrow-l",
          ""
      );
    }
    // Refresh is always enabled and posts code 4, which re-renders the loading state and reloads
    // the list.
    appendNavButton(
        html,
        "window.Navigate.refresh()",
        "refresh",
        "class = \"ui-btn-active\""
    );
    if (lastLinkActive) {
      appendNavButton(
          html,
          "window.Navigate.toNext()",
          "arrow-r",
          "class = \"ui-disabled\""
      );
      appendNavButton(
          html,
          "window.Navigate.toLast()",
          "arrow-d",
          "class = \"ui-disabled\""
      );
    }
    else {
      appendNavButton(
          html,
          "window.Navigate.toNext()",
          "arrow-r",
          ""
      );
      appendNavButton(
          html,
          "window.Navigate.toLast()",
          "arrow-d",
          ""
      );
    }
    html.append("</ul></div><!-- /navbar -->");
  }

  private void appendToolbar(StringBuilder html) {
    if (!toolbarActions.isEmpty()) {
      html.append("<div class=\"toolbar\" data-role=\"controlgroup\" data-type=\"horizontal\">\n");
      for (ToolbarAction action : toolbarActions) {
        html.append(
            "<a href=\"#\" data-role=\"button\" data-inline=\"true\" " +
                "onclick=\"window.Navigate.customActionClick(\'"
        );
        // The id goes into the page as a string and comes back through
        // NavigateInterface.customActionClick, which parses it back to an int.
        html.append(String.valueOf(action.actionId));
        html.append("')\">");
        html.append(action.label);
        html.append("</a>");
      }
      html.append("</div>");
    }
  }

  private void appendHeader(StringBuilder html) {
    html.append("<div data-role=\"header\" data-position=\"fixed\">");
    appendBodyStart(html);
    appendToolbar(html);
    if (!listMode) {
      appendNavbar(html);
    }
    html.append("</div>");
  }

  private void appendFooter(StringBuilder html) {
    int total = getItemCount();
    // Worked example: 25 items, pageIndex 2, pageSize 10 formats common_footer with total 25,
    // first 21 (1-based) and last 25.
    int range = Math.min((pageIndex + 1) * pageSize, getItemCount());
    html.append("<div data-role=\"footer\">");
    if (total > 0) {
      html.append(
          String.format(
              getString(R.string.common_footer),
              total,
              pageIndex * pageSize + 1,
              range
          )
      );
    }
    html.append("</div>");
  }

  protected abstract void appendEmptyState(StringBuilder builder);

  protected abstract void loadList();

  protected void onCustomAction(int actionId) {
  }

  protected void onPageRange(int first, int last) {
  }

  /**
   * 101 is the code posted from onPageFinished in setupWebView, so onLoaded runs after each page
   * load finishes.
   */
  @Override
  protected void onResultReceived(int command, Bundle data) {
    switch (command) {
      case 101: {
        onLoaded();
        break;
      }
    }
  }

  protected void initReceiver(Intent intent) {
    // Kept so onDestroy can unregister it.
    receiver = CoreClient.registerStopReceiver((Activity) this);
  }

  @Override
  public void onMessage(Message msg) {
    switch (msg.what) {
      case 0: {
        pageIndex = 0;
        reloadPage(false);
        return;
      }
      case 1: {
        // Jumps to the last page index. For example, 25 items at pageSize 10 gives (25 - 1) / 10 =
        // 2.
        pageIndex = (getItemCount() - 1) / pageSize;
        reloadPage(false);
        return;
      }
      case 2: {
        // Moves forward only when not already on the last page, so pageIndex never passes the last
        // page.
        int i = (getItemCount() - 1) / pageSize;
        if (pageIndex != i) {
          pageIndex++;
        }
        reloadPage(false);
        return;
      }
      case 3: {
        // Does not go below page 0.
        if (pageIndex > 0) {
          pageIndex--;
        }
        reloadPage(false);
        return;
      }
      case 4: {
        showLoadingAndLoadList();
        return;
      }
      case 5: {
        onCustomAction(msg.arg1);
        return;
      }
      default: {
        super.onMessage(msg);
        return;
      }
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  protected void setupWebView(WebView wv) {
    // Stored for reloadPage and runScript, which both render into this view.
    webView = wv;
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Posts message 254 with arg1 101 to pageHandler; that command reaches onResultReceived,
        // which calls onLoaded.
        Message.obtain(pageHandler, 254, 101, 0).sendToTarget();
      }
    });
    wv.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks console messages as handled, so they are not passed on to the
        // default handling.
        return true;
      }
    });
    // Exposes the bridge to page scripts as window.Navigate, the name used in every navbar and
    // toolbar onclick string.
    wv.addJavascriptInterface(new NavigateInterface(), "Navigate");
    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
  }

  protected final void addToolbarAction(ToolbarAction action) {
    toolbarActions.add(action);
  }

  protected void appendExtraHeader(StringBuilder builder) {
  }

  protected void appendListStart(StringBuilder builder) {
  }

  protected abstract void appendItem(StringBuilder builder, int i);

  /**
   * Assembles a full document from the header asset, subclass scripts, a closing head tag and the
   * body. A partial render replaces the list with a loading placeholder. onBeforeLoad runs first
   * so subclasses can reset their per-render state.
   */
  public final void reloadPage(boolean partial) {
    onBeforeLoad();
    StringBuilder builder = new StringBuilder();
    TextLoader.readAsset(this, builder, "html/multipaged_header_start.html");
    appendScripts(builder);
    builder.append("</head>");
    appendBody(builder, partial);
    builder.append("</html>");
    String html = builder.toString();
    TextLoader.loadHtml(webView, html);
  }

  protected void onSetup() {
  }

  protected abstract int getItemCount();

  protected final void removeToolbarAction(int actionId) {
    // Stops after the first match. Removing inside a for-each and then continuing to iterate would
    // throw ConcurrentModificationException.
    for (ToolbarAction action : toolbarActions) {
      if (action.actionId != actionId) {
        continue;
      }
      toolbarActions.remove(action);
      break;
    }
  }

  protected void appendScripts(StringBuilder builder) {
  }

  protected void runScript(String script) {
    String js = WebViewUtil.JsEncoder.encodeScript(script);
    WebViewUtil.evaluate(webView, js);
  }

  protected void appendBodyStart(StringBuilder builder) {
  }

  protected void onBeforeLoad() {
  }

  /**
   * listLoaded is cleared before the render, so an empty list shows no empty state.
   */
  public void showLoadingAndLoadList() {
    listLoaded = false;
    reloadPage(true);
    loadList();
  }

  /**
   * Marks the list loaded so an empty list now shows the empty state, then renders the full page.
   */
  protected void showList() {
    listLoaded = true;
    reloadPage(false);
  }

  protected void onLoaded() {
  }

  protected final void clearToolbarActions() {
    if (toolbarActions != null) {
      toolbarActions.clear();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupWebView and pageSize must be in place before showLoadingAndLoadList renders. onSetup
    // runs before it too, so its toolbar actions appear in the first page.
    setContentView(R.layout.activity_webview);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    WebView wv = (WebView) findViewById(R.id.webview_body);
    setupWebView(wv);
    pageSize = AppSettings.getListLength(this);
    // Keeps the first visible item on screen when the list length changes. Example: pageIndex 3 at
    // size 10 is offset 30; at new size 25, pageIndex becomes 30 / 25 = 1, which covers items 25
    // to 49.
    prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("listLengthPref")) {
          int pageOffset = pageIndex * pageSize;
          pageSize = AppSettings.getListLength(PagedListActivity.this);
          pageIndex = pageOffset / pageSize;
          reloadPage(false);
        }
      }

    };
    // onSetup runs before the first render, so toolbar actions it adds appear on the loading page.
    onSetup();
    showLoadingAndLoadList();
    // Receiver registration comes after the first render has been requested.
    initReceiver(getIntent());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.common, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // receiver stays null if initReceiver was overridden without setting it.
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    // Also unregistered here, because the listener remains registered if the activity is destroyed
    // while paused.
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(prefListener);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return AppHelper.handleMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // List length changes are tracked only while this screen is paused
    PreferenceManager.getDefaultSharedPreferences(this)
        .registerOnSharedPreferenceChangeListener(prefListener);
    // Detached here and reattached in onResume, so the static handlers are bound to this instance
    // only while it is resumed.
    navigateHandler.detach();
    pageHandler.detach();
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem feedback = menu.findItem(R.id.feedback);
    if (feedback != null) {
      // Hides the feedback entry from the shared menu on list screens.
      feedback.setVisible(false);
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(prefListener);
    navigateHandler.attach(this);
    pageHandler.attach(this);
  }

  private class NavigateInterface {

    @JavascriptInterface
    public void customActionClick(String actionId) {
      // actionId is the string written by appendToolbar. A non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      navigateHandler.obtainMessage(5, Integer.parseInt(actionId), 0).sendToTarget();
    }

    @JavascriptInterface
    public void refresh() {
      navigateHandler.obtainMessage(4).sendToTarget();
    }

    @JavascriptInterface
    public void toFirst() {
      navigateHandler.obtainMessage(0).sendToTarget();
    }

    @JavascriptInterface
    public void toLast() {
      navigateHandler.obtainMessage(1).sendToTarget();
    }

    @JavascriptInterface
    public void toNext() {
      navigateHandler.obtainMessage(2).sendToTarget();
    }

    @JavascriptInterface
    public void toPrevious() {
      navigateHandler.obtainMessage(3).sendToTarget();
    }
  }

  public class ToolbarAction {

    public final int actionId;
    public final String label;

    public ToolbarAction(String label, int actionId) {
      this.label = label;
      this.actionId = actionId;
    }
  }

  /**
   * Builds the markup for one list entry. Each setter prepares a fragment; fragments left null are
   * skipped by toString, which assembles them in a fixed order.
   */
  public final class ListItem {

    private String attributes;
    private String boldDescriptionHtml;
    private String buttonHtml;
    private String buttonsHtml;
    private String clickAttributes;
    private String clickHandler;
    private String descriptionHtml;
    private String handlerName;
    private String imageHtml;
    private int level;
    private String theme;
    private String titleHtml;

    /**
     * handlerName is the JavaScript object that click calls use, as in
     * window.<handlerName>.<method>('...').
     */
    public ListItem(String handlerName) {
      level = 0;
      theme = "c";
      this.handlerName = handlerName;
    }

    public void setLevel(int value) {
      level = value;
    }

    /**
     * The other callers pass the number of buttons as the level.
     */
    public void setButtonCount(int count) {
      setLevel(count);
    }

    public void setTitle(String title) {
      titleHtml = String.format("<h3 class=\"ui-li-heading wrap\">%s</h3>", title);
    }

    public void setClickHandler(String clickAction, String extraData) {
      clickHandler = String.format(
          "onclick=window.%s.%s('%s')",
          handlerName,
          clickAction,
          jsStringContent(extraData)
      );
    }

    public void setButton(String title, String clickMethod, String clickData, String buttonIcon) {
      // The same clickData is HTML-encoded for the id attribute and JavaScript-escaped for the
      // call argument.
      buttonHtml = String.format(
          "<div align=\"right\"><a href=\"#\"" +
              "id=\"%s\" class=\"ui-btn-hover-b\" onclick=window.%s.%s('%s')" +
              " data-role=\"button\" data-icon=\"%s\" data-inline=\"true\"" +
              " data-mini=\"true\" data-theme=\"b\">%s</a></div>",
          TextUtils.htmlEncode(String.valueOf(clickData)),
          handlerName,
          clickMethod,
          jsStringContent(clickData),
          buttonIcon,
          title
      );
    }

    public void setButtons(
        ArrayList<String> titles,
        ArrayList<String> onClickMethods,
        String clickData,
        ArrayList<String> icons
    ) {
      String html = "";
      // titles, onClickMethods and icons are read by the same index; the lists are walked up to
      // the size of titles, and every button passes the same clickData.
      for (int i = 0; i < titles.size(); i++) {
        html += String.format(
            "<a href=\"#\" data-role=\"button\" class=\"ui-btn-hover-b\""
                +
                " data-theme=\"b\"data-icon=\"%s\" data-inline=\"true\""
                + " data-mini=\"true\"onclick=window.%s.%s('%s')>%s</a>",
            icons.get(i),
            handlerName,
            onClickMethods.get(i),
            jsStringContent(clickData),
            titles.get(i)
        );
      }
      buttonsHtml = html;
    }

    public void setDescription(String descriptionText) {
      descriptionHtml = String.format(
          "<p class=\"ui-li-desc wrap\">%s</p>",
          descriptionText
      );
    }

    public void setBoldDescription(String boldDescriptionText) {
      boldDescriptionHtml = String.format(
          "<p class=\"ui-li-desc wrap\"><b>%s</b></p>",
          boldDescriptionText
      );
    }

    public void setImage(String src) {
      imageHtml = String.format(
          "<img src=\"%s\"/>",
          src
      );
    }

    public void setTheme(String value) {
      theme = value;
    }

    public void setAttributes(String value) {
      attributes = value;
    }

    @Override
    public String toString() {
      String html = "";
      html += String.format("<li data-theme=\"%s\" %s>", theme, attributes);
      html += "<div>";
      html += "<div width=\"32\" class=\"myimage\">";
      if (imageHtml != null) {
        html += imageHtml;
      }
      html += "</div>";
      // A single button is shown only when there is no button group
      if (buttonsHtml == null) {
        html += "<div class=\"mybutton\">";
        if (buttonHtml != null) {
          html += String.format("%s", buttonHtml);
        }
        html += "</div>";
      }
      // A click handler takes precedence over clickAttributes; a bare div is written when neither
      // is set.
      if (clickHandler != null) {
        html += String.format("<div %s class=\"mydescr\">", clickHandler);
      }
      else {
        if (clickAttributes != null) {
          html += String.format("<div %s class=\"mydescr\">", clickAttributes);
        }
        else {
          html += "<div class=\"mydescr\">";
        }
      }
      if (titleHtml != null) {
        html += titleHtml;
      }
      if (boldDescriptionHtml != null) {
        html += boldDescriptionHtml;
      }
      if (descriptionHtml != null) {
        html += descriptionHtml;
      }
      html += "</div></div>";
      // The button group is rendered centered below the description.
      if (buttonsHtml != null) {
        html += "<div align=\"center\" data-role=\"controlgroup\" data-type=\"horizontal\">";
        html += String.format("%s", buttonsHtml);
        html += "</div>";
      }
      html += "</li>";

      return html;
    }
  }
}

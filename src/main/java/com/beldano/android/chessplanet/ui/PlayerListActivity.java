/*
 * Shows a paged list of players on top of PagedListActivity, and handles profile lookups and
 * player actions. Each item calls the Players JavaScript bridge. Its calls post to a static
 * playerHandler, and then requests go out through a static CoreClient using id -13. Replies arrive
 * as messages: 24 carries finger data and opens the profile when it matches pendingLogin, 54
 * carries user actions, and 47 stores logon data whose rank the profile and challenge dialogs
 * need. pendingLogin, addFriend, toFollow and awaitingActions are shared between the request side
 * and the reply side.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.chat.FindPlayerDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayerActionsDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.c.model.DecoratedName;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.PlayerGroup;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.Locale;

public abstract class PlayerListActivity extends PagedListActivity {

  protected static CoreClient service = new CoreClient();
  protected static DeferredHandler playerHandler = new DeferredHandler();
  protected ArrayList<DecoratedName> players;
  /**
   * Login whose PLAYERS_FINGER reply (24) is awaited. While null, code 24 is ignored; cancelling
   * the loading dialog (command 20) clears it.
   */
  private volatile String pendingLogin;
  private SectionState sectionState;
  /**
   * Stays null until message 47 arrives. The challenge action and the profile dialog both read its
   * rank.
   */
  private GameSnapshot logonData = null;
  protected boolean addFriend;
  protected boolean toFollow;
  /**
   * True when the actions button started the USER_ACTIONS request, so reply 54 opens the action
   * dialog. False when loadPlayer sent it only to learn the follow state.
   */
  protected boolean awaitingActions;

  /**
   * Tracks which section header has already been written during the current render. onBeforeLoad
   * and loadList reset it.
   */
  private enum SectionState {
    NONE,
    ONLINE,
    OFFLINE
  }

  /**
   * Exposed as window.Players, matching the handler name that appendItem passes to ListItem.
   */
  private class PlayersBridge {

    @JavascriptInterface
    public void obtainData(String login) {
      // Posts what 255 with the loading dialog tag before sending the request.
      Message.obtain(playerHandler, 255, "playerlist_loading")
          .sendToTarget();
      awaitingActions = true;
      service.attach(Request.create(Request.RequestType.USER_ACTIONS)
          .setText(login).setId(-13));
    }

    @JavascriptInterface
    public void showProfile(String login) {
      Bundle data = new Bundle();
      data.putString("login", login);
      // arg1 21 is the command that onResultReceived handles by calling loadPlayer with this
      // login.
      Message.obtain(playerHandler, 254, 21, 0, data)
          .sendToTarget();
    }
  }

  public PlayerListActivity() {
    players = new ArrayList<DecoratedName>();
    sectionState = SectionState.NONE;
  }

  private void handlePlayerAction(Bundle data) {
    String login = data.getString("username");
    // The bundle must hold "is_friend" and "is_followed"; a missing value makes equals throw
    // NullPointerException.
    addFriend = data.getString("is_friend").equals("add_friend");
    toFollow = data.getString("is_followed").equals("follow_player");
    int actionIndex = data.getInt("action_index");
    switch (actionIndex) {
      case 0: {
        if (addFriend) {
          service.attach(Request.create(Request.RequestType.FRIENDS_ADD).setText(login));
        }
        else {
          service.attach(Request.create(Request.RequestType.FRIENDS_REMOVE).setText(login));
        }
        break;
      }
      case 1: {
        if (toFollow) {
          service.attach(Request.create(Request.RequestType.PLAYER_FOLLOW).setText(login));
        }
        else {
          service.attach(Request.create(Request.RequestType.PLAYER_UNFOLLOW));
        }
        break;
      }
      // Looks up the player; pendingLogin lets reply 24 be matched to this login.
      case 2: {
        showDialogByTagNoArgs("playerlist_loading");
        pendingLogin = login;
        service.attach(
            Request.create(Request.RequestType.PLAYERS_FINGER).
                setText(login).setId(-13)
        );
        break;
      }
      case 3: {
        DialogLauncher.showComplaint(this, login);
        break;
      }
      case 4: {
        // Reads logonData.rank, so message 47 must already have been received.
        DialogLauncher.showAddChallenge(this, playerHandler, login, logonData.rank);
        break;
      }
      case 5: {
        AppHelper.startChildActivityWithExtras(
            this,
            PlayerListActivity.class,
            ChatActivity.class,
            AppHelper.createChatIntent(this, login)
        );
        break;
      }
      default: {
        return;
      }
    }
  }

  /**
   * pendingLogin is set before the requests go out, so that the PLAYERS_FINGER reply (24) can be
   * matched to it. awaitingActions is cleared, so the USER_ACTIONS reply only updates toFollow.
   * That request is sent first.
   */
  private void loadPlayer(String login) {
    pendingLogin = login;
    addFriend = canAddFriend(login);
    awaitingActions = false;
    service.attach(
        Request.create(Request.RequestType.USER_ACTIONS).
            setText(login).setId(-13)
    );
    Message.obtain(playerHandler, 255, "playerlist_loading")
        .sendToTarget();
    service.attach(
        Request.create(Request.RequestType.PLAYERS_FINGER).
            setId(-13).setText(login)
    );
  }

  private void showPlayerNotFound() {
    dismissByTag("playerlist_loading");
    Toast.makeText(
        this,
        getString(R.string.player_message_not_found),
        Toast.LENGTH_SHORT
    ).show();
  }

  @Override
  public DialogFragment createDialog(String tag, Bundle arguments) {
    if ("playerlist_loading".equals(tag)) {
      return (
          new ProgressDialogFragment()
              .setMessage(getString(R.string.common_loading))
              .setCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                  // Command 20 clears pendingLogin, so a late finger reply no longer opens a
                  // profile.
                  Message.obtain(playerHandler, 254, 20, 0).sendToTarget();
                }

              })
      );
    }
    if ("playerlist_find_user".equals(tag)) {
      return (new FindPlayerDialog()).setHandler(playerHandler);
    }
    if ("playerlist_user_action".equals(tag)) {
      String options[] = {
          getString(R.string.player_action_challenge),
          getString(R.string.player_action_say)
      };
      return (
          PlayerActionsDialog.newInstance(arguments, options)
              .setHandler(playerHandler)
      );
    }
    return null;
  }

  @Override
  protected void loadList() {
    sectionState = SectionState.NONE;
  }

  @Override
  protected void onCustomAction(int actionId) {
    switch (actionId) {
      // 32 is the id of the find-player toolbar action that onSetup adds.
      case 32: {
        showDialogByTagNoArgs("playerlist_find_user");
        break;
      }
      default: {
        super.onCustomAction(actionId);
        break;
      }
    }
  }

  @Override
  protected void onResultReceived(int command, Bundle data) {
    switch (command) {
      default: {
        break;
      }
      case 20: {
        pendingLogin = null;
        break;
      }
      // Both commands carry the login under "login".
      case 21:
      case 70: {
        loadPlayer(data.getString("login"));
        break;
      }
      case 50: {
        handlePlayerAction(data);
        break;
      }
    }
  }

  @Override
  public void onMessage(Message message) {
    switch (message.what) {
      default: {
        super.onMessage(message);
        return;
      }
      case 24: {
        if (pendingLogin != null) {
          Bundle data = message.getData();
          OnlinePlayer onlinePlayer = (OnlinePlayer) data.getSerializable("finger_data");
          // Compares logins case-insensitively using the default locale, so replies for another
          // player are ignored.
          if (onlinePlayer.login.toLowerCase(
              Locale.getDefault()).equals(pendingLogin.toLowerCase(Locale.getDefault()))) {
            dismissByTag("playerlist_loading");
            dismissByTag("playerlist_find_user");
            DialogLauncher.showPlayerProfile(
                this,
                onlinePlayer,
                addFriend,
                toFollow,
                logonData.rank
            );
          }
        }
        return;
      }
      case 45: {
        showPlayerNotFound();
        return;
      }
      case 47: {
        Bundle data = message.getData();
        logonData = (GameSnapshot) data.getSerializable("logon_data");
        return;
      }
      case 52: {
        showLoadingAndLoadList();
        return;
      }
      case 54: {
        if (awaitingActions) {
          dismissByTag("playerlist_loading");
          showDialogByTag("playerlist_user_action", message.getData());
        }
        else {
          // When the request came from loadPlayer, only the follow state is updated for the
          // profile that reply 24 will open.
          toFollow = message.getData().getString("is_followed").equals("follow_player");
        }
        return;
      }
    }
  }

  @Override
  protected void setupWebView(WebView webView) {
    super.setupWebView(webView);
    webView.addJavascriptInterface(new PlayersBridge(), "Players");
  }

  protected abstract boolean canAddFriend(String login);

  @Override
  protected void appendItem(StringBuilder buffer, int index) {
    ListItem li = new ListItem("Players");
    DecoratedName pair = players.get(index);
    if (isFriendStatusVisible()) {
      // onBeforeLoad resets sectionState on each render, so each page writes its own headers. For
      // players [online, online, offline], this gives an Online header, two items, an Offline
      // header and one item. A page that starts with an offline player gets only the Offline
      // header.
      if (sectionState == SectionState.NONE && FriendsActivity.isOnline((PlayerGroup) pair)) {
        buffer.append(
            String.format(
                "<li data-theme=\"a\"><h2>%s</h2></li>",
                getString(R.string.player_status_online)
            )
        );
        sectionState = SectionState.ONLINE;
      }
      if ((sectionState == SectionState.NONE || sectionState == SectionState.ONLINE)
          && !FriendsActivity.isOnline((PlayerGroup) pair)) {
        buffer.append(
            String.format(
                "<li data-theme=\"a\"><h2>%s</h2></li>",
                getString(R.string.player_status_offline)
            )
        );
        sectionState = SectionState.OFFLINE;
      }
    }
    // The title is HTML-encoded here; the detail and image fragments are used as the subclass
    // returns them.
    li.setTitle(TextUtils.htmlEncode(
        pair.format(getResources().getStringArray(R.array.player_titles_array))));
    li.setBoldDescription(getPlayerDetail(index));
    // pair.title is passed to both the profile click and the actions button as the login.
    li.setClickHandler("showProfile", pair.title);
    li.setImage(getPlayerImage(index));
    li.setButton(getString(R.string.player_actions), "obtainData", pair.title, "info");
    li.setLevel(1);
    buffer.append(li.toString());
  }

  protected abstract String getHeaderTitle();

  protected abstract String getPlayerDetail(int i);

  protected abstract String getPlayerImage(int i);

  protected abstract boolean isFriendStatusVisible();

  @Override
  protected void onSetup() {
    addToolbarAction(new ToolbarAction(getString(R.string.player_find), 32));
  }

  @Override
  protected void appendEmptyState(StringBuilder builder) {
    ListItem li = new ListItem("Players");
    li.setTitle(getHeaderTitle());
    String html = li.toString();
    builder.append(html);
  }

  @Override
  protected int getItemCount() {
    return players.size();
  }

  @Override
  protected void onBeforeLoad() {
    sectionState = SectionState.NONE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Clears pending -13 requests and queues LOGON_DATA_GET before super.onCreate renders the list
    // and calls loadList.
    service.clearPending(-13, this);
    service.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(-13));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    // Paired with attachAndSend in onResume for the -13 requests; playerHandler is bound only
    // while the activity is resumed.
    service.sendCommand(-13);
    playerHandler.detach();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    service.attachAndSend(-13, this);
    playerHandler.attach(this);
  }
}

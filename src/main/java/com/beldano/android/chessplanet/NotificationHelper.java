/*
 * Posts status-bar notifications or plays sounds for game chat, challenges and game events,
 * governed by AppSettings flags. It is a lazily created singleton. Each entry point reads two
 * flags, isNotCanEnabled and isRingtonesSilenced, and does nothing when both are set. Game events
 * all go through playOrNotify. With the first flag set, it plays the event's ringtone directly;
 * otherwise, if the event's own preference is on, fillNotification builds a notification tagged
 * "game" under the game id. Challenge notifications keep their accept and decline PendingIntents
 * in challengeIntents, so cancelChallenge and cancelAll can invalidate them along with the
 * notification.
 */
package com.beldano.android.chessplanet;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.beldano.c.model.Challenge;
import com.beldano.c.model.GameInfo;
import com.beldano.gamer.PlayerSide;

import java.io.IOException;
import java.util.HashMap;

public class NotificationHelper {
	private final NotificationManager notificationManager;
	/**
	 * Keyed by challenge id. notifyChallenge adds entries, cancelChallenge removes them, and
	 * cancelAll clears them.
	 */
	private final HashMap<String, ChallengeIntents> challengeIntents;
    private final Context context;
	
    
    private class ChallengeIntents {
    	public PendingIntent acceptIntent, declineIntent;
    	
    	public void cancel() {
			// A cancelled PendingIntent can no longer be sent, so the actions of a stale challenge
			// notification stop working.
			acceptIntent.cancel();
			declineIntent.cancel();    		
    	}
    	
    }
    
	@SuppressLint("StaticFieldLeak")
	private static volatile NotificationHelper instance;
	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (NotificationHelper.class) {
				if (instance == null) {
					instance = new NotificationHelper(context);
				}
			}
		}
		return instance;
	}
	
	public void cancelAll() {
		for(ChallengeIntents chalInt : challengeIntents.values()) {
			chalInt.cancel();
		}
		challengeIntents.clear();
		// This goes through the NotificationManager, so it clears every notification the app
		// shows, including ones not posted by this class.
		notificationManager.cancelAll();
	}
	
	public void cancelGame(int gameId) {
		// Game and chat notifications share the game id and are told apart only by tag.
		notificationManager.cancel("game", gameId);
		notificationManager.cancel("chat", gameId);
	}
	
	public void notifyChat(int gameId, String message, String opponent) {
		
		Intent intent;
		boolean silentMode = AppSettings.isNotCanEnabled(context);
		boolean ringtonesOnly = AppSettings.isRingtonesSilenced(context);
		
		// Nothing is posted only when both flags are set. Sound is added unless
		// isRingtonesSilenced is on, and text plus a tap action only when isNotCanEnabled is off
		// and chat is visible. For example, with only the first flag on, the result is a bare
		// notification with sound.
		if (!silentMode || !ringtonesOnly) {
	    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	    	mBuilder.setWhen(System.currentTimeMillis());
	    	mBuilder.setSmallIcon(R.drawable.ic_mail_outline_white);
	    	if (!ringtonesOnly) {
		    	mBuilder.setSound(Uri.parse(AppSettings.getGameChatRingtone(context)));
	    	}
			
			if (!silentMode && AppSettings.isGameChatVisible(context)) {
				mBuilder.setTicker(context.getString(R.string.notification_new_ingame_message));
				mBuilder.setContentTitle(context.getString(R.string.notification_message_from) + " " + opponent);
				mBuilder.setContentText(message);
	
				String title = String.format(
					context.getString(R.string.chat_game_extra_title),
					context.getString(R.string.title_game_chat),
					opponent);	
				
				intent = AppHelper.createGameChatIntent(context, gameId, title);
				
				// FLAG_UPDATE_CURRENT lets an existing matching PendingIntent take this intent's
				// extras instead of creating a second one.
				mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				
			}
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;			
			// Tag "chat" plus the game id means a newer message replaces the previous notification
			// for the same game.
			notificationManager.notify("chat", gameId, notification);
		}
	}
	
	public void notifyChallenge(Challenge challenge) {
		
		boolean silentMode = AppSettings.isNotCanEnabled(context);
		boolean ringtonesOnly = AppSettings.isRingtonesSilenced(context);
		
		if (!silentMode || !ringtonesOnly) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setSmallIcon(R.drawable.ic_compare_arrows_white);
			if (!ringtonesOnly) {
				mBuilder.setSound(Uri.parse(AppSettings.getChallengeRingtone(context)));
			}
			
			if (!silentMode && AppSettings.isPrivateChallengeEnabled(context)) {
				
				String chalId = challenge.getId();
				int reqCode = 0;
				try {
					// The request code is the id after its first character; for example "x42"
					// gives 42. A non-numeric rest leaves it at 0.
					reqCode = Integer.valueOf(chalId.substring(1));
				} catch (NumberFormatException e) {
				}
				
        		Intent acceptIntent = new Intent("cast_challenge_accept");
        		acceptIntent.putExtra("id", challenge.getId());
        		
        		Intent declineIntent = new Intent("cast_challenge_decline");
        		declineIntent.putExtra("id", challenge.getId());
        		
    			String title = context.getString(R.string.notification_challenge_from,
    					challenge.getLoginWithRating()) + " " + challenge.getClockString();
    			
    			mBuilder.setTicker(title);
    			mBuilder.setContentTitle(title);
    			mBuilder.setContentText(context.getString(R.string.notification_challenge_hint));
    			        			
    			PendingIntent param1 = PendingIntent.getBroadcast(context, reqCode, acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    			// Adding 1000 keeps the decline request code apart from the accept one; for
    			// example, 42 becomes 1042.
    			PendingIntent param2 = PendingIntent.getBroadcast(context, reqCode + 1000, declineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    			
        		ChallengeIntents intents = new ChallengeIntents();
        		intents.acceptIntent = param1;
        		intents.declineIntent = param2;
        		challengeIntents.put(challenge.getId(), intents);
        		
        		// Tapping the notification sends the accept broadcast, and dismissing it sends the
        		// decline broadcast.
        		mBuilder.setContentIntent(param1);
        		mBuilder.setDeleteIntent(param2);
				
			}
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;			
			// Tagged with the challenge id under the fixed id 1, which is the same pair that
			// cancelChallenge cancels.
			notificationManager.notify(challenge.getId(), 1, notification);
		}
 	
	}
	
	public void notifyNewGame(GameInfo info) {
		if (info.relation == PlayerSide.observe) {
			playOrNotify(info, null, NotifyEvent.OB_NEW_GAME);
		} else {
			playOrNotify(info, null, NotifyEvent.NEW_GAME);
		}        
	}
	
	public void notifyMove(GameInfo game, PlayerSide player) {
		// The game's previous notification is removed before the new move is reported.
		notificationManager.cancel("game", game.id);
		playOrNotify(game, player, NotifyEvent.MOVE);
	}
	
	public void cancelChallenge(String id) {
		if (challengeIntents.containsKey(id)) {
			// remove returns the entry, so it is dropped from the map and its intents are
			// cancelled in one step.
			challengeIntents.remove(id).cancel();
		}
		notificationManager.cancel(id, 1);
	}

	public void cancelChat(int gameId) {
		notificationManager.cancel("chat", gameId);
	}
	
	public void notifyDraw(GameInfo info) {
		playOrNotify(info, null, NotifyEvent.DRAW);        	
	}
	
	public void notifyMyMove(GameInfo info) {
		playOrNotify(info, null, NotifyEvent.MY_MOVE);
	}

	public void notifyOpMove(GameInfo info) {
		playOrNotify(info, null, NotifyEvent.OP_MOVE);
	}
	
	public void notifyGameEnded(GameInfo info) {
		playOrNotify(info, null, NotifyEvent.GAME_ENDED);
	}
	
    private NotificationHelper(Context context) {
		this.context = context;
		this.challengeIntents = new HashMap<String, ChallengeIntents>();
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private enum NotifyEvent {
		MY_MOVE, OP_MOVE, NEW_GAME, MOVE, DRAW, GAME_ENDED, OB_NEW_GAME 
	}
	
	private void fillNotification(NotificationCompat.Builder mBuilder, GameInfo info, NotifyEvent event, PlayerSide player) {
		String title = context.getString(R.string.notification_event);
		String textContent = context.getString(R.string.notification_content, info.whiteLabel(), info.blackLabel());
		
		// The opponent is white when the user plays black and black in every other case, including
		// observing.
		String opponent = info.relation == PlayerSide.black ? info.white : info.black;
        Intent notifyIntent;

        // The common colour is set first; only MY_MOVE and OP_MOVE override it.
        mBuilder.setColor(ContextCompat.getColor(context, R.color.notification_common));
		switch (event) {
		case NEW_GAME:
			mBuilder.setTicker(context.getString(R.string.notification_new_game, opponent));
			mBuilder.setSmallIcon(R.drawable.ic_beenhere_white);
			break;
		case MY_MOVE:
			mBuilder.setTicker(context.getString(R.string.notification_my_move_made));
			mBuilder.setSmallIcon(R.drawable.ic_backward_white);
			mBuilder.setColor(ContextCompat.getColor(context, R.color.notification_own));
			break;
		case OP_MOVE:
			mBuilder.setTicker(context.getString(R.string.notification_op_move, opponent));
			mBuilder.setSmallIcon(R.drawable.ic_forward_white);
			mBuilder.setColor(ContextCompat.getColor(context, R.color.notification_opponent));
			break;
		case MOVE:
			//use player
			if (player == PlayerSide.white) {
				mBuilder.setTicker(context.getString(R.string.notification_observer_white_move_made, info.white));
				mBuilder.setSmallIcon(R.drawable.ic_backward_white);
			} else if (player == PlayerSide.black) {
				mBuilder.setTicker(context.getString(R.string.notification_observer_black_move_made, info.black));
				mBuilder.setSmallIcon(R.drawable.ic_forward_white);
			}
			break;
		case GAME_ENDED:
			// The ticker text comes from a string array indexed by the result's ordinal, so the
			// array needs one entry for each result value.
			mBuilder.setTicker(context.getResources().getStringArray(R.array.netgame_end_causes)[info.result.ordinal()]);
			mBuilder.setSmallIcon(R.drawable.ic_not_interested_white);
			break;
		case DRAW:
			mBuilder.setTicker(context.getString(R.string.notification_draw, opponent));
			mBuilder.setSmallIcon(R.drawable.ic_flag_white);
			break;
		case OB_NEW_GAME:
			mBuilder.setTicker(context.getString(R.string.notification_observer_start, info.white, info.black));
			mBuilder.setSmallIcon(R.drawable.ic_beenhere_white);
		    break;
		default:
			break;

		}
		
		// Set after the switch, so every event opens the active game screen with request code 0.
		notifyIntent = AppHelper.createActiveGameIntent(context, info);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(textContent);
        mBuilder.setContentIntent(intent);
	}
	
	private void playOrNotify(GameInfo info, PlayerSide player, NotifyEvent event) {
		boolean silentMode = AppSettings.isNotCanEnabled(context);
		boolean ringtonesOnly = AppSettings.isRingtonesSilenced(context);
		
		if (!silentMode || !ringtonesOnly) {
			// Here isRingtonesSilenced must be off, so the sound plays without any notification.
			// The player releases itself on completion, or in the catch blocks when setup fails.
			if (silentMode) { //ringtones
				MediaPlayer mPlayer = new MediaPlayer(); 
				String uri = getRingtoneKey(event);
				Uri ringtoneUri = Uri.parse(AppSettings.getSoundPref(context, uri));
				try {
					mPlayer.reset();
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					// The stream type is set before prepare, because MediaPlayer ignores it once
					// prepared.
					mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mPlayer.setDataSource(context, ringtoneUri);
					mPlayer.prepare();
					mPlayer.start();				
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mPlayer.release();
				} catch (IOException e) {
					e.printStackTrace();
					mPlayer.release();
				}
			} else if (AppSettings.isPrefEnabled(context, getPrefName(event))) { //notification
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	        	mBuilder.setWhen(System.currentTimeMillis());
	        	if (!ringtonesOnly) {
				String uri = getRingtoneKey(event);
					mBuilder.setSound(Uri.parse(AppSettings.getSoundPref(context, uri)));
				}
				
				fillNotification(mBuilder, info, event, player);
				
				Notification notification = mBuilder.build();
				// Ongoing notifications cannot be swiped away by the user; each game keeps one,
				// replaced under tag "game" and its id.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				
	            notificationManager.notify("game", info.id, notification);
				
			}
		}
	}
	
	private static String getPrefName(NotifyEvent event) {
		
	    String prefName = null;
	    
	    switch (event) {
		case NEW_GAME:
			prefName = "cGameStartedPref";
			break;
		case MY_MOVE:
			prefName = "cMyMovePref";
			break;
		case OP_MOVE:
			prefName = "cOppMovePref";
			break;
		case MOVE:
			prefName = "cObserverMoveMadePref";
			break;
		case DRAW:
			prefName = "cDrawOffPref";
			break;
		case GAME_ENDED:
			// GAME_ENDED is governed by the observer game-ended preference whether or not the user
			// played the game.
			prefName = "cObserverGameEndedPref";
			break;
		case OB_NEW_GAME:
			prefName = "cObserverGameStartPref";
		    break;
		default:
			break;
	    }
	    
	    return prefName;
	}
	
	private static String getRingtoneKey(NotifyEvent event) {
		
		String keyName = null;
		
		switch (event) {
		case NEW_GAME:
			// This static method reads instance.context, so getInstance must already have run;
			// that holds here because it is called only from instance methods.
			keyName = instance.context.getString(R.string.pref_ringtones_game_started_key);
			break;
		case MY_MOVE:
			keyName = instance.context.getString(R.string.pref_ringtones_my_move_key);
			break;
		case OP_MOVE:
			keyName = instance.context.getString(R.string.pref_ringtones_opp_move_key);
			break;
		case MOVE:
			keyName = instance.context.getString(R.string.pref_ringtones_observer_move_made_key);
			break;
		case DRAW:
			keyName = instance.context.getString(R.string.pref_ringtones_draw_key);
			break;
		case GAME_ENDED:
			// GAME_ENDED shares the observer game-ended ringtone key, which
			// CoreConnection.initRingtones defaults to the same resource as a draw.
			keyName = instance.context.getString(R.string.pref_ringtones_observer_game_ended_key);
			break;
		case OB_NEW_GAME:
			keyName = instance.context.getString(R.string.pref_ringtones_observer_game_started_key);
		    break;
		default:
			break;
		}
		
		return keyName;
	}

}

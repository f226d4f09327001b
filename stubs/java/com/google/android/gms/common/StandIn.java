// Stand-in for Google Play services, written for this project: the service behind the stand-in
// classes. Tests play the service through the hooks of the first part (reset() before each test);
// the second part is called by the stand-in classes only.
package com.google.android.gms.common;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public final class StandIn {
	/** Actions of the Intents the app starts for result: "com.google.android.gms.stand_in.SIGN_IN" etc. */
	private static final String ACTION = "com.google.android.gms.stand_in.";
	public static final String ACTION_SIGN_IN = ACTION + "SIGN_IN", ACTION_SETTINGS = ACTION + "SETTINGS",
			ACTION_LEADERBOARDS = ACTION + "LEADERBOARDS", ACTION_ACHIEVEMENTS = ACTION + "ACHIEVEMENTS",
			ACTION_SEND_REQUEST = ACTION + "SEND_REQUEST";
	/** Extras of ACTION_SEND_REQUEST (int, byte[], int, Bitmap, String); the requests of a hint. */
	public static final String EXTRA_TYPE = "type", EXTRA_PAYLOAD = "payload", EXTRA_LIFETIME_DAYS = "lifetime_days",
			EXTRA_ICON = "icon", EXTRA_MESSAGE = "message", EXTRA_REQUESTS = "requests";

	static int availability;
	private static Player player;
	private static Person person;
	private static Bundle hint;
	private static final List<Person> friends = new ArrayList<Person>();
	private static int pageSize, failStatus, failPage;
	private static final List<GameRequest> inbound = new ArrayList<GameRequest>(), outbound = new ArrayList<GameRequest>();
	private static final List<String> accepted = new ArrayList<String>(), unlocked = new ArrayList<String>(),
			scores = new ArrayList<String>();
	private static OnRequestReceivedListener listener;

	// ---- Test hooks ----

	/** The next connect succeeds with this account; person may be null. */
	public static void signIn(String playerId, String displayName, String iconUrl, Person person) {
		StandIn.player = new Player(playerId, displayName, iconUrl);
		StandIn.person = person;
	}

	/** Games.signOut and Plus.AccountApi.clearDefaultAccount do it too. */
	public static void signOut() {
		player = null;
		person = null;
	}

	public static boolean isSignedIn() { return player != null; }

	/** What isGooglePlayServicesAvailable returns; a connect fails with it when not SUCCESS. */
	public static void setAvailability(int code) { availability = code; }

	/** The hint of the next successful connect only ("invitation", EXTRA_REQUESTS); both may be null. */
	public static void setConnectionHint(Invitation invitation, List<GameRequest> requests) {
		hint = new Bundle();
		hint.putParcelable("invitation", invitation);
		hint.putSerializable(EXTRA_REQUESTS, requests == null ? null : new ArrayList<GameRequest>(requests));
	}

	/** The visible friends, size to a page (0: all on one page). */
	public static void setFriends(List<Person> people, int size) {
		friends.clear();
		friends.addAll(people);
		pageSize = size;
	}

	/** Pages from firstFailingPage on (0 is the first) fail with statusCode; 0 fails none. */
	public static void setFriendsFailure(int statusCode, int firstFailingPage) {
		failStatus = statusCode;
		failPage = firstFailingPage;
	}

	/** The pending requests, direction 0 inbound or 1 outbound, in the order loads give them. */
	public static void setRequests(int direction, List<GameRequest> requests) {
		List<GameRequest> list = direction == 0 ? inbound : outbound;
		list.clear();
		list.addAll(requests);
	}

	/** The ids given to acceptRequests, in order. */
	public static List<String> acceptedRequestIds() { return new ArrayList<String>(accepted); }

	/** The ids given to Achievements.unlock on a connected client, in order. */
	public static List<String> unlockedAchievements() { return new ArrayList<String>(unlocked); }

	/** "leaderboardId=score" per Leaderboards.submitScore on a connected client, in order. */
	public static List<String> submittedScores() { return new ArrayList<String>(scores); }

	/** Adds the request to the inbound ones and tells the registered listener; false if none. */
	public static boolean deliverRequestReceived(GameRequest request) {
		inbound.add(request);
		if (listener != null) {
			listener.onRequestReceived(request);
		}
		return listener != null;
	}

	/** Drops the request from the inbound ones and tells the registered listener; false if none. */
	public static boolean deliverRequestRemoved(String requestId) {
		drop(requestId);
		if (listener != null) {
			listener.onRequestRemoved(requestId);
		}
		return listener != null;
	}

	/** Available, nobody signed in, no hint, friends, requests, listener or records. */
	public static void reset() {
		availability = ConnectionResult.SUCCESS;
		signOut();
		hint = null;
		setFriends(new ArrayList<Person>(), 0);
		setFriendsFailure(0, 0);
		inbound.clear();
		outbound.clear();
		accepted.clear();
		unlocked.clear();
		scores.clear();
		listener = null;
	}

	// ---- Called by the stand-in classes ----

	public static int connectCode() {
		if (availability != ConnectionResult.SUCCESS) {
			return availability;
		}
		return player == null ? ConnectionResult.SIGN_IN_REQUIRED : ConnectionResult.SUCCESS;
	}

	public static Bundle takeConnectionHint() {
		Bundle taken = hint;
		hint = null;
		return taken;
	}

	public static boolean connected(GoogleApiClient client) { return client != null && client.isConnected(); }

	public static Player player() { return player; }

	public static Person person() { return person; }

	/** The page token is the index of the page's first friend. */
	public static People.LoadPeopleResult friendsPage(String pageToken) {
		int size = pageSize > 0 ? pageSize : Math.max(friends.size(), 1);
		// A token that is not a decimal number throws NumberFormatException, while the real
		// service's page tokens are opaque strings.
		int start = Math.min(pageToken == null ? 0 : Integer.parseInt(pageToken), friends.size());
		if (failStatus != 0 && start / size >= failPage) {
			return new People.LoadPeopleResult(new Status(failStatus), new PersonBuffer(new ArrayList<Person>()), null);
		}
		int end = Math.min(friends.size(), start + size);
		return new People.LoadPeopleResult(new Status(0), new PersonBuffer(friends.subList(start, end)),
				end < friends.size() ? String.valueOf(end) : null);
	}

	public static List<GameRequest> requests(int direction) {
		return new ArrayList<GameRequest>(direction == 0 ? inbound : outbound);
	}

	public static void accept(List<String> requestIds) {
		for (String id : requestIds) {
			accepted.add(id);
			drop(id);
		}
	}

	private static void drop(String requestId) {
		for (int i = inbound.size() - 1; i >= 0; i--) {
			if (requestId != null && requestId.equals(inbound.get(i).getRequestId())) {
				inbound.remove(i);
			}
		}
	}

	public static void setRequestListener(OnRequestReceivedListener requestListener) { listener = requestListener; }

	public static void recordUnlock(String achievementId) { unlocked.add(achievementId); }

	public static void recordScore(String leaderboardId, long score) { scores.add(leaderboardId + "=" + score); }
}

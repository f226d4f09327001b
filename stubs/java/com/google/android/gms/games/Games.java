// Stand-in for Google Play services, written for this project: the Play Games entry points.
// The activities are Intents with StandIn.ACTION_* actions; unlocks and scores go to StandIn.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.StandIn;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.request.Requests;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);
	public static final Requests Requests = new Requests();

	/** Signs the account out: the next connect needs the sign-in activity again. */
	public static PendingResult<Status> signOut(GoogleApiClient client) {
		StandIn.signOut();
		return new PendingResult<Status>(new Status(0));
	}

	public static Intent getSettingsIntent(GoogleApiClient client) { return new Intent(StandIn.ACTION_SETTINGS); }

	public static final class Players {
		/** Throws IllegalStateException when the client is not connected, as the service does; null when nobody is signed in. */
		public static Player getCurrentPlayer(GoogleApiClient client) {
			if (!StandIn.connected(client)) {
				throw new IllegalStateException("GoogleApiClient must be connected.");
			}
			return StandIn.player();
		}
	}

	public static final class Leaderboards {
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent(StandIn.ACTION_LEADERBOARDS);
		}

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			if (StandIn.connected(client)) {
				StandIn.recordScore(leaderboardId, score);
			}
		}
	}

	public static final class Achievements {
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent(StandIn.ACTION_ACHIEVEMENTS);
		}

		public static void unlock(GoogleApiClient client, String achievementId) {
			if (StandIn.connected(client)) {
				StandIn.recordUnlock(achievementId);
			}
		}
	}
}

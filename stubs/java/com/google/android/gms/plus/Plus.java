// Stand-in for Google Play services, written for this project: the Google+ entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.StandIn;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope(Scopes.PLUS_LOGIN);
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");

	public static final class AccountApi {
		/** Forgets the account: the next connect needs the sign-in activity again. */
		public static void clearDefaultAccount(GoogleApiClient client) { StandIn.signOut(); }
	}

	public static final class PeopleApi {
		/** null when the client is not connected or nobody is signed in. */
		public static Person getCurrentPerson(GoogleApiClient client) {
			return StandIn.connected(client) ? StandIn.person() : null;
		}

		/** A page of the friends a test gave StandIn; token null for the first page. */
		public static PendingResult<People.LoadPeopleResult> loadVisible(GoogleApiClient client, int orderBy,
																		 String pageToken) {
			People.LoadPeopleResult result = StandIn.connected(client) ? StandIn.friendsPage(pageToken)
					: new People.LoadPeopleResult(new Status(ConnectionResult.SIGN_IN_REQUIRED),
							new PersonBuffer(new ArrayList<Person>()), null);
			return new PendingResult<People.LoadPeopleResult>(result);
		}
	}
}

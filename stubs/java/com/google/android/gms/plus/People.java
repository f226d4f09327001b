// Stand-in for Google Play services, written for this project: the result of a people load.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class People {
	public static final class LoadPeopleResult {
		private final Status status;
		private final PersonBuffer personBuffer;
		private final String nextPageToken;

		public LoadPeopleResult(Status status, PersonBuffer personBuffer, String nextPageToken) {
			this.status = status;
			this.personBuffer = personBuffer;
			this.nextPageToken = nextPageToken;
		}

		public Status getStatus() { return status; }

		public PersonBuffer getPersonBuffer() { return personBuffer; }

		/** null on the last page. */
		public String getNextPageToken() { return nextPageToken; }
	}
}

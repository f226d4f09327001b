// Stand-in for Google Play services, written for this project: an invitation, as found under
// "invitation" in a connection hint.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
	private final String invitationId;

	public Invitation(String invitationId) { this.invitationId = invitationId; }

	public String getInvitationId() { return invitationId; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { dest.writeString(invitationId); }
}

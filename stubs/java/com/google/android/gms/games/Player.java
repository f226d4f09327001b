// Stand-in for Google Play services, written for this project: a Play Games player.
package com.google.android.gms.games;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

public class Player implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String playerId;
	private final String displayName;
	private final String iconImageUrl;

	public Player(String playerId, String displayName, String iconImageUrl) {
		this.playerId = playerId;
		this.displayName = displayName;
		this.iconImageUrl = iconImageUrl;
	}

	public String getPlayerId() { return playerId; }

	public String getDisplayName() { return displayName; }

	public boolean hasIconImage() { return !TextUtils.isEmpty(iconImageUrl); }

	public Uri getIconImageUri() { return hasIconImage() ? Uri.parse(iconImageUrl) : null; }

	public String getIconImageUrl() { return iconImageUrl; }
}

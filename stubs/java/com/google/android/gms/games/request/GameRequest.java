// Stand-in for Google Play services, written for this project: a game request (gift or wish).
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;

	private final String requestId;
	private final int type;
	private final Player sender;
	private final ArrayList<Player> recipients = new ArrayList<Player>();
	private final byte[] data;

	public GameRequest(String requestId, int type, Player sender, List<Player> recipients, byte[] data) {
		this.requestId = requestId;
		this.type = type;
		this.sender = sender;
		if (recipients != null) {
			this.recipients.addAll(recipients);
		}
		this.data = data;
	}

	public String getRequestId() { return requestId; }

	public int getType() { return type; }

	public Player getSender() { return sender; }

	public List<Player> getRecipients() { return recipients; }

	public byte[] getData() { return data; }
}

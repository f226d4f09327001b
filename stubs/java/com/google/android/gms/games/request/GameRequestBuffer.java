// Stand-in for Google Play services, written for this project: the requests of one load.
package com.google.android.gms.games.request;

import java.util.Iterator;
import java.util.List;

public class GameRequestBuffer implements Iterable<GameRequest> {
	private final List<GameRequest> requests;

	public GameRequestBuffer(List<GameRequest> requests) { this.requests = requests; }

	public int getCount() { return requests.size(); }

	@Override
	public Iterator<GameRequest> iterator() { return requests.iterator(); }
}

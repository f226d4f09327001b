// Stand-in for Google Play services, written for this project: game requests (Games.Requests),
// those a test gave StandIn (direction 0 inbound, 1 outbound).
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.StandIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Requests {
	public static final class LoadRequestsResult {
		private final List<GameRequest> requests;
		private final int types;

		public LoadRequestsResult(List<GameRequest> requests, int types) {
			this.requests = requests;
			this.types = types;
		}

		/** The loaded requests of one type; null when the load did not ask for that type. */
		public GameRequestBuffer getRequests(int type) {
			List<GameRequest> ofType = new ArrayList<GameRequest>();
			for (GameRequest request : requests) {
				if (request.getType() == type) {
					ofType.add(request);
				}
			}
			return (types & type) == 0 ? null : new GameRequestBuffer(ofType);
		}
	}

	public static final class UpdateRequestsResult {
		private final Set<String> requestIds;

		public UpdateRequestsResult(List<String> requestIds) { this.requestIds = new LinkedHashSet<String>(requestIds); }

		public Set<String> getRequestIds() { return requestIds; }

		/** 0 (done) for every request of the update. */
		public int getRequestOutcome(String requestId) { return 0; }
	}

	/** The requests under StandIn.EXTRA_REQUESTS of a connection hint; empty when none. */
	@SuppressWarnings("deprecation")
	public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
		ArrayList<GameRequest> result = new ArrayList<GameRequest>();
		Object stored = bundle.getSerializable(StandIn.EXTRA_REQUESTS);
		if (stored instanceof List) {
			for (Object item : (List<?>) stored) {
				result.add((GameRequest) item);
			}
		}
		return result;
	}

	/**
	 * A fixed 2048 here, whatever the client; Play services asks the connected service for its
	 * limit.
	 */
	public int getMaxPayloadSize(GoogleApiClient client) { return 2048; }

	/** The send activity's Intent (StandIn.ACTION_SEND_REQUEST), the arguments as StandIn.EXTRA_*. */
	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays,
								Bitmap icon, String description) {
		return new Intent(StandIn.ACTION_SEND_REQUEST).putExtra(StandIn.EXTRA_TYPE, type)
				.putExtra(StandIn.EXTRA_PAYLOAD, data).putExtra(StandIn.EXTRA_LIFETIME_DAYS, requestLifetimeDays)
				.putExtra(StandIn.EXTRA_ICON, icon).putExtra(StandIn.EXTRA_MESSAGE, description);
	}

	/** types is a mask of GameRequest.TYPE_*; the order is the test's. Nothing when not connected. */
	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection,
														  int types, int sortOrder) {
		List<GameRequest> loaded = StandIn.connected(client)
				? StandIn.requests(requestDirection) : new ArrayList<GameRequest>();
		return new PendingResult<LoadRequestsResult>(new LoadRequestsResult(loaded, types));
	}

	/** Accepted requests leave the inbound ones. */
	public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds) {
		StandIn.accept(requestIds);
		return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult(requestIds));
	}

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
		StandIn.setRequestListener(listener);
	}

	public void unregisterRequestListener(GoogleApiClient client) { StandIn.setRequestListener(null); }
}

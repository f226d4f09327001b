package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;

import java.util.HashMap;

/**
 * Skeleton: filled by the social adapters' work.
 */
public class VkontakteAdapter extends NetworkAdapter {
	VkontakteAdapter(ACountry activity, NetworkFactory factory, int param) {
		super(activity, factory);
	}

	@Override
	public boolean login(String inviter) {
		return false;
	}

	@Override
	public String getTargetUrl() {
		return "";
	}

	@Override
	public boolean logout() {
		return false;
	}

	@Override
	public boolean isLogged() {
		return false;
	}

	@Override
	public boolean queryFriends() {
		return false;
	}

	@Override
	public boolean sendToWall(HashMap<String, String> context, int[] pixel, int imageWidth, int imageHeight) {
		return false;
	}

	@Override
	public boolean requestUsersProfiles(String idsList, long requestId) {
		return false;
	}

	@Override
	public boolean inviteFriend(String id, String message) {
		return false;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean clear) {
		return null;
	}

	@Override
	public void deInit() {
	}
}

/*
 * Logs in synchronously: login builds the profile from the game's device id and reports completion
 * before it returns, and logout clears the flag and reports at once. Every social feature returns
 * false so callers know no callback will follow, and deInit has no pending work to stop.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

/**
 * The game's own network: no other network signs the player in. The player is the device's own
 * user, under the device's id, which stays a temporary user id until the game server gives the
 * player one; the login carries the player who invited this one. It has no friends, wall or
 * invitations of its own.
 */
public class SQAdapter extends NetworkAdapter
{
	SQAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);

		Logger.info("[SQ] create adapter");
	}

	@Override
	public boolean login(String inviter)
	{
		// A fresh profile on each login, emptied before the id and inviter are set, so nothing
		// from an earlier login remains.
		userProfile = new UserProfile();
		userProfile.empty();
		userProfile.setUserID(GameMain.instance().getUID());
		userProfile.setInviteID(inviter);
		userProfile.setTemporaryUserID(true);

		Logger.info("[SQ] login of the device's user, invited by: " + inviter);
		// The flag is set before onLoginComplete, so an isLogged call made from that callback sees
		// true.
		isLogged = true;
		onLoginComplete();
		return true;
	}

	@Override
	public boolean logout()
	{
		isLogged = false;
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean isLogged()
	{
		return isLogged;
	}

	@Override
	public boolean queryFriends()
	{
		return false;
	}

	@Override
	public boolean sendToWall(HashMap<String, String> context, int[] pixel, int imageWidth, int imageHeight)
	{
		return false;
	}

	@Override
	public boolean requestUsersProfiles(String idsList, long requestId)
	{
		return false;
	}

	@Override
	public boolean inviteFriend(String id, String message)
	{
		return false;
	}

	/**
	 * A new player starts here, on the device, so the tutorial may start.
	 */
	@Override
	public int getFlags()
	{
		return NetworkFlags.sqc_network_flag_able_to_start_tutorial;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean clear)
	{
		return null;
	}

	@Override
	public String getTargetUrl()
	{
		return "";
	}

	@Override
	public void deInit()
	{
	}
}

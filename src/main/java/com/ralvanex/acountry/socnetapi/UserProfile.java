/*
 * Holds one user's profile as plain fields and builds it from the JSON of different social
 * networks, each parser mapping that network's keys onto the same fields and keeping the source
 * object in originalJSON. The parsers read keys with optString, so a missing key becomes an empty
 * string, while fields a parser never sets stay null. Only the Kakao parser starts from empty(),
 * so which fields are null depends on the parser used. UserSerializer reads the result through the
 * getters.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile
{

	public JSONObject getOriginalJSON() 
	{
		return originalJSON;
	}
	public String getUserFirstName()
	{
		return userFirstName;
	}
	public void setUserFirstName(String userFirstName)
	{
		this.userFirstName = userFirstName;
	}
	public String getUserLastName()
	{
		return userLastName;
	}
	public void setUserLastName(String userLastName)
	{
		this.userLastName = userLastName;
	}
	public String getUserAlias()
	{
		return userAlias;
	}
	public void setUserAlias(String userAlias)
	{
		this.userAlias = userAlias;
	}
	public String getGender()
	{
		return gender;
	}
	
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public void setGender(String gender)
	{
		this.gender = gender;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}
	
	public boolean isDefaultAvatar()
	{
		return isDefaultAvatar;
	}
	public void setIsDefaultAvatar(boolean isDefaultAvatar)
	{
		this.isDefaultAvatar = isDefaultAvatar;
	}
	public String getUserID()
	{
		return userID;
	}
	
	public void setUserID(String userID)
	{
		this.userID = userID;
	}
	public boolean isInGame() 
	{
		return inGame;
	}
	public void setInGame(boolean inGame) 
	{
		this.inGame = inGame;
	}
	
	
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTrackingID() 
	{
		return trackingID;
	}
	public void setTrackingID(String id)
	{
		trackingID = id;
	}
	public String getInviteID() 
	{
		return inviteID;
	}
	public void setInviteID(String id)
	{
		inviteID = id;
	}	
	public boolean isTemporaryUserID() 
	{
		return isTemporaryUserID;
	}
	public void setTemporaryUserID(boolean is_temp)
	{
		isTemporaryUserID = is_temp;
	}	
	
	/**
	 * Package-private with no initializer, so the string fields start as null; the parsers assign
	 * originalJSON directly because it has no setter.
	 */
	String userID;
	String userFirstName;   
    String userLastName;
    String userAlias;
    String gender;
    String avatar;
    String country;
    String email;
    String trackingID;
    String inviteID;
    JSONObject originalJSON;
    boolean isDefaultAvatar = false;
    boolean inGame = false;
    boolean isTemporaryUserID = false;
    
    /**
     * profile must be non-null, as the first log line calls its toString.
     */
    public static UserProfile parseFacebookProfile(JSONObject profile)
    {
		Logger.verbose("[UserProfile] parseFacebookProfile Inner JSON: " + profile.toString());
    	UserProfile p = new UserProfile();
		
    	p.originalJSON = profile;
		p.setUserID(profile.optString("id"));
		p.setUserFirstName(profile.optString("first_name"));
		p.setUserLastName(profile.optString("last_name"));
		p.setUserAlias(profile.optString("name"));
		p.setGender(profile.optString("gender"));
		
		p.setAvatar("");
		// optString turns a nested object into its JSON text, which is parsed again here. A
		// picture whose is_silhouette is true keeps the empty avatar and leaves isDefaultAvatar
		// false, while a non-silhouette picture with an empty url marks the default avatar.
		String url = profile.optString("picture");
		if (url.length() != 0)
		{
			JSONObject picture;
			try 
			{
				picture = new JSONObject(url);
				JSONObject data = picture.getJSONObject("data");
				boolean is_silhouette = data.getBoolean("is_silhouette");
				if (!is_silhouette)
				{
					url = data.getString("url");
					if (url.length() != 0)
					{
						// https avatar urls are downgraded to http
						if (url.startsWith("https:")) url = "http:" + url.substring(6);
						p.setAvatar(url);
					}
					else
					{
						p.setIsDefaultAvatar(true);
					}
				}
			} 
			catch (JSONException e) 
			{
				// A parse failure or a missing data, is_silhouette or url key lands here, leaving
				// the avatar empty.
				Logger.error("[FACEBOOK] can't get avatar url: " + e.getMessage());
			}
		}
		
		
		p.setCountry("");
		
		// The location object's name is stored as the country; country stays empty when location
		// or its name is missing or cannot be parsed.
		url = profile.optString("location");
		if (url.length() != 0)
		{
			JSONObject location;
			try 
			{
				location = new JSONObject(url);
				String location_name = location.optString("name");
				
				if (location_name.length() != 0)
				{
					p.setCountry(location_name);
				}
			} 
			catch (JSONException e) 
			{
				Logger.error("[FACEBOOK] can't get country name: " + e.getMessage());
			}
		}
		
		
		// Email is set only when present; otherwise it stays null and the serializer omits it.
		url = profile.optString("email");
		if (url.length() != 0)
		{
			p.setEmail(url);
			Logger.verbose("[FACEBOOK] email: " + p.getEmail());
		}
		
		
		Logger.verbose("[FACEBOOK] avatar url: " + p.getAvatar());
		
		Logger.verbose("[FACEBOOK] parseFacebookProfile id: " + profile.optString("id"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile first_name: " + profile.optString("first_name"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile last_name: " + profile.optString("last_name"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile username: " + profile.optString("username"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile gender: " + profile.optString("gender"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile name: " + profile.optString("name"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile picture: " + profile.optString("picture"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile location: " + profile.optString("location"));
    	return p;
    }
    
    public static UserProfile parseVkontakteProfile(JSONObject profile)
    {
    	UserProfile p = new UserProfile();
    	p.originalJSON = profile;
		p.setUserID(profile.optString("uid"));
		p.setUserFirstName(profile.optString("first_name"));
		p.setUserLastName(profile.optString("last_name"));
		p.setUserAlias(profile.optString("nickname"));
		// Sex "2" maps to male, and every other value, including a missing key, maps to female.
		p.setGender(profile.optString("sex").compareTo("2")==0?"male":"female");
		p.setAvatar(profile.optString("photo_big"));
		return p;
    }
    
    
    static public UserProfile parseMoiMirProfile(JSONObject profile)
    {
    	UserProfile p = new UserProfile();
    	p.originalJSON = profile;
		p.setUserID(profile.optString("uid"));
		p.setUserFirstName(profile.optString("first_name"));
		p.setUserLastName(profile.optString("last_name"));
		// Here the male code is "0"; any other value, missing included, gives female.
		p.setGender(profile.optString("sex").compareTo("0")==0?"male":"female");
		p.setAvatar(profile.optString("pic_big"));
		p.setUserAlias(profile.optString("nick"));
		
		Logger.verbose("[MOIMIR] parseMoiMirProfile id: " + profile.optString("uid"));
		Logger.verbose("[MOIMIR] parseMoiMirProfile first_name: " + profile.optString("first_name"));
		Logger.verbose("[MOIMIR] parseMoiMirProfile last_name: " + profile.optString("last_name"));
		Logger.verbose("[MOIMIR] parseMoiMirProfile sex: " + profile.optString("sex"));
		Logger.verbose("[MOIMIR] parseMoiMirProfile pic_big: " + profile.optString("pic_big"));
		Logger.verbose("[MOIMIR] parseMoiMirProfile nick: " + profile.optString("nick"));
		
		return p;
    }

    static public UserProfile parseOdnoklassnikiProfile(JSONObject profile)
    {
    	UserProfile p = new UserProfile();
    	p.originalJSON = profile;
		String id = profile.optString("uid");
		// A non-empty uid gets a prefix, so "123" becomes "-OD-123"; an empty uid stays empty.
		if (!id.isEmpty()) id = "-OD-" + id;
		p.setUserID(id);
		p.setUserFirstName(profile.optString("first_name"));
		p.setUserLastName(profile.optString("last_name"));
		p.setUserAlias(profile.optString("nickname"));
		p.setGender(profile.optString("gender"));
		p.setAvatar(profile.optString("pic_2"));
		// Overwrites the pic_2 value, so the avatar always holds pic_3, even when that key is
		// missing and yields an empty string.
		p.setAvatar(profile.optString("pic_3"));
		return p;
    }
    
    public static UserProfile parseKakaoProfile(JSONObject profile) 
    {
    	UserProfile p = new UserProfile();
    	// Called before originalJSON is set, since empty() resets it to null. It also makes
    	// country, email, gender, last name and alias empty strings rather than null, because this
    	// parser never reads them.
    	p.empty();
    	p.originalJSON = profile;
		p.setUserID(profile.optString("user_id"));
		p.setUserFirstName(profile.optString("nickname"));

		p.setAvatar(profile.optString("profile_image_url"));
		return p;		
	}
	
	
	@Override
	public String toString()
	{
		// Leaves out trackingID, inviteID and the three boolean flags.
		String result;
		result = "Original json: " + originalJSON + "\n Id: " + userID + "\n First name: " + userFirstName
					+"\n Last name: "+userLastName+"\n User alias: "+userAlias+"\n Gender: "+gender+"\n avatar: "+avatar
					+ "\n country: " + country + "\n email: "+email;
		return result;
	}
    /**
     * Resets the eight profile strings to empty and originalJSON to null; trackingID, inviteID and
     * the boolean flags keep their values.
     */
    public void empty()
	{
		setUserID("");
		setUserFirstName("");
		setUserLastName("");
		setUserAlias("");
		setGender("");
		setAvatar("");
		setCountry("");
		setEmail("");
		originalJSON = null;
	}

    
}

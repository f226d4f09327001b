/*
 * Serializes UserProfile objects to JSON text through one static Gson instance whose custom
 * serializer is registered once, when the class loads. Each string field appears under a
 * snake_case key only when it is non-null. The three boolean flags are always written, and the
 * stored source JSON is nested under original_json.
 */
package com.ralvanex.acountry.socnetapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralvanex.acountry.Logger;

import java.lang.reflect.Type;
import java.util.List;

public class UserSerializer 
{
    private static Gson gson;

	 static 
	 {
		    JsonSerializer<UserProfile> serializerUser =  new JsonSerializer<UserProfile>() 
		    {
		        @Override
		        public JsonElement serialize(UserProfile user,Type type, JsonSerializationContext context) 
		        {
		            JsonObject result = new JsonObject();
		            if (user.getUserID()!=null) result.add("user_id", new JsonPrimitive(user.getUserID()));
		            if (user.getUserFirstName()!=null) result.add("first_name", new JsonPrimitive(user.getUserFirstName()));
		            if (user.getUserLastName()!=null) result.add("last_name", new JsonPrimitive(user.getUserLastName()));
		            if (user.getUserAlias()!=null) result.add("alias", new JsonPrimitive(user.getUserAlias()));
		            if (user.getGender()!=null) result.add("gender", new JsonPrimitive(user.getGender()));
		            if (user.getAvatar()!=null) result.add("avatar", new JsonPrimitive(user.getAvatar()));
		            // Booleans are primitives, so this key and the other two flag keys are written
		            // for every profile, unlike the null-checked strings.
		            result.add("is_default_avatar", new JsonPrimitive(user.isDefaultAvatar()));
		            if (user.getEmail()!=null) result.add("email", new JsonPrimitive(user.getEmail()));
		            if (user.getCountry()!=null) result.add("country", new JsonPrimitive(user.getCountry()));
		            if (user.getTrackingID()!=null) result.add("tracking_id", new JsonPrimitive(user.getTrackingID()));
		            if (user.getInviteID()!=null) result.add("invite_id", new JsonPrimitive(user.getInviteID()));
		            result.add("in_game", new JsonPrimitive(user.isInGame()));
		            result.add("is_temporary_user_id", new JsonPrimitive(user.isTemporaryUserID()));
		            
		            try
		            {
			            // The org.json object is converted through its text into a Gson tree, so
			            // it nests as an object rather than a quoted string. If parsing fails, the
			            // key is left out and the rest of the result is still returned.
			            if (user.getOriginalJSON()!=null) result.add("original_json", new JsonParser().parse(user.getOriginalJSON().toString()).getAsJsonObject());
		            }
		            catch (Exception ex)
		            {
		            	Logger.error("[UserSerializer] serialize original json exception: " + ex.getMessage());
		            }
		            return result;
		        }
		    };

	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.registerTypeAdapter(UserProfile.class, serializerUser);
	     gson = gsonBuilder.create();
	 }
	
	public static String toJSON(UserProfile profile)
	{
		return gson.toJson(profile);
	}
	/**
	 * Produces a JSON array; Gson resolves each element by its runtime class, so the registered
	 * serializer also applies to list elements.
	 */
	public static String toJSON(List<UserProfile> profiles)
	{
		return gson.toJson(profiles);
	}
}

/*
 * Wraps a SmartFox client for chat. Public methods send connect, login, room create and join, and
 * message requests, and incoming events are relayed to native callbacks bound through JNI. Each
 * event the client dispatches is posted to the main looper. dispatchImpl then routes it by type
 * string to a handler that extracts arguments (server time, room variables, sender, message,
 * command) and calls the matching native method. Requests are gated on state: login needs a
 * connection and no completed login, joining needs a login, and sending needs a joined room.
 */
package com.ralvanex.acountry;

import android.os.Handler;
import android.os.Looper;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Map;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;
import sfs2x.client.util.LagMonitor;

public class ChatClientAdapter implements IEventListener {

	/**
	 * Single client instance shared by all requests and listeners; the constructor turns BlueBox
	 * off before any connect.
	 */
	private SmartFox	        mClient = new SmartFox(false); 

	public ChatClientAdapter() {
		mClient.setUseBlueBox(false);		
		//add event listeners
		mClient.addEventListener("connection", this);		
		mClient.addEventListener("connectionLost", this);		
		mClient.addEventListener("connectionRetry", this);
		mClient.addEventListener("connectionResume", this);
		
		mClient.addEventListener("login", this);		
		mClient.addEventListener("loginError", this);		
		mClient.addEventListener("logout", this);

		mClient.addEventListener("roomJoin", this);		
		mClient.addEventListener("roomJoinError", this);
		mClient.addEventListener("roomAdd", this);
		mClient.addEventListener("roomCreationError", this);
		
		mClient.addEventListener("publicMessage", this);
		mClient.addEventListener("extensionResponse", this);
		mClient.addEventListener("pingPong", this);
	}
	
	@Override
	public void dispatch(final BaseEvent evt) throws SFSException{
		
		 // Posting to the main looper moves all event handling, including the native callbacks,
		 // onto the main thread in posting order. An SFSException raised while handling is logged
		 // and does not reach the client.
		 Handler handler = new Handler(Looper.getMainLooper());
		 handler.post(new Runnable() {			
			@Override
			public void run() {	
				try {
					dispatchImpl(evt);
				} catch (SFSException e) {
					Logger.error("[android_chat_client_adapter] exception: " + e.getMessage());
				}
			}
		});	
	}
	
	/**
	 * Returns 0 when the client has no lag monitor.
	 */
	public int getAveragePingTime(){
		LagMonitor lagMonitor = mClient.getLagMonitor();
		return lagMonitor != null ? lagMonitor.getAveragePingTime() : 0;
	}
	
	public boolean isHttpTunnelingEnabled(){
		return mClient.useBlueBox();
	}
	
	public void setHttpTunnelingEnabled(boolean enabled){
		mClient.setUseBlueBox(enabled);
	}
	
	public void connect(String address, int port){
		Logger.info("[android_chat_client_adapter] connect to " + address + ":" + port);
		mClient.connect(address, port);
	}

	public boolean isConnectionCompleted (){
		return mClient.isConnected();
	}
	
	public void disconnect(){
		Logger.info("[android_chat_client_adapter] disconnect");
		mClient.disconnect();
	}
	
	public void login(String user, String password, String zone){
		Logger.info("[android_chat_client_adapter] login");
		// Returns silently when the native side reports a completed login or the client is not
		// connected, so a skipped call produces no event.
		if(isLoginCompleted())
			return;
		if(!isConnectionCompleted())
			return;
		SFSObject data = new SFSObject();
		// The password is sent both as the request argument and under the pass key of the extra
		// parameters object.
		data.putUtfString("pass", password);
		mClient.send(new LoginRequest(user, password, zone, data));
	}
	
	public void logout(){
		Logger.info("[android_chat_client_adapter] logout");
		mClient.send(new LogoutRequest());
	}
	
	public void createChat(String name){
		Logger.info("[android_chat_client_adapter] create chat " +  name);
		RoomSettings settings = new RoomSettings(name);
		// Unlike join and send, creation is sent without checking connection or login state.
		// Success and failure arrive as roomAdd and roomCreationError events, which are only
		// logged.
		mClient.send(new CreateRoomRequest(settings, true));
	}

	public void joinChat(String name, String password){
		Logger.info("[android_chat_client_adapter] join chat " +  name);
		if(!isLoginCompleted())
			return;
		mClient.send(new JoinRoomRequest(name, password));
	}
	
	public boolean isChatJoinCompleted(){
		return mClient.getLastJoinedRoom() != null;
	}

	public void sendMessage(String message){
		Logger.info("[android_chat_client_adapter] send message: " +  message);
		// Messages are dropped while no room has been joined.
		if(!isChatJoinCompleted())
			return;
		mClient.send(new PublicMessageRequest(message));
	}
	
	public void enableLagMonitor(boolean enable, int interval, int queueSize){
		Logger.info("[android_chat_client_adapter] enable lag monitor");
		mClient.enableLagMonitor(enable, interval, queueSize);
	}
	
	public String getChatStringValue(String variableName){
		// Falls back to an empty string when no room is joined or the variable does not exist.
		String result = "";
		Room room = mClient.getLastJoinedRoom();
		if(room != null){
			RoomVariable variable = room.getVariable(variableName);
			if(variable != null){			    
			    result = variable.getStringValue();
			}
		}
		return result;
	}		
	
	protected void dispatchImpl(BaseEvent evt) throws SFSException{	    
		// Routes by event type; branches with a handler method reach a native callback, while the
		// others only log.
		final String type = evt.getType();
		if (type.equals("connection")){
			onConnection(evt);
		}else
		if (type.equals("connectionLost")){
		    onConnectionLost(evt);
		}else
		if (type.equals("connectionRetry")){
		    Logger.info("[android_chat_client_adapter] connection retry");
		}else
		if (type.equals("login")){
		    onLogin(evt);
		}else
		if (type.equals("loginError")){
		    onLoginError();
		}else
		if (type.equals("logout")){
		    Logger.info("[android_chat_client_adapter] logout");
		}else
		if (type.equals("roomJoin")){
		    onRoomJoin(evt);
		}else
		if (type.equals("roomJoinError")){
		    onRoomJoinError();
		}else
		if (type.equals("roomAdd")){
		    Logger.info("[android_chat_client_adapter] chat creation success");	
		}else
		if (type.equals("roomCreationError")){
		    Logger.error("[android_chat_client_adapter] chat creation error");
		}else
		if (type.equals("publicMessage")){
		    onPublicMessage(evt);
		}else
		if (type.equals("extensionResponse")){
		    onExtensionResponse(evt);
		}	
	}
	
	protected void onConnection(BaseEvent evt){
        // The success argument is compared with Boolean true, so any other value counts as a
        // failed connection.
        if (evt.getArguments().get("success").equals(true)){
            handleConnectionCompleted();
        }else{
            handleConnectionFailed();
        }
	}
	
	protected void onConnectionLost(BaseEvent evt){
		Logger.error("[android_chat_client_adapter] connection lost");
		handleConnectionLost();
	}
	
	protected void onLogin(BaseEvent evt){
		Logger.info("[android_chat_client_adapter] login success");
		// Server time stays 0 when the login event carries no data object.
		long serverTime = 0;		
	    SFSObject data = (SFSObject) evt.getArguments().get("data");
        if (data != null)
        {
            serverTime = data.getLong("server_time");
        }
        handleLoginCompleted(serverTime);		
	}
	
	protected void onLoginError(){
		Logger.error("[android_chat_client_adapter] login error");
		handleLoginFailed();
	}
	
	protected void onRoomJoin(BaseEvent evt){	
		Logger.info("[android_chat_client_adapter] chat join success");
		// History and notifications come from the messages and notifications room variables and
		// stay empty strings when the room or a variable is absent.
		String history = "";
		String notifications = "";		
        Room room = (Room) evt.getArguments().get("room");
        if (room != null)
        {
            RoomVariable messages_variable = room.getVariable("messages");
            if (messages_variable != null)
            {
                history = messages_variable.getStringValue();
            }
            RoomVariable notifications_variable = room.getVariable("notifications");
            if (notifications_variable != null)
            {
            	notifications = notifications_variable.getStringValue();
            }
        }
        handleChatJoinCompleted(history, notifications);
	}
	
	protected void onRoomJoinError(){
		Logger.error("[android_chat_client_adapter] chat join error");
		handleChatJoinFailed();
	}
	
	protected void onPublicMessage(BaseEvent evt){
		Logger.info("[android_chat_client_adapter] message received");
		Map<String, Object> args = evt.getArguments();
		// A missing sender is passed as an empty name; the message object is converted with
		// toString, or passed as an empty string when absent.
		String userName = "";
		final User user = (User) args.get("sender");
	    if (user != null)
	    {
	    	userName = user.getName();
	    }	    	    
	    final Object message = args.get("message"); 
	    handleMessageReceived(userName, message != null ? message.toString() : "");
	}	
	
	protected void onExtensionResponse(BaseEvent evt){
		Logger.info("[android_chat_client_adapter] extension response received");
        // Extract command name from the response object
        Object command = evt.getArguments().get("cmd");
        // A missing cmd argument is passed as an empty string.
        handleCommandMessageReceived(command != null ? command.toString() : "");
	}
	
	/**
	 * Implemented in native code and bound through JNI; the on handlers call them on the main
	 * thread.
	 */
	public native void handleConnectionCompleted();
	public native void handleConnectionFailed();	
	public native void handleConnectionLost();
	public native void handleLoginCompleted(long serverTime);
	public native void handleLoginFailed();
	public native void handleMessageReceived(String user, String message);
	public native void handleCommandMessageReceived(String message);
	public native void handleChatJoinCompleted(String history, String notifications);
	public native void handleChatJoinFailed();
	/**
	 * Native query that login consults so it does not send a second login request.
	 */
	public native boolean isLoginCompleted();	
}

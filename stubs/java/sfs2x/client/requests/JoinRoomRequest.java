// Replacement for the SmartFox 2X client's join-room request (by room name, with a password).
package sfs2x.client.requests;

public class JoinRoomRequest extends BaseRequest {
    private final String name, password;

    public JoinRoomRequest(String name, String password) { this.name = name; this.password = password; }

    @Override public Object[] getWireFields() { return new Object[] {"join", name, password}; }
}

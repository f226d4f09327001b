// Replacement for the SmartFox 2X client's login request: user name, password, zone and extra data.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest extends BaseRequest {
    private final String userName, password, zoneName;
    private final SFSObject params;

    public LoginRequest(String userName, String password, String zoneName, SFSObject params) {
        this.userName = userName; this.password = password; this.zoneName = zoneName;
        this.params = params != null ? params : new SFSObject();
    }
    public LoginRequest(String userName, String password, String zoneName) { this(userName, password, zoneName, null); }

    @Override public Object[] getWireFields() { return new Object[] {"login", userName, password, zoneName, params}; }
}

// Replacement for the SmartFox 2X client's logout request (leaves the zone, stays connected).
package sfs2x.client.requests;

public class LogoutRequest extends BaseRequest {
    @Override public Object[] getWireFields() { return new Object[] {"logout"}; }
}

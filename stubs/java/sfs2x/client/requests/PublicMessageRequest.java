// Replacement for the SmartFox 2X client's public message request (to the last joined room).
package sfs2x.client.requests;

public class PublicMessageRequest extends BaseRequest {
    private final String message;

    public PublicMessageRequest(String message) { this.message = message; }

    @Override public Object[] getWireFields() { return new Object[] {"pub", message}; }
}

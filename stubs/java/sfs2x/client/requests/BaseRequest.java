// Replacement for the SmartFox 2X client's request supertype: each request is one line of the
// replacement client's wire format (sfs2x.client.core.Wire).
package sfs2x.client.requests;

public abstract class BaseRequest {
    /** The fields of this request's line: its command name first, then Strings, Booleans, SFSObjects. */
    public abstract Object[] getWireFields();
}

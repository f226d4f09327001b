// Replacement for the SmartFox 2X client's event listener interface (see sfs2x/client/SmartFox.java).
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
    void dispatch(BaseEvent event) throws SFSException;
}

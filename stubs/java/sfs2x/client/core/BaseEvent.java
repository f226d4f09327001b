// Replacement for the SmartFox 2X client's event: a type name and its arguments
// (see sfs2x/client/SmartFox.java for the names and arguments that the replacement client sends).
package sfs2x.client.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BaseEvent {
    private final String type;
    private final Map<String, Object> arguments;

    public BaseEvent(String type, Map<String, Object> arguments) {
        this.type = type;
        this.arguments = Collections.unmodifiableMap(arguments == null ? new HashMap<String, Object>() : new HashMap<String, Object>(arguments));
    }

    public String getType() { return type; }
    public Map<String, Object> getArguments() { return arguments; }

    @Override public String toString() { return "BaseEvent(" + type + ", " + arguments + ")"; }
}

// Replacement for the SmartFox 2X client's room variable: a named string value that the chat
// server keeps for a room and sends to the users in it.
package sfs2x.client.entities.variables;

public class RoomVariable {
    private final String name;
    private final String value;

    public RoomVariable(String name, String value) { this.name = name; this.value = value; }

    public String getName() { return name; }
    public String getStringValue() { return value; }
    public Object getValue() { return value; }

    @Override public String toString() { return "RoomVariable(" + name + "=" + value + ")"; }
}

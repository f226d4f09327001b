// Replacement for the SmartFox 2X client's room settings: the name (and an optional password) of a
// room to create.
package sfs2x.client.requests;

public class RoomSettings {
    private final String name;
    private String password = "";

    public RoomSettings(String name) { this.name = name; }

    public String getName() { return name; }
    public String getPassword() { return password; }
}

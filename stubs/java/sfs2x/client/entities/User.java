// Replacement for the SmartFox 2X client's user entity: a logged-in user of the chat, by name.
package sfs2x.client.entities;

public class User {
    private final String name;
    private final boolean itMe;

    public User(String name, boolean itMe) { this.name = name; this.itMe = itMe; }
    public User(String name) { this(name, false); }

    public String getName() { return name; }

    @Override public String toString() { return "User(" + name + ")"; }
}

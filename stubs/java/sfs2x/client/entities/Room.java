// Replacement for the SmartFox 2X client's room entity: a chat room by name with the room
// variables that the server sent at join and since.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.entities.variables.RoomVariable;

public class Room {
    private final String name;
    private final Map<String, RoomVariable> variables = Collections.synchronizedMap(new LinkedHashMap<String, RoomVariable>());

    public Room(String name) { this.name = name; }

    public String getName() { return name; }
    public RoomVariable getVariable(String varName) { return variables.get(varName); }
    public List<RoomVariable> getVariables() { synchronized (variables) { return new ArrayList<RoomVariable>(variables.values()); } }
    public void setVariable(RoomVariable variable) { variables.put(variable.getName(), variable); }

    @Override public String toString() { return "Room(" + name + ", " + getVariables() + ")"; }
}

// Replacement for the SmartFox 2X client's create-room request, optionally joining the new room.
package sfs2x.client.requests;

public class CreateRoomRequest extends BaseRequest {
    private final RoomSettings settings;
    private final boolean autoJoin;

    public CreateRoomRequest(RoomSettings settings, boolean autoJoin) { this.settings = settings; this.autoJoin = autoJoin; }

    @Override public Object[] getWireFields() {
        return new Object[] {"create", settings.getName(), settings.getPassword(), autoJoin};
    }
}

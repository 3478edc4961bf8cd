/**
 * Plain per-actor record with public fields for type, state, position, animation frame, direction,
 * visibility, labels, speed, hits and flags.
 */
public class ActorData {

    public byte kind;
    public byte state;
    public short posX;
    public short posY;
    public byte frame;
    public byte direction;
    public boolean visible = true;
    public String label = null;
    public String text = null;
    public byte speed;
    public byte hits = 0;
    public byte flags = 0;
    public byte facing = -1;

}

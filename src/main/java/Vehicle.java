/**
 * A race car: Entity's sprite position plus race state such as lap, node, fuel, timer and lanes.
 * Static helpers switch a car's state, measure its start distance on the grid and clear its timer
 * and fuel.
 */
final class Vehicle extends Entity {
    public static boolean vibrationEnabled;
    public static Entity defaultEntity;
    public static int cellArea;
    public static int halfArea;
    public static int quarterArea;
    public static int eighthArea;
    public static short formCounter;
    public static byte TIC;
    public static short maxDist;

    public byte carId;
    public byte state;
    public boolean active;
    public boolean visible;
    public int health;
    public int distance;
    public byte damage;
    public byte[] roadLanes = new byte[2];
    public byte roadLane;
    public short y;
    public short lapY;
    public short Y2;
    public short turn;
    public short oldturn;
    public byte node;
    public byte oldNode;
    public byte lap;
    public short dist;
    public short gridOffset;
    public int fuel;
    public int maxFuel;
    public long timer;

    public Vehicle(GameCanvas canvas, byte carId, byte frame, byte layer, int xpos, int ypos, short maxSpeed, short dir) {
        super(carId, frame, layer, xpos, ypos, dir);
        this.carId = carId;
    }

    // State 1 puts the car in the race, state 2 (finished) takes it out.
    public static final void setState(Vehicle car, byte state) {
        car.state = state;
        // Any state other than 1, including 0, leaves active false.
        car.active = state == 1;
    }

    // The car stands on its grid place; dist is its distance from the start line (node 0).
    public static final void initCar(Vehicle car) {
        car.visible = true;
        short[] start = RaceTrack.nodes[0];
        // When node 0's angle is 0 the gap is measured in y, otherwise in x. For example, a car at
        // y 300 with the node's y1 at 280 gets dist 20. The short cast wraps gaps above 32767.
        if(RaceTrack.angle(start) == 0) car.dist = (short) Math.abs(car.ypos - start[RaceTrack.y1Index]);
        else car.dist = (short) Math.abs(car.xpos - start[RaceTrack.x1Index]);
    }

    public static final void resetCar(Vehicle car) {
        car.timer = 0;
        car.fuel = 0;
    }
}

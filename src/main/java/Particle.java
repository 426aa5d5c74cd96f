/**
 * One moving point of a Skill: position, velocity, acceleration, remaining life and size.
 */
public class Particle {
    int x;
    int y;
    int vx;
    int vy;
    int accel;
    int life;
    int size;
}

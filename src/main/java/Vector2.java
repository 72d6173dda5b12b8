/**
 * Holds a position, a byte velocity and a taken flag.
 */
public class Vector2 {
  // position
  int x;
  int y;
  // velocity
  byte dx;
  byte dy;

  boolean taken = false;
}

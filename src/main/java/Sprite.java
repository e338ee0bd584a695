/**
 * A moving thing of the game world. Positions carry 10 fraction bits; speeds are in 1/4194304 px
 * per ms and accelerations in speed units per ms. World y grows upward.
 */
public class Sprite {

  public int type;

  /**
   * Pixel position times 1024; getX and getY drop the fraction.
   */
  public int posX;

  public int posY;

  public int vx;

  public int vy;

  public int ax;

  public int ay;

  public int width;

  public int height;

  public int timer;

  public int state;

  public boolean active;

  public boolean background;

  public Sprite(int type) {
    this.type = type;
  }

  /**
   * A speed unit moves 1/4194304 px per ms, which is 2^-12 of a position unit.
   */
  public void update(int delta) {
    // Speed changes before position, so the new speed already moves the sprite in this step.
    vx += ax * delta;
    vy += ay * delta;
    // The long product keeps vx * delta from overflowing; for example vx 4096 over 16 ms adds
    // 65536 >> 12 = 16 units, 1/64 px.
    posX += (int)((long) vx * delta >> 12);
    posY += (int)((long) vy * delta >> 12);
    timer += delta;
  }

  public int getX() {
    // An arithmetic shift rounds toward minus infinity: posX -1 gives -1, not 0.
    return posX >> 10;
  }

  public int getY() {
    return posY >> 10;
  }

  public void setPosition(int x, int y) {
    posX = x << 10;
    posY = y << 10;
  }

  public int getWorldX() {
    return getX();
  }

  public int getWorldY() {
    return getY();
  }

  public void setWorldPosition(int x, int y) {
    setPosition(x, y);
  }
}

/*
 * A mutable particle record. Position, lift and age can change after it is built, while life, size
 * and the dark flag stay fixed. No method here moves or ages it; whatever owns a Puff must update
 * x, y, lift and age through the setters.
 */
package com.zalrezo;

public final class Puff {
    private float age;
    private final boolean dark;
    private final float life;
    private float lift;
    private final float size;
    private float x;
    private float y;

    /**
     * Arguments are stored as given with no range checks, so a negative or zero life or size is
     * accepted.
     */
    public Puff(float x, float y, float lift, float age, float life, float size, boolean dark) {
        this.x = x;
        this.y = y;
        this.lift = lift;
        this.age = age;
        this.life = life;
        this.size = size;
        this.dark = dark;
    }

    public final float getX() {
        return this.x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getLift() {
        return this.lift;
    }

    public final void setLift(float lift) {
        this.lift = lift;
    }

    public final float getAge() {
        return this.age;
    }

    public final void setAge(float age) {
        this.age = age;
    }

    public final float getLife() {
        return this.life;
    }

    public final float getSize() {
        return this.size;
    }

    public final boolean getDark() {
        return this.dark;
    }
}

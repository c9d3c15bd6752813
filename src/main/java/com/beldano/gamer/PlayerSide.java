/*
 * Names the side a user plays, with examine and observe as non-playing modes; Game.getPlayer
 * indexes values() with a native number, so the constant order matters.
 */
package com.beldano.gamer;

public enum PlayerSide {
    white, black, examine, observe;

    /**
     * Any name other than exactly "white" or "black", including "observe", yields examine; a null
     * name throws NullPointerException from the string switch.
     */
    public static PlayerSide fromName(String name) {
        PlayerSide side;
        switch (name) {
            case "white":
                side = white;
                break;
            case "black":
                side = black;
                break;
            default:
                side = examine;
                break;
        }
        return side;
    }

    /**
     * examine and observe have no opposite and return themselves.
     */
    public PlayerSide opposite() {
        PlayerSide opposite = this;
        switch (this) {
            case black:
                opposite = white;
                break;
            case white:
                opposite = black;
                break;
            default:
        }
        return opposite;
    }

    @Override
    public String toString() {
        String s;
        switch (this) {
            case black:
                s = "black";
                break;
            case white:
                s = "white";
                break;
            default:
                s = "auto";
                break;
        }
        return s;
    }
}

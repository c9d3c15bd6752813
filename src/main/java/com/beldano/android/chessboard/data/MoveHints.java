/*
 * Mutable reply to a drag start that the board reads back: a permission, an optional list of
 * target squares, and special and enabled flags. A fresh instance has permission None, no target
 * list and both flags false.
 */
package com.beldano.android.chessboard.data;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * contains information in reaction on a drag move
 */
public class MoveHints {
	public enum Permission {None, Allow, Deny, AllowSpecial};

	private Permission permission = Permission.None;
	/**
	 * Stays null until setTargets is called, so readers must handle a missing list as well as an
	 * empty one.
	 */
	private ArrayList<Point> targets = null;
	private boolean special = false;
	private boolean enabled = false;

	public void setPermission(Permission perm) {
		permission = perm;
	}

	public void setTargets(ArrayList<Point> targets) {
		this.targets = targets;
	}

	public void setEnabled(boolean state) {
		enabled = state;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public Permission getPermission() {
		return permission;
	}

	public void setSpecial(boolean state) {
		special = state;
	}

	public ArrayList<Point> getTargets() {
		return targets;
	}

	public boolean getSpecial() {
		return special;
	}
}

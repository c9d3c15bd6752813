/*
 * Mutable 2D float vector; negate, rotate and setLength change it in place, while add returns a
 * new one.
 */
package com.beldano.android.chessboard.drawing;

//Simple vector with 2 coordinates
class Vector2 {
	public float x;
	public float y;

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static Vector2 add(Vector2 a, Vector2 b) {
		return new Vector2(a.x + b.x, a.y + b.y);
	}

	public void negate() {
		x = -x;
		y = -y;
	}

	/**
	 * With screen y pointing down, a positive angle turns clockwise on screen.
	 */
	public void rotate(float radians) {
		float newX = x * (float)Math.cos(radians) - y * (float)Math.sin(radians);
		float newY = x * (float)Math.sin(radians) + y * (float)Math.cos(radians);
		x = newX;
		y = newY;
	}

	public void setLength(float length) {
		// A zero vector yields NaN components.
		double oldLength = Math.sqrt(x * x + y * y);
		x *= (length / oldLength);
		y *= (length / oldLength);
	}
}

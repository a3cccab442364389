/*
 * Mutable triple of floats with plain getters and setters, and no arithmetic of its own.
 */
package com.ralvavan.playeranime;

/**
 * A point or offset in the player's 3D space; the coordinates are reachable both as fields and
 * through accessors.
 */
public class Vec3
{
	public float x, y, z;

	public Vec3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX()
	{
		return x;
	}

	public void setX(float x)
	{
		this.x = x;
	}

	public float getY()
	{
		return y;
	}

	public void setY(float y)
	{
		this.y = y;
	}

	public float getZ()
	{
		return z;
	}

	public void setZ(float z)
	{
		this.z = z;
	}

	public String toString()
	{
		// Prints the form "(x, y, z)", using Java's default float formatting.
		return "(" + x + ", " + y + ", " + z + ")";
	}
}

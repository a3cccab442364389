/*
 * Holds how one scene appears or disappears, keyed by the scene id stored in both name and target.
 * Until its fields are set it is an "appear" with direction 0, easing 1 and a duration of 500 ms.
 * getName returns the type, not the name field.
 */
package com.ralvavan.cinematic.model;

/**
 * How a scene appears (direction 0) or disappears (direction 1). It is looked up by the id of the
 * scene it applies to (name and target); getName gives its kind, such as "fade_in" or
 * "move_from_right".
 */
public class Transition
{
	public String name;
	public String target;
	public int direction = 0;
	public int easing = 1;
	public float duration = 500;
	private String type = "appear";

	public Transition(String target)
	{
		this.name = target;
		this.target = target;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the kind of transition, not its key
	 */
	public String getName()
	{
		return type;
	}

	public int getMode()
	{
		return direction;
	}

	public float getDuration()
	{
		return duration;
	}

	public int getInterpolation()
	{
		return easing;
	}

	public String toString()
	{
		return "Transition " + name + " " + type + " dir=" + direction + " " + duration + "ms";
	}
}

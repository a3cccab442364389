/*
 * Holds one transition between two scenes under its "previous;current" key, which is stored as
 * both name and targets. The order defaults to 0, so getType gives 300 until setOrder is called.
 */
package com.ralvavan.cinematic.model;

/**
 * A transition between two scenes, keyed "previous;current". Its order says whether the two
 * scenes change together or one after the other: getType is 300 plus the order, and 302 or 303
 * run the disappearing scene first, then the appearing one.
 */
public class SceneTransition
{
	public String name;
	public String targets;
	private int order = 0;

	public SceneTransition(String targets)
	{
		this.name = targets;
		this.targets = targets;
	}

	public String getTargets()
	{
		return targets;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public int getType()
	{
		return 300 + order;
	}

	public String toString()
	{
		return "SceneTransition " + targets + " order=" + order;
	}
}

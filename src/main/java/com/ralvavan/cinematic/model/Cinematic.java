/*
 * Holds a comic's scenes in order, each a PageInfo of pages, together with tables of named appear
 * and disappear transitions, named scene groups, and a list of page groups. A page is located
 * either by a scene index plus an offset inside that scene, or by a global index over all pages
 * joined scene after scene. getAllPages, getSceneFirstPageIndex and getGlobalPageIndex convert
 * between the two forms. getScene, getPageAt, getPageIndexAt and nextScene step over a scene that
 * has no pages. The put methods ignore a null entry or a null name, and a later entry with the
 * same name replaces the earlier one in its Hashtable.
 */
package com.ralvavan.cinematic.model;

import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

public class Cinematic
{
	private String name;
	private ComicConstants config;

	private Vector<PageInfo> scenes;
	
	private Dictionary<String, Transition> appearTransitions, disappearTransitions;
	private Dictionary<String, SceneTransition> groups;
	
	private Vector<PageGroup> pageGroups;

	public Cinematic(String name, ComicConstants config)
	{
		super();
		this.name = name;
		this.config = config;
		scenes = new Vector<PageInfo>();
		pageGroups = new Vector<PageGroup>();

		appearTransitions = new Hashtable<String, Transition>();
		disappearTransitions = new Hashtable<String, Transition>();
		groups = new Hashtable<String, SceneTransition>();
	}

	public int getSceneCount()
	{
		return scenes.size();
	}

	public PageInfo getScene(int i)
	{
		if (i >= getSceneCount() || i < 0)
			return null; // ERROR

		// An empty scene at i is skipped by returning the next one instead. Only one step is
		// taken, so with two empty scenes in a row the second, still empty, scene is returned.
		if(scenes.get(i).getPageCount() == 0)
			++i;
		
		// The bound check is repeated because the skip can move i past the last scene. For
		// example, an empty final scene gives null.
		return (i >= getSceneCount() || i < 0) ? null : scenes.get(i);
	}

	public void addScene(PageInfo pageInfo)
	{
		scenes.add(pageInfo);
	}

	public int getTotalPageCount()
	{
		int ret = 0;
		for (int i = 0; i < scenes.size(); i++)
		{
			ret += scenes.get(i).getPageCount();
		}
		return ret;
	}

	public Vector<Page3> getAllPages()
	{
		Vector<Page3> pages = new Vector<Page3>();

		for (int i = 0; i < scenes.size(); i++)
		{
			pages.addAll(scenes.get(i).getPages());
		}
		return pages;
	}
	
	public Page3 findPage(String idToSearch) {
		Vector<Page3> pages = getAllPages();
		Page3 ret = null;
		int i = 0;
		for (; ret == null && i<pages.size(); i++) 
			if(pages.get(i).getId().equals(idToSearch)) 
				ret = pages.get(i);
		return ret;
	}

	public Page3 getPageAt(int scene, int pageInScene)
	{
		Page3 ret = null;
		PageInfo pi = getScene(scene);

		// An offset past the end of the scene carries its surplus into the following scene. With
		// scenes of 3 and 4 pages, (0, 5) gives page 2 of scene 1. When no later scene exists, the
		// result is null.
		if (pi != null && pi.getPageCount() > pageInScene)
		{
			ret = pi.getPage(pageInScene);
		}
		else if (pi != null && pi.getPageCount() <= pageInScene && getScene(scene + 1) != null)
		{
			ret = getPageAt(nextScene(scene), pageInScene - pi.getPageCount());
		}

		return ret;
	}

	public int getPageIndexAt(int scene, int pageInScene)
	{
		int ret = scene;

		PageInfo pi = getScene(scene);
		int next = nextScene(scene);
		// Returns the scene index where the offset lands after the overflow is carried forward.
		// With the same 3- and 4-page scenes, (0, 5) gives 1. scene must be in range, because
		// getScene's null result is dereferenced.
		if (pi.getPageCount() <= pageInScene && getScene(next) != null)
		{
			ret = getPageIndexAt(next, pageInScene - pi.getPageCount());
		}
		return ret;
	}

	/**
	 * The index after the scene that getScene(scene) returns, which is the next one when scene is
	 * empty.
	 */
	private int nextScene(int scene)
	{
		return scenes.get(scene).getPageCount() == 0 ? scene + 2 : scene + 1;
	}

	
	public int getSceneFirstPageIndex(int sceneIndex) 
	{
		int ret = 0;
		// An index past the last scene gives -1, and a negative index gives 0. Otherwise the page
		// counts of all earlier scenes are summed: counts 3, 0, 4 give 3 for scene 2.
		if (sceneIndex >= scenes.size()) {
			ret = -1;
		} 
		else {
			for (int i=0 ; i<sceneIndex; i++) {
				ret += scenes.get(i).getPageCount();
			}
		}
		
		return ret;
	}
	
	
	public int[] findPageSceneIndex(String idToSearch) {
		int ret[] = new int[2];
		Vector<Page3> pages = getAllPages();
		int sceneFound = -1;
		int i = 0;
		int size = pages.size();
		// Records the position of the first matching page in the flattened list. An unknown id is
		// logged and then treated as position 0.
		for (; sceneFound == -1 && i<size; i++) 
			if(pages.get(i).getId().equals(idToSearch)) 
				sceneFound = i;
		if(sceneFound == -1)
		{
			Log.e("pageScenePosition", "scene index =-1 for id = " + idToSearch);
			sceneFound = 0;
		}
		
		// ret[1] is the number parsed from that page's label, used as a scene index, and ret[0] is
		// the position relative to that scene's first page. Example: label "2" at global position
		// 8 with scene counts 3 and 4 gives ret[1] = 2 and ret[0] = 8 - 7 = 1.
		ret[1] = parsePageNumber(sceneFound);
		ret[0] = sceneFound - getSceneFirstPageIndex(ret[1]);		
		return ret;
	}
	
	public int parsePageNumber(int pageIndex)
	{
		int scenes;
		// An index of 0 or below maps to 0, and an index beyond the total page count maps to the
		// last scene. Otherwise the leading integer of that page's label is returned, so "3 b"
		// gives 3. An index equal to the total, a null label, or a label that does not start with
		// an integer yields -1.
		if (pageIndex <= 0)
			scenes = 0;
		else if (pageIndex > getTotalPageCount())
			scenes = this.scenes.size() - 1;
		else
		{
			Vector<Page3> pages = getAllPages();
			if (pageIndex >= pages.size())
				scenes = -1; // ERROR
			else
			{
				String pageLabel = pages.get(pageIndex).getLabel();
				Scanner s = null;
				if (pageLabel != "" && pageLabel != null)
				{
					s = new Scanner(pageLabel);
					if (s.hasNextInt())
					{
						scenes = s.nextInt();
					}
					else
					{
						scenes = -1; // ERROR
					}
				}
				else
				{
					scenes = -1; // ERROR
				}
			}
		}
		return scenes;
	}

	public void putAppearTransition(Transition at)
	{
		if (at == null || at.name == null || at.name == "")
			; // invalid transition, ignored
		else
			appearTransitions.put(at.name, at);
	}

	public void putDisappearTransition(Transition dt)
	{
		if (dt == null || dt.name == null || dt.name == "")
			; // invalid transition, ignored
		else
			disappearTransitions.put(dt.name, dt);
	}
	
	public Transition getAppearTransition(String name)
	{
		return (name == "" || name == null)? null : appearTransitions.get(name);
	}

	public Transition getDisappearTransition(String name)
	{
		return (name == "" || name == null)? null : disappearTransitions.get(name);
	}
	
	public void putGroup(SceneTransition gi)
	{
		if (gi == null || gi.name == null || gi.name == "")
			; // invalid group, ignored
		else
			groups.put(gi.name, gi);
	}

	public SceneTransition getGroup(String name)
	{
		return (name == null || name == "")? null : groups.get(name);
	}

	
	/**
	 * Adds the offset to the scene's first global index, which reverses the split done in
	 * findPageSceneIndex. An out-of-range scene contributes -1 to the sum.
	 */
	public int getGlobalPageIndex(int sceneIndex, int pageIndexInScene) {
		return getSceneFirstPageIndex(sceneIndex)+pageIndexInScene;
	}
	
	
	/**
	 * Returns the live list, so any change a caller makes alters this cinematic's groups.
	 */
	public Vector<PageGroup> getPageGroups() {
		return pageGroups;
	}

	public void addPageGroup(PageGroup pageGroup) {
		pageGroups.add(pageGroup);
	}
	
	public PageGroup getLastPageGroup() {
		// Throws NoSuchElementException when no group has been added yet.
		return pageGroups.lastElement();
	}
	
	public PageGroup findPageGroup(String idToSearch) {
		PageGroup ret = null;
		int i = 0;
		// The first group holding a page with the given id is returned, or null when no group
		// holds one.
		for (; ret == null && i<pageGroups.size(); i++) { 
			int j = 0;
			for (; ret == null && j<pageGroups.get(i).pages.size(); j++)
				if(pageGroups.get(i).pages.get(j).getId().equals(idToSearch)) 
					ret = pageGroups.get(i);
		}
		return ret;
	}
	
	
	public String toString()
	{
		String res = "";

		// The number printed here is the count of scenes.
		res += "cinematic with " + scenes.size() + " pages \n";
		res += scenes + "\n  appearTransitions \n ";
		res += appearTransitions + " \n disappearTransitions \n ";
		res += disappearTransitions + " \n   groups \n" ; 
		res += groups;
		return res;
	}
	
	
}

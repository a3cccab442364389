/*
 * Builds a Comic model from a SAX parse of comic XML written with either full element and
 * attribute names or an abbreviated form, which is chosen once a "c" element appears. startElement
 * dispatches on the tag name through one long else-if chain. Section flags and the current device,
 * page, transition and zone fields decide where each new object is attached, and endElement clears
 * those flags and fields again. Document order matters: master pages must come before the
 * cinematics pages that look them up by id, a device element must enclose its cinematics pages,
 * and shots must follow the scene they belong to. Text arrives through characters() and is pushed
 * into the open text shot, and getComic returns the finished Comic once parsing ends.
 */
package com.ralvavan.cinematic.model;

import android.graphics.RectF;
import android.util.Log;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in these instance fields: start tags set them and matching end tags clear
 * them. comic is only created while null, so reusing one instance for a second document keeps
 * adding to the same Comic.
 */
public class ComicXmlHandler extends DefaultHandler{
	
	/*
	 * *********************** VARIABLES *************************
	 */	
	private boolean inPages = false;
	/**
	 * Together with inPages this separates a master page definition (pages outside cinematics)
	 * from a per-device page reference (pages inside cinematics).
	 */
	private boolean inCinematics = false;
	private boolean inScenes = false;
	private boolean inSceneTransitions = false;
	/**
	 * True from a shot's start to its end; zoneText, wait, move, zoom and parallel only touch
	 * currentZone while it is set.
	 */
	private boolean inTextZone=false;
	/**
	 * characters() gathers text for the open TextShot only while this is true.
	 */
	private boolean inText = false;
	/**
	 * While set, pages and page tags are not read as the master page list.
	 */
	private boolean inLocalizations = false;
	/**
	 * Set only by a "devices" tag, matched case-sensitively and with no short form; device
	 * elements are ignored outside it.
	 */
	private boolean inDevices = false;
		
	private String lastValue=null;
//the loaded comic will be stored in this
	private Comic comic = null;
//various parser lists and counters
	private Cinematic currentDevice = null;
	/**
	 * Scene and shot tags are only handled while this is non-null, that is, between the start and
	 * end of a page inside cinematics.
	 */
	private PageInfo currentPage = null;
	/**
	 * Targets of the latest sceneTransition, which a dissolve splits at the first ';' into
	 * disappear and appear targets.
	 */
	private String currentTargets;
	/**
	 * Replaced by a TextShot wrapping it when a zoneText appears inside the shot.
	 */
	private Shot currentZone = null;
	/**
	 * Effect child elements write type, duration and easing into it, and a direction of 1 also
	 * routes continue and break elements to its target page.
	 */
	private Transition currentTransition;
	/**
	 * Holds one group per scene that received a zoneText, keyed by scene id. A type 711 reader
	 * removes the scenes it covers, and the rest are added to the device when types_reader closes.
	 */
	private Dictionary<String,PageGroup> zoneEntries = new Hashtable<String,PageGroup>();
	/**
	 * The latest group built by a type 711 reader; a following reader of another type relabels it.
	 */
	private PageGroup currentSceneGroup;
	private PageGroup currentEntry = null;
	/**
	 * Needed by a break element to take the part of the targets string after the ';'.
	 */
	private SceneTransition currentSceneTransition;
 	/**
 	 * Set once a "c" element is seen and never cleared here, so every later attribute lookup uses
 	 * the short names.
 	 */
 	private boolean useShortNames = false;
 	/**
 	 * A video scene builds no Page3, and this flag also keeps its end tag from running the scene
 	 * end logic.
 	 */
 	private boolean inVideoScene = false;
 	
	/**
	 * Counters used by characters(); they are reset at every text end and whenever text arrives
	 * outside a text element.
	 */
	int charEventCount =0;
	int charEventMark =0;
	/**
	 * textValue is the text pushed to the shot; accumulatedText holds all chunks of the current
	 * text element so far.
	 */
	String textValue="";
	String accumulatedText="";
	
	/**
	 * Device types mapped to portrait constants; other names ending in -V are treated as portrait
	 * too.
	 */
	private static final List<String> portraitDevices = Arrays.asList(
			"iPhone-V", 
			"J2ME", 
			"Android-V",
			"iPad-V");	
	/**
	 * Device types mapped to landscape constants; unknown names without a -V suffix also fall back
	 * to landscape.
	 */
	private static final List<String> landscapeDevices = Arrays.asList(
			"iPhone-H", 
			"Android-H", 
			"iPad-H",
			"iPhone4",
			"iPhone4-H");
	
	
	/****************************
	 * 		 	GETTERS
	 ****************************
	 */
	public Comic getComic(){
		// Null until an aveComicsXML or comic element has been parsed.
		return this.comic;	
	}	
	
	
	/*
	 * *********************** CALLBACKS *************************
	 */

	@Override
	public void startElement(String nsURI, String localName, String qName, Attributes attributes) {
		
		// Branches are tried in order and the first match wins, so a tag name used in several
		// places goes to the first branch whose section flags fit. The root creates the Comic only
		// if none exists yet; a missing version gives an empty version and stores no AVE_version
		// info.
		if(localName.equalsIgnoreCase("aveComicsXML")){
			String version = attributes.getValue("version");
			if (comic == null) {
				if(version==null){				
					comic = new Comic("");
				}else {
					comic = new Comic(version);
					comic.putInfo(version, "AVE_version");
				}	
			}			
		}else if (localName.equalsIgnoreCase("comic") || localName.equalsIgnoreCase("c")) {
			if(localName.equalsIgnoreCase("c")){
				useShortNames = true;
			}
			if (comic == null) {
				comic = new Comic("");
			}			
			// The id attribute has the same name in both forms.
			comic.setId(attributes.getValue("id"));

			if(!useShortNames){
				comic.setTitle(attributes.getValue("title"));
				comic.putInfo(attributes.getValue("id"), "Comic_ID");
				comic.putInfo(attributes.getValue("editor"), "Publisher");							
				comic.putInfo(attributes.getValue("title"), "Title");
				comic.putInfo(attributes.getValue("cover"), "Cover");
				comic.putInfo(attributes.getValue("advicedOrientation"), "Orientation");	
			}
			else{
				comic.setTitle(attributes.getValue("tt"));
				comic.putInfo(attributes.getValue("id"), "Comic_ID");
				comic.putInfo(attributes.getValue("ed"), "Publisher");							
				comic.putInfo(attributes.getValue("tt"), "Title");
				comic.putInfo(attributes.getValue("co"), "Cover");
				comic.putInfo(attributes.getValue("ao"), "Orientation");
			}
			
		} else if (!inLocalizations && (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps"))) {
			inPages = true;

		} else if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {
			inCinematics = true;
			
		}else if(localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")){
			inScenes = true;
			
		}else if(localName.equalsIgnoreCase("sceneTransitions") || localName.equalsIgnoreCase("sTs")){
			inSceneTransitions = true;
			
		} else if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
			inLocalizations = true;

		}else if(inPages && !inCinematics && !inLocalizations &&  (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p"))){					
			float with;
			if(!useShortNames){
				try{
					with=Float.parseFloat(attributes.getValue("width"));
				}catch(NullPointerException e){
					Log.e("parsig page width", "with=\""+attributes.getValue("width")+"\"");
					Log.e("parsig page width", "pageId=\""+attributes.getValue("pageId")+"\"");
					Log.e("parsig page width", "numbre d'atts=" + attributes.getLength());
						
					Log.e("parsig page width", "<" + localName +" ");
					for(int i =0;i<attributes.getLength() ;i++)
					{
						Log.e("parsig page width", attributes.getQName(i) + " = " + attributes.getValue(i));	
						Log.e("parsig page width", "uri = " + attributes.getURI(i));	
						
					}
					with = 480f;
				}
			}else{
				with=Float.parseFloat(attributes.getValue("w"));
			}
			float height=!useShortNames ? Float.parseFloat(attributes.getValue("height")) : Float.parseFloat(attributes.getValue("h"));
			PageSize size = new PageSize(with,height);
			Page2 page;	
			if(useShortNames){
				page = new Page2(attributes.getValue("id"),attributes.getValue("n"),attributes.getValue("fn"),size);
			}
			else{
				page = new Page2(attributes.getValue("pageId"),attributes.getValue("name"),attributes.getValue("fileName"),size);
			}
			 // Stored as given, without the '#' that scene colours get below.
			 if (attributes.getValue("backgroundColor") !=null )// its optionnal so 
			{
				 page.setBackgroundColor(attributes.getValue("backgroundColor"));
			}
				
			// Pages are added in document order, and cinematics pages find them later by id.
			comic.addPage(page);		
		}else if(inPages && inCinematics && (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p"))){
			PageInfo pageInfo;
			if(useShortNames){
				pageInfo = new PageInfo(attributes.getValue("id"));
			}
			else{
				pageInfo = new PageInfo(attributes.getValue("pageId"));
			}
			// getPageById must find the page, so the master page list has to come first; a null
			// result throws on the next line.
			Page2 page=comic.getPageById(pageInfo.id);			
			pageInfo.setName(page.getName());
			pageInfo.setFileName(page.getFileName());
			// Hands on the master page's size and colour, which the renderer reads from the page info.
			pageInfo.setFormat(page);
			// currentDevice must already be set by an enclosing device element. The page info
			// becomes the device's next scene and currentPage, so the scenes and shots nested in
			// it attach here.
			currentDevice.addScene(pageInfo);
			currentPage=pageInfo;
		}else if(inSceneTransitions && inCinematics && (localName.equalsIgnoreCase("sceneTransition") || localName.equalsIgnoreCase("sT"))){			
			String targets = !useShortNames ? attributes.getValue("targets") : attributes.getValue("ts");
			SceneTransition g = new SceneTransition(targets);			
			Boolean bool = new Boolean(false);
			bool =  !useShortNames ? (attributes.getValue("order") != null && Integer.parseInt(attributes.getValue("order")) >= 0): (attributes.getValue("o") != null && Integer.parseInt(attributes.getValue("o")) >= 0);
			if(bool.booleanValue()){
				g.setOrder(!useShortNames ? Integer.parseInt(attributes.getValue("order")) : Integer.parseInt(attributes.getValue("o")));
			}
			this.currentDevice.putGroup(g);
			currentSceneTransition = g;
			// Kept for a dissolve nested in this group.
			currentTargets = g.targets;
			
		} else if(inSceneTransitions && inCinematics && (localName.equalsIgnoreCase("transition") || localName.equalsIgnoreCase("t"))){
			
			String type;
			if(!useShortNames){
				type = attributes.getValue("type");
			}
			else{
				type = attributes.getValue("t");
			}
			String targets = !useShortNames ? attributes.getValue("target") : attributes.getValue("ta");
			
			Transition t = new Transition(targets);
			
			if(type.equals("appear") || type.equals("a")){
				t.direction = 0;
				this.currentDevice.putAppearTransition(t);
				
			}		
			else{
				t.direction = 1;
				this.currentDevice.putDisappearTransition(t);
			}
			currentTransition = t;
			
		}else if(inSceneTransitions && inCinematics && localName.equalsIgnoreCase("dissolve")){
			this.currentDevice.getGroup(currentTargets);
			String disTarget ="";
			String appearTarget="";
			if(currentTargets.contains(";")){
				disTarget=currentTargets.substring(0, currentTargets.indexOf(";"));
				appearTarget= currentTargets.substring(currentTargets.indexOf(";")+1);
			}
			Transition disappearTransition = new Transition(disTarget);
			
			Transition appearTransition = new Transition(appearTarget);
			disappearTransition.setType("fade_out");				
			disappearTransition.direction = 1;					
			appearTransition.setType("fade_in");
			appearTransition.direction = 0;
				
			Boolean bool = new Boolean(false);
			// A positive time becomes the duration of both halves, while zero, negative or absent
			// keeps their defaults; a positive easing is applied the same way.
			bool =  !useShortNames ? (attributes.getValue("time") != null && Float.parseFloat(attributes.getValue("time")) > 0) : (attributes.getValue("t") != null && Float.parseFloat(attributes.getValue("t")) > 0);
			if(bool.booleanValue()){
				float time;
				if(!useShortNames){
					time= Float.parseFloat(attributes.getValue("time"));
				}
				else{
					time= Float.parseFloat(attributes.getValue("t"));
				}
				disappearTransition.duration = time;
				appearTransition.duration = time;
			}
			bool =  !useShortNames ? (attributes.getValue("easing") != null && Integer.parseInt(attributes.getValue("easing")) > 0): (attributes.getValue("e") != null && Integer.parseInt(attributes.getValue("e")) > 0);
			if(bool.booleanValue()){
				int e;
				if(!useShortNames){
					e= Integer.parseInt(attributes.getValue("easing"));
				}
				else{
					e= Integer.parseInt(attributes.getValue("e"));
				}
				disappearTransition.easing = e;
				appearTransition.easing = e;
			}				
							
			// Registered like ordinary transitions, one in each list.
			this.currentDevice.putDisappearTransition(disappearTransition);
			this.currentDevice.putAppearTransition(appearTransition);	
		}
		// Only the continuation elements belong here; a disappear transition's fade_out and move_to_*
		// children go on to the branch below.
		else if(currentTransition != null && currentTransition.direction == 1 && (localName.equalsIgnoreCase("continue")
				|| localName.equalsIgnoreCase("continue_same_line") || localName.equalsIgnoreCase("break"))){			
			// The page is looked up on the current device by the transition's target and must
			// exist.
			if(localName.equalsIgnoreCase("continue")){
				currentDevice.findPage(currentTransition.target).continuation = "continue";
			}							
			else if(localName.equalsIgnoreCase("continue_same_line")){
				currentDevice.findPage(currentTransition.target).continuation = "continue_same_line";
			}							
			else if(localName.equalsIgnoreCase("break")){
				// For a group with targets "p1;p2", a break under p1's disappear transition sets
				// p1's continuationTarget to "p2"; without a ';' the target is left unchanged.
				// This needs an open sceneTransition.
				Page3 p = currentDevice.findPage(currentTransition.target);
				p.continuation = "break";
				if(currentSceneTransition.getTargets().contains(";")){					
					p.continuationTarget =currentSceneTransition.getTargets().substring(currentSceneTransition.getTargets().indexOf(";")+1);
				}
			}
		}
		else if((inSceneTransitions && inCinematics && (localName.equalsIgnoreCase("appear") || localName.equalsIgnoreCase("ta"))) || 
				localName.equalsIgnoreCase("disappear") || localName.equalsIgnoreCase("td") || localName.equalsIgnoreCase("dissapear") || 
				localName.equalsIgnoreCase("fade_in") || localName.equalsIgnoreCase("tfi") || localName.equalsIgnoreCase("fade_out") || localName.equalsIgnoreCase("tfo") ||
				localName.equalsIgnoreCase("move_from_right") || localName.equalsIgnoreCase("tmfr") ||
				localName.equalsIgnoreCase("move_from_left") || localName.equalsIgnoreCase("tmfl") ||
				localName.equalsIgnoreCase("move_from_top") || localName.equalsIgnoreCase("tmft") ||
				localName.equalsIgnoreCase("move_from_bottom") || localName.equalsIgnoreCase("tfmb") ||
				localName.equalsIgnoreCase("move_to_right") ||localName.equalsIgnoreCase("tmtr") || localName.equalsIgnoreCase("move_to_left") ||
				localName.equalsIgnoreCase("tmtl") || localName.equalsIgnoreCase("move_to_top") || localName.equalsIgnoreCase("tmtt") ||
				localName.equalsIgnoreCase("move_to_bottom") || localName.equalsIgnoreCase("tmtb")){
			
			if(localName.equalsIgnoreCase("disappear") || localName.equalsIgnoreCase("dissapear")|| localName.equalsIgnoreCase("td")){				
				this.currentTransition.setType("disappear");
			}
			else if(localName.equalsIgnoreCase("appear") || localName.equalsIgnoreCase("ta")){				
				this.currentTransition.setType("appear");
			}				
			else if(localName.equalsIgnoreCase("continue")){
				currentTransition.setType("continue");
			}							
			else if(localName.equalsIgnoreCase("break")){
				currentTransition.setType("break");
			}					
			else if(localName.equalsIgnoreCase("fade_in") || localName.equalsIgnoreCase("tfi")){				
				this.currentTransition.setType("fade_in");
			}
			else if(localName.equalsIgnoreCase("fade_out") || localName.equalsIgnoreCase("tfo")){				
				this.currentTransition.setType("fade_out");
			}
			else if(localName.equalsIgnoreCase("move_from_right") || localName.equalsIgnoreCase("tmfr")){				
				this.currentTransition.setType("move_from_right");
			}							
			else if(localName.equalsIgnoreCase("move_from_left") || localName.equalsIgnoreCase("tmfl")){
				this.currentTransition.setType("move_from_left");
			}						
			else if(localName.equalsIgnoreCase("move_from_top") || localName.equalsIgnoreCase("tmft")){
				this.currentTransition.setType("move_from_top");
			}
			else if(localName.equalsIgnoreCase("move_from_bottom") || localName.equalsIgnoreCase("tfmb")){
				this.currentTransition.setType("move_from_bottom");
			}
			else if(localName.equalsIgnoreCase("move_to_right") || localName.equalsIgnoreCase("tmtr")){
				this.currentTransition.setType("move_to_right");
			}
			else if(localName.equalsIgnoreCase("move_to_left") || localName.equalsIgnoreCase("tmtl")){
				this.currentTransition.setType("move_to_left");
			}
			else if(localName.equalsIgnoreCase("move_to_top") || localName.equalsIgnoreCase("tmtt")){
				this.currentTransition.setType("move_to_top");
			}
			else if(localName.equalsIgnoreCase("move_to_bottom")|| localName.equalsIgnoreCase("tmtb")){
				this.currentTransition.setType("move_to_bottom");
			}	
				
			// Time and easing override the transition's values only when positive, as in the
			// dissolve branch.
			Boolean bool = new Boolean(false);
			bool =  !useShortNames ? (attributes.getValue("time") != null && Float.parseFloat(attributes.getValue("time")) > 0) : (attributes.getValue("t") != null && Float.parseFloat(attributes.getValue("t")) > 0);
			if(bool.booleanValue()){
				float f = !useShortNames ? Float.parseFloat(attributes.getValue("time")) : Float.parseFloat(attributes.getValue("t"));
				currentTransition.duration = f;
			}
			bool =  !useShortNames ? (attributes.getValue("easing") != null && Integer.parseInt(attributes.getValue("easing")) > 0): (attributes.getValue("e") != null && Integer.parseInt(attributes.getValue("e")) > 0);
			if(bool.booleanValue()){
				int f= !useShortNames ? Integer.parseInt(attributes.getValue("easing")): Integer.parseInt(attributes.getValue("e"));					
				currentTransition.easing = f;
			}							
		}		
		else if(localName.equals("devices")){
			inDevices = true;
		}else if(inDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))){
			String value;
			if(!useShortNames){
				value = attributes.getValue("type");
			}
			else{
				value = attributes.getValue("t");
			}
			ComicConstants constants;
			if (portraitDevices.contains(value)) {
				constants = ComicConstants.portrait();
			}
			else if(landscapeDevices.contains(value)){
				constants = ComicConstants.landscape();
			}
			else if(value.endsWith("-H")){
				constants = ComicConstants.landscape();
				Log.e("Unsupported device", "Treating unknow device: " + value + " as landscape...");
			}
			else if (value.endsWith("-V")) {
				constants = ComicConstants.portrait();
				Log.e("Unsupported device", "Treating unknow device: " + value + " as portrait...");
			}
			else {
				constants = ComicConstants.landscape();
				Log.e("Unsupported device", "Treating unknow device: " + value + " as landscape...");
			}
			
			// The cinematic shares comic.config, is stored under the constants' name, and stays
			// current until the device end tag.
			Cinematic cinematic = new Cinematic(comic.config, constants);			
			comic.addCinematic(cinematic, constants.getName());
			currentDevice = cinematic;
			
		} else if(currentPage != null && (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s"))){
			inVideoScene = (attributes.getValue("type")!=null) && attributes.getValue("type").equals("video");
			if(inVideoScene)
			{
			}			
			else			
			{
				Page3 page = new Page3(attributes.getValue("id"));			
				// Width is scaled by the page's widthRatio. The short form casts to int, so
				// w="100.6" with a ratio of 1 gives 100, while width="100.6" keeps 100.6. Height
				// is scaled the same way without truncation.
				page.setWidth(!useShortNames ? Float.parseFloat(attributes.getValue("width")) * currentPage.widthRatio : (int) (Float.parseFloat(attributes.getValue("w")) * currentPage.widthRatio));
				Float tmpHeight = Float.valueOf(0);
				tmpHeight = !useShortNames ? Float.parseFloat(attributes.getValue("height")) * currentPage.heightRatio : Float.parseFloat(attributes.getValue("h")) * currentPage.heightRatio;			
				page.setHeight(tmpHeight.floatValue()); 
				
				// Read only under their full names, in both forms. Everything from the first '.'
				// on is cut, so "640.0" gives 640, and a non-numeric remainder throws.
				String widthFile=attributes.getValue("widthFile");
				String heightFile=attributes.getValue("heightFile");
				if(widthFile!=null)
				{
					if(widthFile.contains("."))
						widthFile=widthFile.substring(0,widthFile.indexOf("."));
					page.setWidthFile(Integer.parseInt(widthFile));
				}					
				if(heightFile!=null)
				{
					if(heightFile.contains("."))
						heightFile=heightFile.substring(0,heightFile.indexOf("."));
					page.setHeightFile(Integer.parseInt(heightFile));
				}
				
				// Bounds use the unscaled attributes and hold right and bottom edges, so x=10 and
				// width=100 give a right edge of 110.
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				float width = !useShortNames ? x + Float.parseFloat(attributes.getValue("width")) : x + Float.parseFloat(attributes.getValue("w"));
				float height = !useShortNames ? y + Float.parseFloat(attributes.getValue("height")) : y + Float.parseFloat(attributes.getValue("h"));
			
				page.setBounds(new RectF(x, y, width, height));
				
				if(!useShortNames){
					page.setFileName(attributes.getValue("fileName"));
				}
				else{
					page.setFileName(attributes.getValue("fn"));
				}
				// An absent or "false" backgroundColorActive takes the page's colour. Any other
				// value uses backgroundColor with '#' prepended, so "FF0000" becomes "#FF0000",
				// and sets nothing if that attribute is absent.
				if (attributes.getValue("backgroundColorActive") ==null || attributes.getValue("backgroundColorActive").equals("false")) 
				{
					page.setDefaultBackgroundColor(currentPage.getBackgroundColor());
				}
				else if (attributes.getValue("backgroundColor") !=null )// its optionnal so 
				{
					page.setBackgroundColor("#"+attributes.getValue("backgroundColor"));
				}			
				
				if (currentPage==null)
					Log.d("parser", "currentcinematicPAge =null!!");	
				
				// The label starts with the number of the page holding the scene, which
				// Cinematic.parsePageNumber reads back.
				page.setLabel(String.valueOf(currentDevice.getSceneCount() - 1));
				currentPage.addPage(page);
			}
		} else if (currentPage != null && (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh"))) {			
			Shot zone = new Shot();
			float x = Float.parseFloat(attributes.getValue("x"));
			float y = Float.parseFloat(attributes.getValue("y"));
			float width = !useShortNames ? Float.parseFloat(attributes.getValue("width")) + x : Float.parseFloat(attributes.getValue("w")) + x;
			float height = !useShortNames ? Float.parseFloat(attributes.getValue("height")) + y : Float.parseFloat(attributes.getValue("h"))  + y;
		
			zone.setRegion(new RectF(x, y, width, height));	
			Boolean bool = false;
			bool = !useShortNames ?(attributes.getValue("align") != null && Integer.parseInt(attributes.getValue("align")) > 0): (attributes.getValue("a") != null && Integer.parseInt(attributes.getValue("a")) > 0);
			if(bool){
				zone.setEffect(!useShortNames ? Integer.parseInt(attributes.getValue("align")): Integer.parseInt(attributes.getValue("a")));
			} else {
				zone.setEffect(105);
			}		
			
			// The shot goes onto the last scene added to the current page, so it has to follow
			// that scene's start tag.
			Page3 tmpLastPage = currentPage.getLastPage();
			tmpLastPage.addShot(zone);
			
			// Kept open for zoneText, wait, move and zoom until the shot ends.
			currentZone = zone;				
			inTextZone=true;
			
		} else if (localName.equalsIgnoreCase("zoneText")) {	

			// Outside a shot zoneText is ignored. The shot is wrapped in a TextShot carrying
			// backgroundColor and replaces the plain shot on the scene. The scene also gets a
			// one-page group labelled with its continuation target, and a second zoneText on the
			// same scene replaces the earlier map entry.
			if(inTextZone){
				currentZone = new TextShot(currentZone,attributes.getValue("backgroundColor"));			
				Page3 p=currentPage.getLastPage();
				p.setShot(currentZone);
				p.zone = true;				
				PageGroup group = new PageGroup(p);
				group.setLabel(p.continuationTarget);
				zoneEntries.put(p.getId(), group);
				
			}
		}else if(localName.equalsIgnoreCase("text")){		
		
		    // Text nested in a zoneText is delivered through characters().
		    inText=true;
			
		}
		else if((localName.equalsIgnoreCase("wait") || localName.equalsIgnoreCase("tw"))){		
			// Attributes are parsed even outside a shot, so a malformed time throws there too;
			// only inside a shot does a positive time set the zone's wait.
			Boolean bool = new Boolean(false);
			bool = !useShortNames ?(attributes.getValue("time") != null && Float.parseFloat(attributes.getValue("time")) > 0): (attributes.getValue("t") != null && Float.parseFloat(attributes.getValue("t")) > 0);
			
			if(inTextZone){
				if(bool.booleanValue()){
					float f= !useShortNames ?Float.parseFloat(attributes.getValue("time")):Float.parseFloat(attributes.getValue("t"));
					currentZone.wait = f;
				}
			}
		}else if((localName.equalsIgnoreCase("move") || localName.equalsIgnoreCase("tm"))){		
			Boolean bool = new Boolean(false);
			bool =  !useShortNames ? (attributes.getValue("time") != null && Float.parseFloat(attributes.getValue("time")) > 0) : (attributes.getValue("t") != null && Float.parseFloat(attributes.getValue("t")) > 0); 
			Boolean bool1 = new Boolean(false);
			bool1 =  !useShortNames ? (attributes.getValue("easing") != null && Integer.parseInt(attributes.getValue("easing")) > 0): (attributes.getValue("e") != null && Integer.parseInt(attributes.getValue("e")) > 0);
			if(inTextZone){
				// A zone left at type 230 by a closing parallel element becomes 235 here, or 234
				// on zoom; other types are unchanged. A positive time and easing set the move
				// values.
				if(currentZone.type == 230){
					currentZone.type =235;
				}
				if(bool.booleanValue()){
					float f = !useShortNames ?Float.parseFloat(attributes.getValue("time")):Float.parseFloat(attributes.getValue("t"));
					currentZone.move = f;	
				}
				if(bool1.booleanValue()){
					int i = !useShortNames ? Integer.parseInt(attributes.getValue("easing")):Integer.parseInt(attributes.getValue("e"));
					currentZone.moveEasing = i;
				}
			}
			
		}else if((localName.equalsIgnoreCase("zoom") || localName.equalsIgnoreCase("tz"))){			
			
			Boolean bool = new Boolean(false);
			bool =  !useShortNames ? (attributes.getValue("time") != null && Float.parseFloat(attributes.getValue("time")) > 0) : (attributes.getValue("t") != null && Float.parseFloat(attributes.getValue("t")) > 0); 
			Boolean bool1 = new Boolean(false);
			bool1 =  !useShortNames ? (attributes.getValue("easing") != null && Integer.parseInt(attributes.getValue("easing")) > 0): (attributes.getValue("e") != null && Integer.parseInt(attributes.getValue("e")) > 0);
			if(inTextZone){
				if(currentZone.type == 230){
					currentZone.type =234;
				}
				if(bool.booleanValue()){
					float f = !useShortNames ?Float.parseFloat(attributes.getValue("time")):Float.parseFloat(attributes.getValue("t"));
					currentZone.zoom = f;	
				}
				if(bool1.booleanValue()){
					int i = !useShortNames ? Integer.parseInt(attributes.getValue("easing")):Integer.parseInt(attributes.getValue("e"));
					currentZone.zoomEasing = i;
				}
			}			
		}else if(localName.equalsIgnoreCase("types_reader")){
			
		}else if((localName.equalsIgnoreCase("reader") || localName.equalsIgnoreCase("content"))){
			
			int value = Integer.parseInt(attributes.getValue("type"));
			
			// Type 711 walks the device's pages from start_scene, across scene boundaries, up to
			// end_scene or the last page of the last scene. Each page gets the type and loses its
			// zoneText entry, and a group closes at a break or at end_scene. Scenes [a,b] and [c]
			// with start a, end c and a break on b give groups [a,b] and [c].
			if(value==711){
				Page3 p=null;
				Vector<Page3> group = new Vector<Page3>();
				// index[0] is the page within the scene, index[1] the scene
				int[] index = currentDevice.findPageSceneIndex(attributes.getValue("start_scene"));
				boolean update = false;
				// The loop stops after the page whose id is end_scene has been handled, or after
				// the final page. If end_scene is never reached, the pages gathered after the last
				// break are not grouped.
				while (!(p!=null && p.getId().equals(attributes.getValue("end_scene"))) && !update) {
					PageInfo scene = currentDevice.getScene(index[1]);
					p=scene.pages.get(index[0]);
					
					int type = Integer.parseInt(attributes.getValue("type"));
					p.setType(type);
					if(zoneEntries.get(p.getId())!=null){
						zoneEntries.remove(p.getId());																
					}					
					group.add(p);
					if (type == 711 && (p.continuation.equals("break") || p.getId().equals(attributes.getValue("end_scene")))){										
						if(type == 711){
							
							// Copied because the working vector is cleared right after.
							PageGroup g = new PageGroup(new Vector<Page3>(group));
							g.setLabel(p.continuationTarget);							
							this.currentSceneGroup = g;
							this.currentDevice.addPageGroup(g);							
						}
						group.clear();
					}
					// Moves to the next page in this scene, else to the first page of the next
					// scene, else stops.
					if (index[0]<scene.getPageCount()-1) {
						index[0]++;
					}else if(index[1]<currentDevice.getSceneCount()-1){
						index[0]=0;
						index[1]++;
					}else{
						update = true;
					}
				}	
			}else{
				// A reader of any other type only relabels the latest 711 group with start_scene,
				// if one exists.
				if(this.currentSceneGroup != null)
					this.currentSceneGroup.setLabel(attributes.getValue("start_scene"));
			}
		}
	}

	/**
	 * Undoes the state set by start tags. End names are matched ignoring case, so "sts" and "st"
	 * also close sTs and sT.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) {
			inPages = false;	
		} else if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {
			inCinematics = false;		
		}else if(localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")){
			inScenes = false;
		}else if(!inVideoScene && currentPage != null && (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s"))){			
			Page3 p=currentPage.getLastPage();
			
			if((p.getType() == 710) && (!currentDevice.getPageGroups().isEmpty()) && currentDevice.getLastPageGroup().getLabel().equals("")){				
				currentDevice.getLastPageGroup().setLabel(p.getId());
			}
			
		}else if(localName.equals("types_reader")){
			Enumeration<String> keys = zoneEntries.keys();
			while(keys.hasMoreElements()){
				String string = keys.nextElement();
				currentDevice.addPageGroup(zoneEntries.get(string));
			}
			zoneEntries = new Hashtable<String,PageGroup>();
		} else if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
			inLocalizations = false;
		}else if(localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")){					
			// After this, wait, move and zoom tags have no effect until the next shot.
			currentZone = null;
			inTextZone =false;
		}else if(localName.equalsIgnoreCase("text")){
			inText = false;
			// Clears the gathered text so the next text element starts empty.
			charEventMark = 0;
			charEventCount =0;
			textValue="";
			accumulatedText="";
		}
		else if((localName.equalsIgnoreCase("sceneTransitions") || localName.equalsIgnoreCase("sts"))){
			inSceneTransitions = false;
		}else if((localName.equalsIgnoreCase("sceneTransition") || localName.equalsIgnoreCase("st"))){
			currentSceneTransition = null;
		}else if((localName.equalsIgnoreCase("transition") || localName.equalsIgnoreCase("t"))){
			currentTransition = null;
		}else if((localName.equalsIgnoreCase("parallel") || localName.equalsIgnoreCase("tp"))){
			// Marks the open zone so that the next move or zoom in the same shot changes its type.
			if(inTextZone){				
				currentZone.type = 230;
			}
		}else if(localName.equals("devices")){
			inDevices = false;
		}else if(inDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))){
			currentDevice=null;
		}else if(inPages && inCinematics && (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p"))){
			currentPage=null;
		}else if(localName.equalsIgnoreCase("aveComicsXML")){
			comic.setDefaultCinematic(comic.getCinematics());				
		}
	}

	/**
	 * SAX may split one text node over several calls, so inside a text element each chunk is
	 * appended to accumulatedText and the open TextShot receives the whole text so far: chunks
	 * "Hel" and "lo" set "Hel", then "Hello". Outside a text element the counters are reset and
	 * nothing is stored.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		charEventCount ++;
		String test = new String(ch, start, length);		
		if(inText==true){
			
			if(charEventMark!=charEventCount){			
				textValue = new String(ch, start, length);
				textValue = accumulatedText.concat(textValue);
				accumulatedText=textValue;
				charEventMark=0;
				charEventCount =0;
			}
			else{
				textValue = test;
				accumulatedText=textValue;
			}		
			if(currentZone instanceof TextShot){
				((TextShot)currentZone).setText(textValue);	
			}		
		}
		else{
			charEventMark =0;
			charEventCount =0;
		}
	}
}

/*
 * Hosts the HTML reflow engine in a full-screen WebView and relays messages between it and the
 * native app. onCreate reads the issue, template and engine paths from the intent. With engine
 * type 0 it unpacks the bundled engine zip into app storage on a background thread behind a
 * spinner overlay and then loads its reader.html; otherwise it loads the page at the given engine
 * path. The page talks back through the Android bridge: ready triggers loadReflow, target ids
 * update _reflowTargetId, share requests reach shareContent, and exit closes the activity. On back
 * press the latest target is returned as the activity result, and preference flags record the
 * engine version and unzip progress across launches.
 */
package com.ralvavan.dp.reader.reflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.JsonExplorer;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory.ShareServiceEnum;
import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReflowWebViewActivity extends Activity {
	
	protected static final String REFLOW_WEBVIEW_TAG = "ReflowWebViewActivity";
	
	/** Reflow engine folder on assets **/
	public static final String READER_REFLOW_ENGINE_URL = "file:///android_asset/reflowEngine/reader.html";
	
	/** Issue file path extra */
	public static final String EXTRA_ISSUE_FILE_PATH = "ExtraIssueFilePath";
	/** Issue folder path extra */
	public static final String EXTRA_ISSUE_FOLDER_PATH = "ExtraIssueFolderPath";	
	/** Templates folder path extra */
	public static final String EXTRA_TEMPLATES_FOLDER_PATH = "ExtraTemplateFolderPath";	
	/** The last visited target id extra */
	public static final String EXTRA_TARGET_ID = "ExtraTargetId";
	/** Scene id extra */
	public static final String EXTRA_SCENE_ID = "ExtraSceneId";
	
	/**Request Code for Reflow Activity*/
	public static final int REQUEST_CODE = 7000;
	
	/** Extra for the javascript engine path **/
	public static final String EXTRA_ENGINE_FOLDER_PATH = "EnginePath";
	
	/**
	 * Int extra: 0, which is also the default when the extra is absent, selects the bundled zip
	 * engine, and any other value loads the page at EXTRA_ENGINE_FOLDER_PATH.
	 */
	public static final String EXTRA_ENGINE_TYPE = "EngineType";
	
	/**
	 * Fully qualified name of a ReflowLinkHandler with a no-argument constructor, which may take
	 * over sharing.
	 */
	public static final String EXTRA_CUSTOM_SHARE = "ExtraCustomShare";
	
	
	private String _customShareClass;
	private int _engineType;
	private String _enginePath;
	
	/**
	 * Starts as the target passed in the intent, is sent to the engine by loadReflow, and is
	 * replaced by targets the engine reports.
	 */
	private String _reflowTargetId;
	private String _sceneId;
	private ReflowWebJavascriptInterface _reflowWebJavascriptInterface;
	private WebView _reflowWebView;
	private String _jsonPath, _folderPath, _templatePath;
	private FrameLayout _spinnerFL;
	
	/**
	 * Compared with the stored preference value, whose default is "-1", so a different value
	 * forces a fresh unzip.
	 */
	public final static String HTML_ENGINE_VERSION = "0"; 
	/**
	 * Set in unzipHtmlEngine to the files directory plus /htmlengine/, and read by the unzip
	 * thread and by the page load; it is static because UnzipThread is a static class.
	 */
	private static String HTML_ENGINE_PATH;
	public static final String PREF_NAME = "ReaderReflowEnginePref";
	/**
	 * Written false before each unzip attempt and true once an attempt finishes, whether it
	 * succeeded or failed.
	 */
	private static final String PREF_UNZIP_ENDED = "UnzipEnded";
	public static final String PREF_UNZIP_STARTED = "UnzipStarted";
	public static final String PREF_HTML_ENGINE_VERSION = "prefHTMLEngineVersion";

	private UnzipThread _unzipThread;
	private Runnable _unzipRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null)
		{
			_reflowTargetId = intent.getStringExtra(EXTRA_TARGET_ID);
			_sceneId = intent.getStringExtra(EXTRA_SCENE_ID);
			_jsonPath = intent.getStringExtra(EXTRA_ISSUE_FILE_PATH);
			_folderPath = intent.getStringExtra(EXTRA_ISSUE_FOLDER_PATH);
			_templatePath = intent.getStringExtra(EXTRA_TEMPLATES_FOLDER_PATH);
			_enginePath = intent.getStringExtra(EXTRA_ENGINE_FOLDER_PATH);
			// An absent extra gives 0, which selects the bundled engine.
			_engineType = intent.getIntExtra(EXTRA_ENGINE_TYPE, 0);
			_customShareClass = intent.getStringExtra(EXTRA_CUSTOM_SHARE);
		}

		// buildWebView and buildSpinner must both run before unzipHtmlEngine, which adds the
		// spinner to the web view.
		buildWebView();
		buildSpinner();
		if(_engineType == 0)
			unzipHtmlEngine();
		else
			_reflowWebView.loadUrl("file:///"+_enginePath);
	}
	
	/**
	 * Build the web view to load the javascript engine
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void buildWebView()
	{
		_reflowWebView = new WebView(this);
		setContentView(_reflowWebView);
		
		_reflowWebJavascriptInterface = new ReflowWebJavascriptInterface(this);
		// Exposes the bridge's @JavascriptInterface methods to page scripts as window.Android; it
		// is registered before any page loads so the first page can use it.
		_reflowWebView.addJavascriptInterface(_reflowWebJavascriptInterface, "Android");
		WebViewHTML5Configuration.applyHTML5Configuration(_reflowWebView);
		
		_reflowWebView.getSettings().setJavaScriptEnabled(true);

		_reflowWebView.getSettings().setAllowFileAccess(true);
		// setAllowFileAccessFromFileURLs exists only from API 16 onward, hence the guard.
		if (Build.VERSION.SDK_INT >= 16)
			_reflowWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		
		_reflowWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d(REFLOW_WEBVIEW_TAG,consoleMessage.message() + " -- From line "
				+ consoleMessage.lineNumber() + " of "
				+ consoleMessage.sourceId());
				// Returning true marks the message as handled after logging it with its source
				// line.
				return true;
			}
		});
	}
	
	private void buildSpinner() 
	{
		TextView loadingText = new TextView(this);
		loadingText.setText("Please wait! loading contents is in progress...");
		loadingText.setTextColor(Color.BLACK);
		loadingText.setPadding(20, 20, 20, 20);
		loadingText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		prms.gravity = Gravity.CENTER;
		loadingText.setLayoutParams(prms);

		ProgressBar loadingImg = new ProgressBar(this);
		prms = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(this,55), Pixels.convertDipsToPixels(this,55));
		prms.gravity = Gravity.CENTER;
		loadingImg.setLayoutParams(prms);

		LinearLayout spinnerLL = new LinearLayout(this);
		spinnerLL.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		spinnerLL.setLayoutParams(params);
		spinnerLL.addView(loadingText);
		spinnerLL.addView(loadingImg);

		_spinnerFL = new FrameLayout(this);
		FrameLayout.LayoutParams flprms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		_spinnerFL.setLayoutParams(flprms);
		// Translucent grey backdrop (alpha 100 of 255) behind the centred text and the 55 dp
		// progress wheel; the overlay is attached only while the engine unzips.
		_spinnerFL.setBackgroundColor(Color.argb(100,87,87,87));
		_spinnerFL.addView(spinnerLL);
	}
	
	@Override
	public void onBackPressed() 
	{	
		// Unless the engine itself asked to exit, it is told to run exitReader before the activity
		// closes; if no notification has arrived yet, nothing is sent.
		if(_reflowWebJavascriptInterface.getNotification() != null)
		{
			if(!_reflowWebJavascriptInterface.getNotification().equalsIgnoreCase("exit"))
				exitReflow();
		}
		// A result is set only when a target id is known; otherwise the activity closes with the
		// default result.
		if(_reflowTargetId != null)
		{
			setResult();			
			super.onBackPressed();
		}
		else
			super.onBackPressed();
		
	}
	public void setResult() {
		// Takes the bridge's latest target, which may be null or differ from the field, and
		// returns it under EXTRA_TARGET_ID with RESULT_OK.
		_reflowTargetId = _reflowWebJavascriptInterface.getReflowTarget();
		Intent data = new Intent();
		data.putExtra(EXTRA_TARGET_ID, _reflowTargetId);
		setResult(RESULT_OK, data);
	}

	/**
     * Load the issue in the Html5 engine
     */
	public void loadReflow() 
	{
		// Each argument is passed as a JSON string literal, so quotes and backslashes in a path
		// are escaped and cannot break the script; for example, a\b becomes "a\\b".
		String javascriptCode = "AF.reader.execute('loadIssue',"+toJavascriptString(_jsonPath)+" , "+toJavascriptString(_templatePath)+" , "+toJavascriptString(_reflowTargetId)+")";
		ViewUtils.evaluateJavascript(_reflowWebView,javascriptCode);
	}

	private static String toJavascriptString(String value)
	{
		// String.valueOf turns null into the text null, so a missing value reaches the engine as
		// the string "null" rather than a JavaScript null.
		return new Gson().toJson(String.valueOf(value));
	}

	private void exitReflow()
	{
		String javascriptCode = "AF.reader.execute('exitReader')";
		ViewUtils.evaluateJavascript(_reflowWebView,javascriptCode);
	}
	
	public void shareContent(String socialService, String jsonShare) 
	{
		String share = null;
		try {
			// Normalises the share JSON; if it does not parse, the error is printed and share
			// stays null.
			share = new JsonParser().parse(jsonShare).toString();
		} catch (Exception e) {          
			e.printStackTrace();
		}

		// Each field defaults to an empty string when it is absent.
		String subject = new JsonExplorer(share).optString("subject", "");
		String bodyText = new JsonExplorer(share).optString("body", "");
		String url = new JsonExplorer(share).optString("url", "");
		String image = new JsonExplorer(share).optString("image", "");

		boolean customProcessed = false;
		if(!TextUtils.isEmpty(_customShareClass))
		{
			Object obj;
			try {
				// The class is created by reflection through its no-argument constructor. A
				// missing class, a wrong type or a failing constructor is printed, and the
				// built-in sharing below is used instead.
				obj = Class.forName(_customShareClass).getDeclaredConstructor().newInstance();
				// A true result means the handler dealt with the share, so the default services
				// are skipped.
				customProcessed = ((ReflowLinkHandler)obj).handleLink(this,socialService,jsonShare);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(!customProcessed)
		{
			// Nothing is posted when all four fields are empty.
			if(!TextUtils.isEmpty(bodyText) || !TextUtils.isEmpty(subject) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(image))
			{
				DefaultShare defaultShare = new DefaultShare(this);
				if (socialService.equalsIgnoreCase("facebook"))
				{
					// When a link is present the image is dropped, so Facebook receives the URL
					// without an image.
					if(socialService.equalsIgnoreCase("facebook") && !TextUtils.isEmpty(url)){
						image = "";
					}

					defaultShare.addShareService(ShareServiceEnum.FACEBOOK);
					defaultShare.post(Html.fromHtml(bodyText), Html.fromHtml(subject), url, Uri.parse(image), null);

				} 
				else if (socialService.equalsIgnoreCase("twitter")) 
				{
					defaultShare.addShareService(ShareServiceEnum.TWITTER);
					// Twitter receives plain text: the HTML in the body and subject is converted
					// and then flattened by toString.
					defaultShare.post(Html.fromHtml(bodyText).toString(), Html.fromHtml(subject).toString(), url, Uri.parse(image), null);
				} 
				else if (socialService.equalsIgnoreCase("mail")) 
				{
					// Mail is routed to the GMAIL share service; service names other than
					// facebook, twitter and mail post nothing.
					defaultShare.addShareService(ShareServiceEnum.GMAIL);
					defaultShare.post(Html.fromHtml(bodyText), Html.fromHtml(subject), url, Uri.parse(image), null);
				}
			}
		}
	}
	
	/**
	 * Set the Reflow target
	 * @param reflowTargetId 
	 */
	public void setReflowTargetId(String reflowTargetId)
	{
		// Called by the bridge on the UI thread whenever the engine reports a target.
		_reflowTargetId = reflowTargetId;
	}
	
	public String getReflowTargetId()
	{
		return _reflowTargetId;
	}

	private void unzipHtmlEngine()
	{
		// Define and get the right path of the reflow engine
		HTML_ENGINE_PATH = getApplicationContext().getFilesDir() + "/htmlengine/";
		// The overlay covers the web view until the background unzip reports back.
		_reflowWebView.addView(_spinnerFL);
		SharedPreferences pref = this.getSharedPreferences(PREF_NAME, 0);
		// The ended flag is read before it is reset, so the failure callback acts on the state
		// from the previous run.
		final boolean ended = pref.getBoolean(PREF_UNZIP_ENDED, false);
		SharedPreferences.Editor editor = pref.edit();
		// Cleared before the thread starts, so unzipEngine reads it as false in this launch until
		// its own attempt sets it.
		editor.putBoolean(PREF_UNZIP_ENDED, false);
		editor.commit();

		_unzipRunnable = new Runnable() {
			@Override
			public void run() {
				// startUnzipping clears the stop flag and stopUnzipping sets it again at the end
				// of the body, so the loop makes a single unzip attempt.
				while(!_unzipThread.isStopRequested()) 
				{
					final boolean unzipEnded = _unzipThread.unzipEngine();
					if(unzipEnded) 
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The engine page is loaded once the engine is in place.
								_reflowWebView.removeView(_spinnerFL);
								_reflowWebView.loadUrl("file:///" + HTML_ENGINE_PATH + "reader.html");
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A failure closes the activity only when the previous launch had
								// also finished an unzip; after a first-ever failure the overlay
								// stays up.
								if(ended) 
								{
									_reflowWebView.removeView(_spinnerFL);
									onBackPressed();
								}
							}
						});						
					}
					// Runs after either outcome has been posted to the UI thread.
					_unzipThread.stopUnzipping();
				}
			}
		};
		_unzipThread = new UnzipThread(_unzipRunnable, this);
		_unzipThread.startUnzipping();
	}
	
	/**
	 * Background thread that runs the given runnable and carries a stop flag along with the unzip
	 * routine. The flag starts true, meaning stopped, and startUnzipping clears it just before the
	 * thread starts.
	 */
	public static class UnzipThread extends Thread
	{
		private AtomicBoolean running;
		private Context context;

		public UnzipThread(Runnable target, Context c) {
			super(target);
			context = c;
			running = new AtomicBoolean(true);
		}

		public void startUnzipping() {
			// The stop request is cleared before start so the runnable enters its loop.
			running.set(false);
			start();
		}

		public void stopUnzipping() {
			running.set(true);
		}

		public boolean isStopRequested() {
			return running.get();
		}

		/**
		 * Unzips the bundled HTML engine when it is missing or outdated.
		 * @return false only if the unzip failed
		 */
		public boolean unzipEngine() 
		{
			SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
			String version = pref.getString(PREF_HTML_ENGINE_VERSION, "-1");
			boolean alreadyEnded = pref.getBoolean(PREF_UNZIP_ENDED, false);
			SharedPreferences.Editor editor = pref.edit();
			// On a first launch no version is stored, so the default "-1" does not match and the
			// zip is unpacked. A later launch with the folder present and a matching version
			// returns at once.
			if(new File(HTML_ENGINE_PATH).exists() && version.equals(HTML_ENGINE_VERSION))
			{
				return true;
			}
			else
			{
				// An ended flag also counts as success without unzipping.
				if(alreadyEnded)
					return true;
				else
				{
					// Unzip the javascript engine provided to the HTML_ENGINE_PATH
					InputStream is = null;
					FileOutputStream fos = null;
					ZipInputStream zis = null;
					ZipEntry ze = null;
					try {
						// Put the unzip started
						editor.putBoolean(PREF_UNZIP_STARTED, true);
						editor.putBoolean(PREF_UNZIP_ENDED, false);
						// Committed synchronously so the started flag is on disk before any file
						// is touched.
						editor.commit();

						// Clean the engine folder
						if(new File(HTML_ENGINE_PATH).exists())
							FileUtils.deleteDirectory(HTML_ENGINE_PATH);
						// The entries are written into it, so it must exist again.
						new File(HTML_ENGINE_PATH).mkdirs();

						is = context.getClassLoader().getResourceAsStream("com/ralvavan/dp/reader/htmlengine/htmlengine.zip");
						// The zip is read from the class loader's resources, not from the assets
						// folder.
						zis = new ZipInputStream(is);	
						byte[] buffer = new byte[8192];
						int read;
						while ((ze = zis.getNextEntry()) != null)
						{
							// Directory entries become folders, and file entries are copied
							// through the 8 KB buffer to the engine path plus the entry name.
							if(ze.isDirectory())
							{
								File f = new File(HTML_ENGINE_PATH+ze.getName());
								if(!f.isDirectory())
									f.mkdirs();
							}
							else {
								fos = new FileOutputStream(HTML_ENGINE_PATH+ze.getName());
								while((read = zis.read(buffer)) > 0)
								{
									fos.write(buffer, 0, (int)read);
								}
								zis.closeEntry();
								// Each output stream is closed after its entry, so no file handle
								// stays open across entries.
								fos.close();
							}
						}

						zis.close();

						// Recording the version lets the next launch skip unzipping while the
						// folder still exists.
						editor.putString(PREF_HTML_ENGINE_VERSION, HTML_ENGINE_VERSION);
						editor.putBoolean(PREF_UNZIP_STARTED, false);
						editor.putBoolean(PREF_UNZIP_ENDED, true);
						editor.commit();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						// The ended flag is also set on failure, so on the next launch the failure
						// callback closes the activity; the partial engine folder is removed.
						editor.putBoolean(PREF_UNZIP_STARTED, false);
						editor.putBoolean(PREF_UNZIP_ENDED, true);
						editor.commit();
						if(new File(HTML_ENGINE_PATH).exists())
							deleteDirectory(HTML_ENGINE_PATH);
					} 
					return false;
				}
			}
		}	
		
		public static boolean clearDirectory(String path) 
		{
			boolean successful = true;
			File folder = new File(path);       
			// A path that is not a directory, or does not exist, leaves everything in place and
			// returns true.
			if (folder.isDirectory()) {         
				// Works depth-first: a subfolder is emptied before it is deleted, and any failed
				// delete makes the result false while the loop continues.
				for (File file : folder.listFiles()) {        
					if (file.isDirectory()) 
						successful &= clearDirectory(file.getAbsolutePath());                
					successful &= file.delete();                      
				}

			}
			return successful;
		}

		public static boolean deleteDirectory(String path) {
			boolean successful = clearDirectory(path);
			// The folder itself is removed only when all of its contents were deleted; a missing
			// folder counts as success.
			if(successful) {
				File folder = new File(path);
				if(folder.exists())
					successful = folder.delete();
			}
			return successful;
		}
	}
}

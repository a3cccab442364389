/*
 * Works out which player can open a document folder and builds the Intent that launches it. start
 * runs the detection on a new thread. documentInfo files mean the magazine reader; otherwise the
 * device list in comicInfo chooses between the screen player and the animated player. The listener
 * then receives the shared _intent with its target class and path extra set. The putExtra methods
 * write into that same _intent, so extras added before start travel with it.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.PlayerScreenActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ReaderFactory extends IReaderFactory
{
  /**
   * One Intent per factory; start fills and hands out this same object rather than building a new
   * one.
   */
  private Intent _intent  = new Intent();
  private Bundle _extras;
  private Context _context;
  private String  _docPath;
  
  public ReaderFactory(Context context, String docPath)
  {
    _context = context;
    _docPath = docPath;
    _extras = new Bundle();
  }
  
  @Override
  public void getReaderForDocumentPath(final Context context,
                                       final String docPath,
                                       final EventsListener<Reader> listener)
  {
    // Detection reads the file system and may parse XML, so it runs on a plain new thread. Both
    // listener callbacks arrive on that thread, not on the UI thread.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Reader output = getReaderForDocumentPathSynchronous(context, docPath);
          listener.onDocTypeDetermined(output);
        }
        catch (Exception e)
        {
          listener.onDocTypeDeterminationException(e);
        }
      }
    }).start();
  }
  
  @Override
  public void start(final EventsListener<Intent> listener)
  {
    getReaderForDocumentPath(_context, _docPath, new EventsListener<Reader>()
    {
      @Override
      public void onDocTypeDetermined(Reader typeData)
      {
        resolveIntent(typeData);
      }

      public void resolveIntent(Reader reader)
      {
        // A null reader still delivers the intent to the listener, with no target class set.
        if (reader != null)
        {
          switch (reader)
          {
            case MAGAZINES :
                try 
                {
                  // The class is looked up by name. If loading fails, the exception is swallowed
                  // and the intent goes out with the path extra but no target class.
                  _intent.setClass(_context, Class.forName("com.ralvavan.dp.reader.ReaderActivity"));
                }
                catch (Exception e) {}
                _intent.putExtra("ExtraDocumentPath", _docPath);
                break;
            case COMICS_ANIME :
                // Both comic players read the folder from AvePath plus a fixed UserID, while the
                // magazine reader uses the ExtraDocumentPath key.
                _intent.setClass(_context, MainPlayerGL.class);
                _intent.putExtra("AvePath", _docPath);
                _intent.putExtra("UserID", "reader@publisher.example");
                break;
            case COMICS_SCREEN :
                _intent.setClass(_context, PlayerScreenActivity.class);
                _intent.putExtra("AvePath", _docPath);
                _intent.putExtra("UserID", "reader@publisher.example");
                break;
            default:
                break;
          }
          _intent.putExtras(_extras);
        }
        listener.onDocTypeDetermined(_intent);
      }

      @Override
      public void onDocTypeDeterminationException(Exception e)
      {
        listener.onDocTypeDeterminationException(e);
      }
    });
  }
  
  @Override
  protected Reader getReaderForDocumentPathSynchronous(Context context, String docPath) throws Exception
  {
    // The anime player is the fallback when comicInfo lists device types other than a lone Screen.
    Reader reader = Reader.COMICS_ANIME;
    File file = new File(docPath);
    if (!file.exists() || !file.isDirectory())
      throw new IllegalArgumentException(context.getString(R.string.afdpreaderengine_fatal_error_cant_find_document));
    
    // Either documentInfo variant decides magazines at once, and comicInfo is not read.
    if (new File(docPath, "documentInfo.proj").exists())
      reader = Reader.MAGAZINES;
    else if (new File(docPath, "documentInfo.xml").exists())
      reader = Reader.MAGAZINES;
    else
    {
      // PlayerScreen or Animé ?
      File comicInfoFile = new File(docPath, "comicInfo.proj");
      // The .proj file is preferred over .xml; with neither present the folder can't be
      // classified.
      if (!comicInfoFile.exists())
      {
        comicInfoFile = new File(docPath, "comicInfo.xml");
        if (!comicInfoFile.exists())
          throw new FileNotFoundException(context.getString(R.string.afdpreaderengine_fatal_error_cant_parse_document));
      }
      
      DeviceTypeHandler handler = new DeviceTypeHandler();
      try
      {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is what fills localName, which DeviceTypeHandler compares against.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader saxReader = parser.getXMLReader();
        // Do not resolve external entities
        try
        {
          // If the parser rejects either feature, the exception is ignored and parsing goes on
          // with its defaults.
          saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ignored) {}
        saxReader.setContentHandler(handler);
        saxReader.parse(new InputSource("file://" + comicInfoFile.getAbsolutePath()));
      }
      catch (Exception e)
      {
        // A parse failure is only printed. Whatever device types were collected before it still
        // drive the choice below.
        e.printStackTrace();
      }
      
      // Examples: no device types gives the screen player, and exactly Screen gives the screen
      // player. One other type, or Screen plus any second type, keeps the anime player.
      if (handler.getDeviceTypes().size() == 0)
        reader = Reader.COMICS_SCREEN;
      if (handler.getDeviceTypes().size() == 1)
        if (handler.getDeviceTypes().get(0).equals("Screen"))
          reader = Reader.COMICS_SCREEN;
    }
    
    return reader;
  }

  @Override
  public void putExtraDebug(String filename)
  {
    String flagEnable  = "ExtraOptionLogEnable";
    String filenameLog = "ExtraOptionLogFile";
    
    // Both keys are non-null literals, so the flag and the file name are always put.
    if (flagEnable != null)
    {
      _intent.putExtra(flagEnable, true);
      if (filenameLog != null)
        _intent.putExtra(filenameLog, filename);
    }
  }
  
  @Override
  public void putExtraLocation(ReaderLocation location)
  {
    _intent.putExtra("readerLocation", location);
  }
  
  @Override
  public void putExtraIntegrityInfo(String androidPublicKey, String issueID)
  {
    _intent.putExtra("ExtraAndroidHash", androidPublicKey);
    _intent.putExtra("ExtraIssueID", issueID);
  }
  
  @Override
  public void putExtraHistoryEntry(DocumentHistoryEntry entry)
  {
    _intent.putExtra("ExtraHistoryEntry", entry);
  }
  
  @Override
  public void putExtra(String key, String value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, boolean value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, long value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, int value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, double value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, Serializable value)
  {
    _intent.putExtra(key, value);
  }
  @Override
  public void putExtra(String key, Parcelable value)
  {
    _intent.putExtra(key, value);
  }
  
  /**
   * Collects the type attribute of every device element nested in devices. Device elements
   * elsewhere, or without a type attribute, are ignored.
   */
  private static class DeviceTypeHandler extends DefaultHandler
  {
    private List<String> deviceTypes = new ArrayList<String>();
    private boolean insideDevices;

    public DeviceTypeHandler()
    {
    }

    public List<String> getDeviceTypes()
    {
      return deviceTypes;
    }

    @Override
    public void startElement(String uri, String localName,
        String qName, Attributes attributes) throws SAXException
    {
      if (localName.equals("devices"))
      {
        // Cleared again in endElement, so only device elements inside a devices block are counted.
        insideDevices = true;
      }
      else
      {
        if (insideDevices && localName.equals("device"))
        {
          if (attributes.getValue("type") != null)
          {
            deviceTypes.add(attributes.getValue("type"));
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      if (localName.equals("devices"))
      {
        insideDevices = false;
      }
    }
  }
}

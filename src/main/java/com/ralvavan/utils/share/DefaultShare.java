/*
 * Sends one share to every added service, in the order they were added, as a separate send intent
 * started through the held context. Each intent names the service's app package. When no installed
 * activity matches that package, the package is cleared and the intent is wrapped in the system
 * chooser. Services are only ever added, so each post goes to all of them, and a service added
 * twice gets two intents.
 */
package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a text (body, subject, link, image) through the system's send intent, to the app of each
 * service added, or through the chooser when that app is not installed.
 */
public class DefaultShare {

    /**
     * Used both to resolve the intents and to start them; when it is not an Activity, every intent
     * gets the new-task flag.
     */
    private final Context _context;
    private final List<ShareServiceFactory.ShareServiceEnum> _services = new ArrayList<ShareServiceFactory.ShareServiceEnum>();

    public DefaultShare(Context context) {
        _context = context;
    }

    public void addShareService(ShareServiceFactory.ShareServiceEnum service) {
        _services.add(service);
    }

    /** chooserTitle: title of the chooser shown when a service's app is missing (null: default). */
    public void post(CharSequence body, CharSequence subject, String url, Uri image, String chooserTitle) {
        for (ShareServiceFactory.ShareServiceEnum service : _services) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            boolean withImage = image != null && !TextUtils.isEmpty(image.toString());
            intent.setType(withImage ? "image/*" : "text/plain");
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            }
            // The url goes after the body on a new line: body "Hi" with url "u" gives "Hi", a
            // newline, then "u". With no body the text is the url alone, and with neither it is
            // empty.
            CharSequence text = body == null ? "" : body;
            if (!TextUtils.isEmpty(url)) {
                text = TextUtils.isEmpty(text) ? url : TextUtils.concat(text, "\n", url);
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (withImage) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
            }
            intent.setPackage(service.getPackageName());
            if (intent.resolveActivity(_context.getPackageManager()) == null) {
                // The package is cleared first so the chooser offers every app that takes the
                // intent, not only the missing one.
                intent.setPackage(null);
                intent = Intent.createChooser(intent, chooserTitle);
            }
            if (!(_context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            _context.startActivity(intent);
        }
    }
}

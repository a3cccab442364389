/*
 * Stand-in for the publishing portal's record of an application (data/application.json).
 */
package kioskserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application the server serves: its bundle id, its keys, the mails of its testers and its
 * settings ("applicationSettings.metadata"; the word {base} in them is the server's own URL).
 */
final class Application {
    String bundleId;
    String name;
    String portal;
    String applicationKey;
    String serverKey;
    List<String> testers = new ArrayList<String>();
    Map<String, Object> settings;
}

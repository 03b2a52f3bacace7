/* Stand-in for the host framework's logging context: a named logger that prints through log4j. */
package uncertain.logging;

import org.apache.log4j.Logger;

import uncertain.ocm.IObjectRegistry;

public class LoggingContext {

    public static ILogger getLogger(String topic, IObjectRegistry registry) {
        Logger logger = Logger.getLogger(topic);
        return logger::info;
    }
}

/* Stand-in for the platform: loggers writing to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                logger.info(msg + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Object... args) {
                logger.severe(msg + " " + java.util.Arrays.toString(args));
            }
        };
    }
}

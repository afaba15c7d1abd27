/* Stand-in for the platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String msg);

    void error(String msg, Object... args);
}

// Stand-in of the host platform: a logger; errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String message) {
    }

    public void info(String message, Object... args) {
    }

    public void error(Object message) {
        System.err.println(name + ": " + message);
    }

    public void error(String message, Object... args) {
        StringBuilder line = new StringBuilder(name + ": " + message);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        System.err.println(line);
    }
}

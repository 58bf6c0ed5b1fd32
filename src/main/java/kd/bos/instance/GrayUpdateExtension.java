/*
 * Gives one shared extension whose pre-handling returns the strategy text unchanged, null
 * included.
 */
package kd.bos.instance;

/**
 * The extension that may rewrite the gray strategy before it is parsed; this one keeps it as it is.
 */
public class GrayUpdateExtension {

    private static final GrayUpdateExtension EXTENSION = new GrayUpdateExtension();

    public static GrayUpdateExtension getExtension() {
        return EXTENSION;
    }

    public String preHandleGrayStrategy(String strategy) {
        return strategy;
    }
}

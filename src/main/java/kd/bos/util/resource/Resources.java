/*
 * The result is the text argument, whatever key and project are.
 */
package kd.bos.util.resource;

/**
 * Multilingual text: the text given is the text of the running language.
 */
public class Resources {

    public static String getString(String text, String key, String project) {
        return text;
    }
}

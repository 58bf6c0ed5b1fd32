/*
 * Supplies the running language to Lang.get once installed.
 */
package kd.bos.lang;

public interface LangHolder {

    Lang get();
}

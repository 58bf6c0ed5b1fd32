/*
 * Lists the languages and finds the running one through an installable holder.
 */
package kd.bos.lang;

/**
 * The languages. The running language comes from the holder that the request context installs.
 */
public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    private static volatile LangHolder holder;

    /**
     * The property "lang", else zh_CN.
     */
    public static Lang defaultLang() {
        // valueOf throws IllegalArgumentException when the property names no constant, such as
        // "en-US".
        return Lang.valueOf(System.getProperty("lang", zh_CN.name()));
    }

    public static void setHolder(LangHolder langHolder) {
        holder = langHolder;
    }

    public static Lang get() {
        // Read once, so the null check and the call use the same holder.
        LangHolder h = holder;
        return h == null ? defaultLang() : h.get();
    }
}

/*
 * Holds one DatabaseAdaptationFactory, made when the class loads, and hands it out.
 */
package kd.bos.db.adaptation;

public class DatabaseAdaptationFactorys {

    private static final DatabaseAdaptationFactory FACTORY = new DatabaseAdaptationFactory();

    /**
     * Every call returns that same instance, never a new one.
     */
    public static DatabaseAdaptationFactory getFactory() {
        return FACTORY;
    }
}

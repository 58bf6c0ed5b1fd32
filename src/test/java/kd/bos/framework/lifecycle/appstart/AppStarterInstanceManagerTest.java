/*
 * Checks that AppStarterInstanceManager resolves app ids to AppStarter instances from the
 * appstarter.config property and a config resource. Ids with no mapping, or whose class cannot be
 * found, are skipped. The no-argument form returns one starter per configured app. Second only
 * inherits from First, but it is a distinct class, so the simple names show which source won.
 */
package kd.bos.framework.lifecycle.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AppStarterInstanceManagerTest {

    public static class First implements AppStarter {
        @Override
        public void start() {
        }
    }

    public static class Second extends First {
    }

    private static List<String> names(List<AppStarter> starters) {
        return starters.stream().map(s -> s.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void startersComeFromThePropertyAndTheConfigResource() {
        // the config resource overrides the property for app1; "broken" names no class
        System.setProperty("appstarter.config", "app2=" + Second.class.getName() + ";app1=" + Second.class.getName());
        try {
            // app2 gets Second from the property, and app1 ends as First because the resource
            // overrides the property. "none" and "broken" are dropped, and the results follow the
            // order of the argument array.
            assertEquals(List.of("Second", "First"), names(AppStarterInstanceManager.getAppStarter(new String[]{"app2", "none", "broken", "app1"})));
            List<String> all = names(AppStarterInstanceManager.getAppStarter());
            assertEquals(Set.of("First", "Second"), Set.copyOf(all));
            // The set check ignores order, while the size check rules out duplicates.
            assertEquals(2, all.size());
        } finally {
            System.clearProperty("appstarter.config");
        }
    }
}

// Stand-in for the host loader's class transformation, written from the project's calls.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * The Java agent that lets the real Mixin library transform the game's and the mods' classes as they load,
 * as the game's loader does. It starts Mixin before any game class loads, for the side named by the agent
 * argument or, when started with the jar, by the launcher's first argument. It hands on every class that
 * comes from where the launcher itself comes from, the game with its mods, and none of the JDK's or the
 * libraries', nor the loader's own.
 */
public final class MixinAgent {
    private static final String LOADER = "standin/";

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        start(args != null && !args.isBlank() ? args : launcherSide());
        String game = gameLocation();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || redefined != null || name.startsWith(LOADER) || domain == null
                        || domain.getCodeSource() == null
                        || !domain.getCodeSource().getLocation().toString().equals(game)) return null;
                return MixinLoader.transform(name.replace('/', '.'), bytes);
            }
        });
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        premain(args, instrumentation);
    }

    private static void start(String side) {
        MixinLoader.start("client".equals(side));
    }

    /** The location of the launcher's classes: a directory, or the jar that holds them. */
    private static String gameLocation() {
        String launcher = LOADER + "Launcher.class";
        URL url = ClassLoader.getSystemResource(launcher);
        String location = url.toString();
        location = location.substring(0, location.length() - launcher.length());
        return location.startsWith("jar:") ? location.substring(4, location.length() - 2) : location;
    }

    /** The argument after "-jar <jar>": "client" or "server". */
    private static String launcherSide() {
        String[] arguments = ProcessHandle.current().info().arguments().orElse(new String[0]);
        for (int i = 0; i + 2 < arguments.length; i++) {
            if (arguments[i].equals("-jar")) return arguments[i + 2];
        }
        return "server";
    }
}

// Stand-in for the host loader's class transformation, written from the project's calls.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

/**
 * The Java agent that lets the real Mixin library transform the game's and the mods' classes as they load,
 * as the game's loader does. It starts Mixin before any game class loads, for the side named by the agent
 * argument or, when started with the jar, by the launcher's first argument.
 */
public final class MixinAgent {
    private static final List<String> GAME_PACKAGES = List.of("net/minecraft/", "com/mojang/", "net/neoforged/",
            "com/ixnovik/");

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        start(args != null && !args.isBlank() ? args : launcherSide());
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || redefined != null || GAME_PACKAGES.stream().noneMatch(name::startsWith)) return null;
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

    /** The argument after "-jar <jar>": "client" or "server". */
    private static String launcherSide() {
        String[] arguments = ProcessHandle.current().info().arguments().orElse(new String[0]);
        for (int i = 0; i + 2 < arguments.length; i++) {
            if (arguments[i].equals("-jar")) return arguments[i + 2];
        }
        return "server";
    }
}

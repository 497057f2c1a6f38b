// Stand-in launcher of the host, written from the project's calls.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

/**
 * Starts the game as "server" or "client" over a world folder (default run/world). Each line typed on
 * standard input runs as a command: of the server's console on a server, of the player on a client, as if
 * typed in its chat; "stop" saves the world and ends the game. On a client, "click x y" presses the left mouse
 * button at that pixel of the window (854 by 480), for example on the loading screen's choices.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        Dist dist = args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Path world = Path.of(args.length > 1 ? args[1] : "run/world");
        Host host = Host.start(dist, world);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
                    if (command.isEmpty()) continue;
                    Minecraft client = host.client();
                    String[] words = command.split(" +");
                    if (client != null && words.length == 3 && words[0].equals("click")) {
                        client.getWindow().pressMouseButton(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 1);
                    } else if (client != null) {
                        client.execute(() -> {
                            if (client.getConnection() != null) client.getConnection().sendCommand(command);
                        });
                    } else {
                        host.server().execute(() -> host.server().handleConsoleInput(command));
                    }
                }
            } catch (IOException e) {
                // Standard input closed: the game runs on until it is stopped.
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        while (host.running()) host.tick();
    }
}

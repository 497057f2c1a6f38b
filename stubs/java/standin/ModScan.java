// Stand-in mod discovery of the host's loader, written from the project's calls.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.neoforged.api.distmarker.Dist;

/**
 * Reads META-INF/neoforge.mods.toml and finds the @Mod and @EventBusSubscriber classes of the jar or folder
 * that holds it, by reading the class files without loading them.
 */
public final class ModScan {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** A mod entry class and the sides it is made on. */
    public record ModClass(String modId, String className, Set<Dist> dists) {
    }

    /** What the descriptor declares: the mods in order, and the mixin configs; with the mod and subscriber classes. */
    public record Descriptor(List<String> modIds, List<String> mixinConfigs, List<ModClass> classes,
            List<String> subscribers) {
    }

    private ModScan() {
    }

    public static Descriptor scan() {
        // Only the first META-INF/neoforge.mods.toml that the class loader finds is read, so one
        // mod file is scanned here, whereas FML's discovery reads the descriptor of every mod file
        // it locates.
        URL toml = ModScan.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
        List<String> modIds = new ArrayList<>();
        List<String> mixins = new ArrayList<>();
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            Config config = new TomlParser().parse(reader);
            for (Config mod : config.<List<Config>>getOrElse("mods", List.of())) modIds.add(mod.get("modId"));
            for (Config mixin : config.<List<Config>>getOrElse("mixins", List.of())) mixins.add(mixin.get("config"));
            List<ModClass> classes = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            scanClasses(ClasspathResources.toPath(toml).getParent().getParent(), classes, subscribers);
            return new Descriptor(modIds, mixins, classes, subscribers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void scanClasses(Path root, List<ModClass> classes, List<String> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    boolean[] subscriber = new boolean[1];
                    ModClass mod = read(reader, subscriber);
                    if (mod != null) classes.add(mod);
                    if (subscriber[0]) subscribers.add(reader.getClassName().replace('/', '.'));
                }
            }
        }
    }

    private static ModClass read(ClassReader reader, boolean[] subscriber) {
        String[] modId = new String[1];
        Set<Dist> dists = EnumSet.allOf(Dist.class);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Only whether @EventBusSubscriber is present is recorded here; its sides and mod
                // id arguments are not read, whereas FML registers a subscriber only on the sides
                // it names.
                if (SUBSCRIBER.equals(descriptor)) subscriber[0] = true;
                if (!MOD.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) modId[0] = (String) value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!"dist".equals(name)) return null;
                        dists.clear();
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String ignored, String descriptor, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return modId[0] == null ? null : new ModClass(modId[0], reader.getClassName().replace('/', '.'), dists);
    }
}

// Stand-in for the host's EntityDataSerializers, written from the project's calls.
package net.minecraft.network.syncher;

/** The synced field types the project uses. */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();

    private EntityDataSerializers() {
    }
}

// Stand-in for the host's ClientLevel, written from the project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of the level it plays in, filled by what the server sends. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
    }

    public void removeEntity(int id) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.discard();
    }

    public void tick() {
        tickEntities();
    }
}

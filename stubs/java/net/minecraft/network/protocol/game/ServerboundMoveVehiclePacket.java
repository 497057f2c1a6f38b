// Stand-in for the host's ServerboundMoveVehiclePacket, written from the project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The pose of the vehicle a client steers. */
public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<ServerGamePacketListenerImpl> {
    public static ServerboundMoveVehiclePacket fromEntity(Entity vehicle) {
        return new ServerboundMoveVehiclePacket(vehicle.position(), vehicle.getYRot(), vehicle.getXRot(), vehicle.onGround());
    }

    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleMoveVehicle(this);
    }
}

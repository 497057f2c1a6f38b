/*
 * Plays one looping sound per vehicle, picked from its kind at construction: freewheel for a
 * bicycle, the truck engine for a truck, and the small engine otherwise. It starts at the
 * vehicle's position with volume 0. Each tick moves it to the vehicle and sets volume and pitch
 * from VehicleSoundRules, until the vehicle is removed and the sound stops itself.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.DtcVehicles;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/** Looping sound that follows the vehicle until it is removed; volume and pitch follow its speed each
 * tick. It may start silent (see {@link #canStartSilent}) and become audible later. */
public class VehicleSound extends AbstractTickableSoundInstance {
    private final DtcVehicle vehicle;

    public VehicleSound(DtcVehicle vehicle) {
        super(vehicle.kind() == VehicleKind.BICYCLE
                        ? DtcVehicles.FREEWHEEL.get()
                        : vehicle.kind() == VehicleKind.TRUCK
                                ? DtcVehicles.ENGINE_TRUCK.get()
                                : DtcVehicles.ENGINE_SMALL.get(),
                SoundSource.NEUTRAL,
                SoundInstance.createUnseededRandom());
        this.vehicle = vehicle;
        this.looping = true;
        this.delay = 0;
        // Starts inaudible; the first tick sets the real volume.
        this.volume = 0F;
        this.x = vehicle.getX();
        this.y = vehicle.getY();
        this.z = vehicle.getZ();
    }

    @Override
    public boolean canPlaySound() {
        // A silent vehicle keeps this sound from playing.
        return !vehicle.isSilent();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        // Returning here leaves position, volume and pitch as they were when the vehicle was
        // removed.
        if (vehicle.isRemoved()) {
            stop();
            return;
        }
        this.x = vehicle.getX();
        this.y = vehicle.getY();
        this.z = vehicle.getZ();
        // A controlling passenger is always needed. Motorized kinds also need fuel and health
        // above zero, so a drained or wrecked engine goes quiet, while unpowered kinds ignore
        // both.
        boolean driven = vehicle.getControllingPassenger() != null
                && (!vehicle.kind().motorized() || vehicle.getFuel() > 0f && vehicle.getHealth() > 0f);
        this.volume = VehicleSoundRules.volume(vehicle.kind(), driven, vehicle.visualSpeed);
        this.pitch = VehicleSoundRules.pitch(vehicle.kind(), vehicle.visualSpeed);
    }
}

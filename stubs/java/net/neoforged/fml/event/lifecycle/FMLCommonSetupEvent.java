// Stand-in for the host's FMLCommonSetupEvent, written from the project's calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod bus once registration is complete, on both sides. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}

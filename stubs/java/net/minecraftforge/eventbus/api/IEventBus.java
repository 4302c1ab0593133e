// Stand-in for Forge's IEventBus: handlers registered from objects or classes, called by the events they take.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** An instance's non-static @SubscribeEvent methods, or a Class's static ones. */
    void register(Object target);

    /** Calls every handler whose parameter type the event is an instance of. */
    void post(Event event);
}

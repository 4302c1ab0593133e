// Stand-in for Forge's event bus implementation: calls each registered @SubscribeEvent method that takes the event.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    private record Handler(Object target, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Modifier.isStatic(method.getModifiers()) == statics) {
                method.setAccessible(true);
                handlers.add(new Handler(statics ? null : target, method));
            }
        }
    }

    /**
     * Handlers run in registration order, with no priorities, cancellation or generic filtering,
     * and post returns nothing; Forge's bus orders handlers by EventPriority and reports
     * cancellation.
     */
    @Override
    public void post(Event event) {
        List<Handler> current;
        synchronized (this) {
            current = List.copyOf(handlers);
        }
        for (Handler handler : current) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.target(), event);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException runtime ? runtime
                        : new RuntimeException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}

/*
 * Stand-in for Forge's event bus: listeners added with addListener, and static @SubscribeEvent
 * methods of registered classes, get each posted event of their parameter type.
 */
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Every posted event reaches this wrapper, and any ClassCastException is dropped,
        // including one thrown inside the listener, whereas Forge works out the listener's event
        // type and delivers only matching events.
        listeners.add(event -> {
            try {
                ((Consumer<Event>) (Consumer<?>) listener).accept(event);
            } catch (ClassCastException ignored) {
                // The listener takes another event type.
            }
        });
    }

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                method.setAccessible(true);
                listeners.add(event -> {
                    if (type.isInstance(event)) {
                        try {
                            method.invoke(null, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Event handler failed: " + method, e);
                        }
                    }
                });
            }
        }
    }

    public void post(Event event) {
        for (Consumer<Event> listener : listeners) {
            listener.accept(event);
        }
    }
}

// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Keeps the @EventHandler methods of registered listeners and calls those whose event type matches. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** A handler that throws is logged and the others still run. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}

/*
 * Builds binary payloads for a client-side display mod and sends them to players over named
 * plugin-message channels. The payloads cover on-screen texts, timers, missions, kill-feed entries
 * and variables. The constructor registers every channel in CHANNELS in both directions. Each send
 * method serializes its fields into a DataOutputStream over a ByteArrayOutputStream and hands the
 * bytes to sendPluginMessage, which skips offline players. Strings go out as a VarIntWriter length
 * prefix plus UTF-8 bytes, so the field order and types on each channel form a wire format the
 * client must read back identically. Only the text methods update the shared activeTexts map.
 */
package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.ColorUtil;
import com.talmevan.displayerplugin.utils.DisplayerConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Besides sending, the instance is registered as the incoming listener on every channel.
 * sendMissionSync additionally requires the Plugin given to the constructor to be the Main
 * instance.
 */
public class PacketManager implements PluginMessageListener {
    private final Plugin plugin;

    // MAPA DE TEXTOS ACTIVOS POR JUGADOR
    private final Map<UUID, Set<String>> activeTexts = new ConcurrentHashMap<>();

    /**
     * Every channel string used by a send method below appears in this list, so the constructor
     * registers it as outgoing before any send. A new packet type needs its channel added here as
     * well. List.of makes the list immutable.
     */
    private final List<String> CHANNELS = List.of(
            "displayer:display_text",
            "displayer:remove_text",
            "displayer:timer_create",
            "displayer:timer_update",
            "displayer:timer_remove",
            "displayer:timer_sync",
            "displayer:timer_expired",
            "displayer:mission_create",
            "displayer:mission_update",
            "displayer:mission_remove",
            "displayer:mission_sync",
            "displayer:killfeed_create",
            "displayer:killfeed_remove",
            "displayer:killfeed_sync",
            "displayer:variable_update",
            "displayer:variable_remove",
            "displayer:variable_sync"
    );

    /**
     * The plugin field must be assigned before the loop, because registerChannel reads it. All 17
     * channels are then registered in both directions as soon as the object exists.
     */
    public PacketManager(Plugin plugin) {
        this.plugin = plugin;
        for (String channel : CHANNELS) {
            registerChannel(channel);
        }
    }

    // MANEJO DE ACTIVE TEXTS

    /**
     * Registra un texto activo para un jugador
     */
    private void registerActiveText(Player player, String id) {
        UUID playerId = player.getUniqueId();
        // computeIfAbsent creates the player's set atomically on first use. Adding an id that is
        // already present changes nothing, so sending "welcome" twice still leaves one tracked
        // entry.
        activeTexts.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(id);
    }

    /**
     * Elimina un texto activo específico para un jugador
     */
    private void unregisterActiveText(Player player, String id) {
        UUID playerId = player.getUniqueId();
        // A player with no entry is simply ignored, so removing an id that was never tracked has
        // no effect.
        Set<String> playerTexts = activeTexts.get(playerId);
        if (playerTexts != null) {
            playerTexts.remove(id);
            // Dropping the emptied set keeps the map free of players with nothing tracked. For
            // example, removing the only id "welcome" deletes the player's key entirely.
            if (playerTexts.isEmpty()) {
                activeTexts.remove(playerId);
            }
        }
    }

    /**
     * Elimina todos los textos activos para un jugador
     */
    private void unregisterAllActiveTexts(Player player) {
        UUID playerId = player.getUniqueId();
        // Drops the player's whole set in one step. sendRemoveTextPacket uses this when the remove
        // packet carries an empty id.
        activeTexts.remove(playerId);
    }

    /**
     * Obtiene los IDs de textos activos para un jugador
     */
    public Set<String> getActiveTextIds(Player player) {
        UUID playerId = player.getUniqueId();
        // When the player has texts, the returned set is the live set stored in the map, so
        // changes made through it alter tracking. Otherwise a new empty set is returned and
        // nothing is stored.
        return activeTexts.getOrDefault(playerId, ConcurrentHashMap.newKeySet());
    }

    /**
     * Obtiene todos los IDs de textos activos de todos los jugadores
     */
    public Set<String> getAllActiveTextIds() {
        // Builds a new set, so modifying the result does not touch activeTexts. Duplicate ids
        // across players collapse: if two players each show "welcome", the result holds a single
        // "welcome".
        Set<String> allIds = ConcurrentHashMap.newKeySet();
        for (Set<String> playerTexts : activeTexts.values()) {
            allIds.addAll(playerTexts);
        }
        return allIds;
    }

    /**
     * Limpia la lista de textos activos de un jugador
     */
    public void clearActiveTextsForPlayer(Player player) {
        // Only forgets the tracked ids on the server side. Unlike removeAllTexts, no packet is
        // sent, so the client keeps whatever it was showing.
        UUID playerId = player.getUniqueId();
        activeTexts.remove(playerId);
    }

    // MÉTODOS PRINCIPALES

    public void registerChannel(String channel) {
        // The outgoing registration is what lets player.sendPluginMessage use the channel. The
        // incoming registration routes client messages on it to onPluginMessageReceived.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel, this);
    }

    public void onDisable() {
        // Unregisters every outgoing channel this plugin holds, then forgets all tracked texts for
        // all players.
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin);
        activeTexts.clear();
    }

    /**
     * Envía un packet de texto a un jugador específico
     */
    public void sendDisplayTextPacket(Player player, String id, String text, double x, double y, double scale, boolean fade, boolean background) {
        try {
            // APLICAR COLORES Y PLACEHOLDERS AL TEXTO
            text = ColorUtil.color(player, text);

            // Payload layout: id length plus UTF-8 id, then text length plus UTF-8 text, then
            // three 8-byte doubles (x, y, scale), then two 1-byte booleans (fade, background). For
            // id "welcome" (7 bytes) the id field is its prefix plus 7 bytes. The fixed tail after
            // the text is always 24 + 2 = 26 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TEXTO
            byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
            // Lengths are counted in UTF-8 bytes, not characters. "¡" is one char but two bytes,
            // so a prefix taken from String.length() would misalign every field the client reads
            // after it.
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // ENVIAR TEXTO CON COLORES APLICADOS
            byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, textBytes.length);
            dos.write(textBytes);

            // ENVIAR COORDENADAS (Double)
            dos.writeDouble(x);
            dos.writeDouble(y);
            dos.writeDouble(scale);
            dos.writeBoolean(fade);
            dos.writeBoolean(background);

            dos.flush();
            // sendPluginMessage returns quietly for an offline player. The registration below
            // still runs in that case, because it follows the call unconditionally.
            sendPluginMessage(player, "displayer:display_text", baos.toByteArray());

            // REGISTRAR TEXTO COMO ACTIVO
            registerActiveText(player, id);

            // The %.1f format rounds the scale for the log only; the packet already carries the
            // full double.
            plugin.getLogger().info(String.format("Sent display text to %s: %s (scale:%.1f, fade:%b, bg:%b)",
                    player.getName(), text, scale, fade, background));
        } catch (IOException e) {
            // Only IOException is caught here. A null id makes getBytes throw
            // NullPointerException, which reaches the caller before anything is sent or
            // registered.
            plugin.getLogger().warning("Failed to create display text packet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Envía un packet para eliminar textos de un jugador
     */
    public void sendRemoveTextPacket(Player player, String id) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TEXTO (vacío para eliminar todos)
            byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
            // An empty id is encoded as a zero length prefix followed by no bytes. This is the
            // remove-all form used by removeAllTexts and removeAllTextsFromAll.
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            dos.flush();
            sendPluginMessage(player, "displayer:remove_text", baos.toByteArray());

            // ACTUALIZAR LISTA DE TEXTOS ACTIVOS
            if (id.isEmpty()) {
                // Tracking mirrors the packet. An empty id drops the player's whole set; any other
                // id removes only that entry.
                unregisterAllActiveTexts(player);
                plugin.getLogger().info("Sent remove all texts to " + player.getName());
            } else {
                unregisterActiveText(player, id);
                plugin.getLogger().info("Sent remove text '" + id + "' to " + player.getName());
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create remove text packet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendPluginMessage(Player player, String channel, byte[] message) {
        // Every packet passes through here, so this is the single place that skips offline
        // players. Callers that check isOnline themselves only avoid building the payload and
        // writing their success log.
        if (!player.isOnline()) {
            plugin.getLogger().warning("Attempted to send message to offline player: " + player.getName());
            return;
        }

        try {
            // Any exception from the platform send is logged and swallowed. Callers therefore
            // cannot distinguish a failed send from a successful one.
            player.sendPluginMessage(plugin, channel, message);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send plugin message to " + player.getName() + ": " + e.getMessage());
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Los mensajes entrantes se ignoran
        for (String targetChannel : CHANNELS) {
            // Incoming messages are not processed. The method returns with no effect whether or
            // not the channel is one of CHANNELS.
            if (channel.equals(targetChannel)) {
                return;
            }
        }
    }

    // MÉTODOS DE CONVENIENCIA

    public void displayText(Player player, String id, String text, double x, double y, double scale, boolean fade, boolean background) {
        // Delegates directly to sendDisplayTextPacket, giving the shorter overloads below one
        // full-argument target.
        sendDisplayTextPacket(player, id, text, x, y, scale, fade, background);
    }
    /**
     * Método de conveniencia con scale por defecto
     */
    public void displayText(Player player, String id, String text, double x, double y) {
        // Fills in DisplayerConstants.DEFAULT_TEXT_SCALE, with fade and background both true.
        displayText(player, id, text, x, y, DisplayerConstants.DEFAULT_TEXT_SCALE, true, true);
    }
    public void displayText(Player player, String id, String text, double x, double y, double scale) {
        // Uses the caller's scale with the same defaults as the shorter overload: fade true,
        // background true.
        displayText(player, id, text, x, y, scale, true, true);
    }

    /**
     * Muestra texto a todos los jugadores online
     */
    public void displayTextToAll(String id, String text, double x, double y, double scale, boolean fade, boolean background) {
        int sentCount = 0;
        // Each online player gets its own packet, with text processed for that player and the id
        // tracked in that player's set.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                sendDisplayTextPacket(player, id, text, x, y, scale, fade, background);
                // The count reflects players handed to sendDisplayTextPacket, not confirmed
                // deliveries, since send failures are only logged.
                sentCount++;
            }
        }
        // This summary logs the raw text argument. The per-player logs inside
        // sendDisplayTextPacket show the processed version.
        plugin.getLogger().info(String.format("Sent text to %d players: %s", sentCount, text));
    }

    /**
     * Muestra texto a todos los jugadores online con scale por defecto
     */
    public void displayTextToAll(String id, String text, double x, double y) {
        // Applies the default scale with fade and background both true, matching the per-player
        // overload.
        displayTextToAll(id, text, x, y, DisplayerConstants.DEFAULT_TEXT_SCALE, true, true);
    }

    /**
     * Elimina un texto específico de un jugador
     */
    public void removeText(Player player, String id) {
        // Follows the same id convention as sendRemoveTextPacket: passing "" removes all of the
        // player's texts, not a text with an empty id.
        sendRemoveTextPacket(player, id);
    }

    /**
     * Elimina todos los textos de un jugador
     */
    public void removeAllTexts(Player player) {
        // Relies on the empty-id convention, which also clears the player's whole tracked set.
        sendRemoveTextPacket(player, "");
    }

    /**
     * Elimina un texto específico de todos los jugadores
     */
    public void removeTextFromAll(String id) {
        int removedCount = 0;
        // Sends one remove packet per online player. With id "" this behaves exactly like
        // removeAllTextsFromAll.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                sendRemoveTextPacket(player, id);
                removedCount++;
            }
        }
        plugin.getLogger().info(String.format("Removed text '%s' from %d players", id, removedCount));
    }

    /**
     * Elimina todos los textos de todos los jugadores
     */
    public void removeAllTextsFromAll() {
        int removedCount = 0;
        // Each player receives the empty-id packet, and each player's tracked set is dropped as a
        // result.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                sendRemoveTextPacket(player, "");
                removedCount++;
            }
        }
        plugin.getLogger().info(String.format("Removed all texts from %d players", removedCount));
    }

    // MÉTODOS DE EJEMPLO/UTILIDAD

    /**
     * Muestra un mensaje de bienvenida al jugador
     */
    public void showWelcomeTitle(Player player) {
        // Checking first avoids tracking "welcome" and "subtitle" for an offline player.
        // Registration in sendDisplayTextPacket runs even when the send itself is skipped.
        if (!player.isOnline()) {
            plugin.getLogger().warning("Attempted to show welcome title to offline player: " + player.getName());
            return;
        }

        // Sent at x=50, y=20 with scale 2.0 through the six-argument overload, so fade and
        // background are both true.
        displayText(player, "welcome", "&6¡Bienvenido a &eDisplayer&6!", 50, 20, 2.0);
        // Sent 15 units lower at y=35 with scale 1.2. Background is false here, unlike the title
        // above.
        displayText(player, "subtitle", "&7Usa &f/dp help &7para ver comandos del servidor", 50, 35, 1.2, true, false);
    }

    /**
     * Muestra una notificación
     */
    public void showNotification(Player player, String message, String type) {
        if (!player.isOnline()) {
            plugin.getLogger().warning("Attempted to show notification to offline player: " + player.getName());
            return;
        }

        // toLowerCase makes the match case-insensitive, so "ERROR" and "error" both select "&c".
        // An unknown type falls back to "&f", and a null type throws NullPointerException.
        String color = switch (type.toLowerCase()) {
            case "success" -> "&a";
            case "error" -> "&c";
            case "warning" -> "&e";
            case "info" -> "&b";
            default -> "&f";
        };

        // The color code is prefixed before ColorUtil processing: type "success" with message
        // "Saved" sends "&aSaved" through color(). Every notification reuses the id
        // "notification", so the tracked set holds at most one such entry per player.
        displayText(player, "notification", color + message, 50, 80, 1.5);
    }

    // TIMER PACKETS

    /**
     * Envía un packet para crear/mostrar un timer
     */
    public void sendTimerCreate(Player player, TimerData timer) {
        try {
            // Payload layout: id and message strings, endTime then startTime as 8-byte longs, then
            // x, y and scale as 8-byte doubles. After those come the style and color strings and a
            // visibility boolean, so the numeric part is 16 + 24 + 1 bytes. sendTimerSync repeats
            // exactly this block per timer, so the two methods must change together.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TIMER
            byte[] idBytes = timer.getId().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // ENVIAR MENSAJE
            byte[] messageBytes = timer.getMessage().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, messageBytes.length);
            dos.write(messageBytes);

            // ENVIAR TIEMPO DE FINALIZACIÓN (en milisegundos)
            dos.writeLong(timer.getEndTime());

            // ENVIAR TIEMPO DE INICIO (en milisegundos)
            dos.writeLong(timer.getStartTime());

            // ENVIAR COORDENADAS
            dos.writeDouble(timer.getX());
            dos.writeDouble(timer.getY());

            // ENVIAR PROPIEDADES VISUALES
            dos.writeDouble(timer.getScale());

            // ENVIAR ESTILO
            byte[] styleBytes = timer.getStyle().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, styleBytes.length);
            dos.write(styleBytes);

            // ENVIAR COLOR
            byte[] colorBytes = timer.getColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, colorBytes.length);
            dos.write(colorBytes);

            // ENVIAR ESTADO DE VISIBILIDAD
            dos.writeBoolean(timer.isVisible());

            dos.flush();
            // Timer ids are not recorded in activeTexts; that map covers only display_text ids.
            sendPluginMessage(player, "displayer:timer_create", baos.toByteArray());

            plugin.getLogger().info(String.format("[Timer] Created timer '%s' for %s (%dms)",
                    timer.getId(), player.getName(), timer.getTotalDuration()));

        } catch (IOException e) {
            // Only the exception message is logged here; unlike the text methods, no stack trace
            // is printed.
            plugin.getLogger().warning("Failed to create timer packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para actualizar un timer existente
     */
    public void sendTimerUpdate(Player player, String timerId, long endTime, boolean paused) {
        try {
            // Carries only the id, the new end time (8 bytes) and the pause flag (1 byte). No
            // success log is written for this channel.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TIMER
            byte[] idBytes = timerId.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // ENVIAR NUEVO TIEMPO DE FINALIZACIÓN
            dos.writeLong(endTime);

            // ENVIAR ESTADO DE PAUSA
            dos.writeBoolean(paused);

            dos.flush();
            sendPluginMessage(player, "displayer:timer_update", baos.toByteArray());

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create timer update packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para eliminar un timer
     */
    public void sendTimerRemove(Player player, String timerId, boolean allTimers) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TIMER
            byte[] idBytes = timerId.getBytes(StandardCharsets.UTF_8);
            // The id is always written, even when allTimers is true. The flag selects removal of
            // all timers, unlike the text channel, which uses an empty id for that.
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // ENVIAR FLAG PARA TODOS LOS TIMERS
            dos.writeBoolean(allTimers);

            dos.flush();
            sendPluginMessage(player, "displayer:timer_remove", baos.toByteArray());

            if (allTimers) {
                plugin.getLogger().info("[Timer] Removed all timers for " + player.getName());
            } else {
                plugin.getLogger().info(String.format("[Timer] Removed timer '%s' for %s", timerId, player.getName()));
            }

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create timer remove packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para sincronizar todos los timers de un jugador
     */
    public void sendTimerSync(Player player, List<TimerData> timers, long serverTime) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR TIEMPO ACTUAL DEL SERVIDOR PARA SINCRONIZACIÓN
            dos.writeLong(serverTime);

            // ENVIAR NÚMERO DE TIMERS
            dos.writeInt(timers.size());

            // ENVIAR CADA TIMER
            for (TimerData timer : timers) {
                // ID
                byte[] idBytes = timer.getId().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, idBytes.length);
                dos.write(idBytes);

                // MENSAJE
                byte[] messageBytes = timer.getMessage().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, messageBytes.length);
                dos.write(messageBytes);

                // TIEMPOS
                dos.writeLong(timer.getEndTime());
                dos.writeLong(timer.getStartTime());

                // COORDENADAS Y PROPIEDADES
                dos.writeDouble(timer.getX());
                dos.writeDouble(timer.getY());
                dos.writeDouble(timer.getScale());

                // ESTILOS
                byte[] styleBytes = timer.getStyle().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, styleBytes.length);
                dos.write(styleBytes);

                byte[] colorBytes = timer.getColor().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, colorBytes.length);
                dos.write(colorBytes);

                // VISIBILIDAD
                dos.writeBoolean(timer.isVisible());
            }

            dos.flush();
            sendPluginMessage(player, "displayer:timer_sync", baos.toByteArray());

            plugin.getLogger().info(String.format("[Timer] Synced %d timers with %s", timers.size(), player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create timer sync packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet cuando un timer expira
     */
    public void sendTimerExpired(Player player, String timerId, String message, long expiredAt) {
        try {
            // Payload layout: id string, completion message string, then expiredAt as an 8-byte
            // long.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // ENVIAR ID DEL TIMER
            byte[] idBytes = timerId.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // ENVIAR MENSAJE DE FINALIZACIÓN
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, messageBytes.length);
            dos.write(messageBytes);

            // ENVIAR TIEMPO DE EXPIRACIÓN
            dos.writeLong(expiredAt);

            dos.flush();
            sendPluginMessage(player, "displayer:timer_expired", baos.toByteArray());

            plugin.getLogger().info(String.format("[Timer] Timer '%s' expired for %s", timerId, player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create timer expired packet: " + e.getMessage());
        }
    }

    // MISSION PACKETS

    /**
     * Envía un packet para crear una misión en el cliente
     */
    public void sendMissionCreate(Player player, MissionData mission) {
        // Returning early skips serialization and the success log. Without it, sendPluginMessage
        // would only warn and drop the payload.
        if (!player.isOnline()) return;

        // try-with-resources closes both streams when the block ends. The bytes are taken with
        // toByteArray inside the block, before closing.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // ID de misión
            byte[] missionIdBytes = mission.getId().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, missionIdBytes.length);
            dos.write(missionIdBytes);

            // Título
            byte[] titleBytes = mission.getTitle().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, titleBytes.length);
            dos.write(titleBytes);

            // Número de objetivos
            dos.writeInt(mission.getObjectives().size());

            // Objetivos
            for (ObjectiveData objective : mission.getObjectives()) {
                // ID del objetivo
                byte[] objIdBytes = objective.getId().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, objIdBytes.length);
                dos.write(objIdBytes);

                // Descripción
                byte[] descBytes = objective.getDescription().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, descBytes.length);
                dos.write(descBytes);

                // Estado de completado
                dos.writeBoolean(objective.isCompleted());
            }

            // Estado de visibilidad
            dos.writeBoolean(mission.isVisible());

            dos.flush();
            sendPluginMessage(player, "displayer:mission_create", baos.toByteArray());

            plugin.getLogger().info(String.format("[Mission] Mission '%s' sent to %s",
                    mission.getId(), player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create mission create packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para actualizar el estado de un objetivo
     */
    public void sendMissionUpdate(Player player, String missionId, String objectiveId, boolean completed) {
        // As with the other mission methods, an offline player causes a silent return with no
        // warning and no log.
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // ID de misión
            byte[] missionIdBytes = missionId.getBytes(StandardCharsets.UTF_8);
            // Payload layout: mission id, objective id, then one completed byte. The pair of ids
            // tells the client which objective to update.
            VarIntWriter.writeVarInt(dos, missionIdBytes.length);
            dos.write(missionIdBytes);

            // ID de objetivo
            byte[] objIdBytes = objectiveId.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, objIdBytes.length);
            dos.write(objIdBytes);

            // Estado completado
            dos.writeBoolean(completed);

            dos.flush();
            sendPluginMessage(player, "displayer:mission_update", baos.toByteArray());

            plugin.getLogger().info(String.format("[Mission] Objective '%s.%s' updated for %s",
                    missionId, objectiveId, player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create mission update packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para remover una misión del cliente
     */
    public void sendMissionRemove(Player player, String missionId, boolean removeAll) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // ID de misión
            byte[] missionIdBytes = missionId.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, missionIdBytes.length);
            dos.write(missionIdBytes);

            // Flag para remover todas
            dos.writeBoolean(removeAll);

            dos.flush();
            sendPluginMessage(player, "displayer:mission_remove", baos.toByteArray());

            // The %s slot yields either "Missions removed" or "Mission 'id' removed", depending on
            // removeAll.
            plugin.getLogger().info(String.format("[Mission] Mission%s removed for %s",
                    removeAll ? "s" : " '" + missionId + "'", player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create mission remove packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para sincronizar todas las misiones
     */
    public void sendMissionSync(Player player, List<MissionData> missions) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // Número de misiones
            dos.writeInt(missions.size());

            // Cada misión
            for (MissionData mission : missions) {
                // ID de misión
                byte[] missionIdBytes = mission.getId().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, missionIdBytes.length);
                dos.write(missionIdBytes);

                // Título
                byte[] titleBytes = mission.getTitle().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, titleBytes.length);
                dos.write(titleBytes);

                // Número de objetivos
                dos.writeInt(mission.getObjectives().size());

                // Objetivos
                for (ObjectiveData objective : mission.getObjectives()) {
                    // ID del objetivo
                    byte[] objIdBytes = objective.getId().getBytes(StandardCharsets.UTF_8);
                    VarIntWriter.writeVarInt(dos, objIdBytes.length);
                    dos.write(objIdBytes);

                    // Descripción
                    byte[] descBytes = objective.getDescription().getBytes(StandardCharsets.UTF_8);
                    VarIntWriter.writeVarInt(dos, descBytes.length);
                    dos.write(descBytes);

                    // Estado de completado
                    dos.writeBoolean(objective.isCompleted());
                }

                // Estado de visibilidad
                dos.writeBoolean(mission.isVisible());
            }

            // DATOS DE CONFIGURACIÓN
            MissionManager missionManager = ((Main) plugin).getMissionManager();

            // Estado habilitado
            dos.writeBoolean(missionManager.isEnabled());

            // Posición
            byte[] positionBytes = missionManager.getPosition().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, positionBytes.length);
            dos.write(positionBytes);

            // Offsets X e Y
            dos.writeInt(missionManager.getXOffset());
            dos.writeInt(missionManager.getYOffset());

            // Ancho máximo
            dos.writeInt(missionManager.getMaxWidth());

            // Color de fondo
            byte[] bgColorBytes = missionManager.getBackgroundColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, bgColorBytes.length);
            dos.write(bgColorBytes);

            // Color del título
            byte[] titleColorBytes = missionManager.getTitleColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, titleColorBytes.length);
            dos.write(titleColorBytes);

            // Color del objetivo
            byte[] objColorBytes = missionManager.getObjectiveColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, objColorBytes.length);
            dos.write(objColorBytes);

            // Color completado
            byte[] compColorBytes = missionManager.getCompletedColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, compColorBytes.length);
            dos.write(compColorBytes);

            // Sombra
            dos.writeBoolean(missionManager.hasShadow());

            // Escala
            dos.writeFloat(missionManager.getScale());

            dos.flush();
            sendPluginMessage(player, "displayer:mission_sync", baos.toByteArray());

            plugin.getLogger().info(String.format("[Mission] %d missions synced with %s",
                    missions.size(), player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create mission sync packet: " + e.getMessage());
        }
    }

    // KILL FEED PACKETS

    /**
     * Envía un packet para crear una entrada de kill feed
     */
    public void sendKillFeedCreate(Player player, KillFeedData killData) {
        if (!player.isOnline()) return;

        // Payload layout: id, killer, victim, weapon name and weapon icon strings, then the
        // timestamp as an 8-byte long and the kill type string. Next come x, y and scale as
        // doubles, the style and color strings, and the duration in seconds as a 4-byte int.
        // sendKillFeedSync repeats this block per entry.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // ID del kill
            byte[] idBytes = killData.getId().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // Nombre del killer
            byte[] killerBytes = killData.getKillerName().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, killerBytes.length);
            dos.write(killerBytes);

            // Nombre de la víctima
            byte[] victimBytes = killData.getVictimName().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, victimBytes.length);
            dos.write(victimBytes);

            // Nombre del arma
            byte[] weaponBytes = killData.getWeaponName().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, weaponBytes.length);
            dos.write(weaponBytes);

            // Icono del arma
            byte[] iconBytes = killData.getWeaponIcon().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, iconBytes.length);
            dos.write(iconBytes);

            // Tiempo del kill
            dos.writeLong(killData.getTimestamp());

            // Tipo de kill
            byte[] typeBytes = killData.getKillType().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, typeBytes.length);
            dos.write(typeBytes);

            // Coordenadas
            dos.writeDouble(killData.getX());
            dos.writeDouble(killData.getY());
            dos.writeDouble(killData.getScale());

            // Estilo visual
            byte[] styleBytes = killData.getStyle().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, styleBytes.length);
            dos.write(styleBytes);

            byte[] colorBytes = killData.getColor().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, colorBytes.length);
            dos.write(colorBytes);

            // Duración en segundos
            dos.writeInt(killData.getDurationSeconds());

            dos.flush();
            sendPluginMessage(player, "displayer:killfeed_create", baos.toByteArray());

            // getFormattedMessage is used only for this log line; it is not part of the packet.
            plugin.getLogger().info(String.format("[KillFeed] Entry '%s' sent to %s: %s",
                    killData.getId(), player.getName(), killData.getFormattedMessage()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create killfeed create packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para eliminar una entrada de kill feed
     */
    public void sendKillFeedRemove(Player player, String entryId, boolean removeAll) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // ID de entrada
            byte[] idBytes = entryId.getBytes(StandardCharsets.UTF_8);
            // The id is always written, and the boolean that follows selects removal of all
            // entries.
            VarIntWriter.writeVarInt(dos, idBytes.length);
            dos.write(idBytes);

            // Flag para remover todas
            dos.writeBoolean(removeAll);

            dos.flush();
            sendPluginMessage(player, "displayer:killfeed_remove", baos.toByteArray());

            plugin.getLogger().info(String.format("[KillFeed] Entry%s removed for %s",
                    removeAll ? "s" : " '" + entryId + "'", player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create killfeed remove packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para sincronizar todas las entradas del kill feed
     */
    public void sendKillFeedSync(Player player, List<KillFeedData> entries) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // Número de entradas
            VarIntWriter.writeVarInt(dos, entries.size());

            // Cada entrada
            for (KillFeedData entry : entries) {
                // ID
                byte[] idBytes = entry.getId().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, idBytes.length);
                dos.write(idBytes);

                // Nombre del killer
                byte[] killerBytes = entry.getKillerName().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, killerBytes.length);
                dos.write(killerBytes);

                // Nombre de la víctima
                byte[] victimBytes = entry.getVictimName().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, victimBytes.length);
                dos.write(victimBytes);

                // Nombre del arma
                byte[] weaponBytes = entry.getWeaponName().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, weaponBytes.length);
                dos.write(weaponBytes);

                // Icono del arma
                byte[] iconBytes = entry.getWeaponIcon().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, iconBytes.length);
                dos.write(iconBytes);

                // Tiempo del kill
                dos.writeLong(entry.getTimestamp());

                // Tipo de kill
                byte[] typeBytes = entry.getKillType().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, typeBytes.length);
                dos.write(typeBytes);

                // Coordenadas
                dos.writeDouble(entry.getX());
                dos.writeDouble(entry.getY());
                dos.writeDouble(entry.getScale());

                // Estilo visual
                byte[] styleBytes = entry.getStyle().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, styleBytes.length);
                dos.write(styleBytes);

                byte[] colorBytes = entry.getColor().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, colorBytes.length);
                dos.write(colorBytes);

                // Duración en segundos
                dos.writeInt(entry.getDurationSeconds());
            }

            dos.flush();
            sendPluginMessage(player, "displayer:killfeed_sync", baos.toByteArray());

            plugin.getLogger().info(String.format("[KillFeed] %d entries synced with %s",
                    entries.size(), player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create killfeed sync packet: " + e.getMessage());
        }
    }

    // VARIABLE PACKETS

    /**
     * Envía un packet para actualizar una variable en el cliente
     */
    public void sendVariableUpdate(Player player, VariableData variable) {
        if (!player.isOnline()) return;

        // Payload layout: name and value strings, then scope, owner and type strings, then
        // lastModified as an 8-byte long.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // Nombre
            byte[] nameBytes = variable.getName().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, nameBytes.length);
            dos.write(nameBytes);

            // Valor
            byte[] valueBytes = variable.getValue().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, valueBytes.length);
            dos.write(valueBytes);

            // Ámbito
            byte[] scopeBytes = variable.getScope().name().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, scopeBytes.length);
            dos.write(scopeBytes);

            // Dueño (vacío si no tiene)
            String owner = variable.getOwner() != null ? variable.getOwner() : "";
            byte[] ownerBytes = owner.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, ownerBytes.length);
            dos.write(ownerBytes);

            // Tipo
            byte[] typeBytes = variable.getType().name().getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, typeBytes.length);
            dos.write(typeBytes);

            // Última modificación
            dos.writeLong(variable.getLastModified());

            dos.flush();
            sendPluginMessage(player, "displayer:variable_update", baos.toByteArray());

            // The variable name appears twice in this message: once before "for" and again before
            // "=".
            plugin.getLogger().info(String.format("[Variable] Updated %s for %s: %s = %s",
                    variable.getName(), player.getName(), variable.getName(), variable.getValue()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create variable update packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para eliminar una variable del cliente
     */
    public void sendVariableRemoval(Player player, String variableKey) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // Clave de la variable
            byte[] keyBytes = variableKey.getBytes(StandardCharsets.UTF_8);
            // Only the key is sent, as a single length-prefixed string. What the key is matched
            // against is left to the receiver.
            VarIntWriter.writeVarInt(dos, keyBytes.length);
            dos.write(keyBytes);

            dos.flush();
            sendPluginMessage(player, "displayer:variable_remove", baos.toByteArray());

            plugin.getLogger().info(String.format("[Variable] Removed %s for %s", variableKey, player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create variable removal packet: " + e.getMessage());
        }
    }

    /**
     * Envía un packet para sincronizar todas las variables
     */
    public void sendVariableSync(Player player, List<VariableData> variables) {
        if (!player.isOnline()) return;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // Número de variables
            dos.writeInt(variables.size());

            // Cada variable
            for (VariableData variable : variables) {
                // Nombre
                byte[] nameBytes = variable.getName().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, nameBytes.length);
                dos.write(nameBytes);

                // Valor
                byte[] valueBytes = variable.getValue().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, valueBytes.length);
                dos.write(valueBytes);

                // Ámbito
                byte[] scopeBytes = variable.getScope().name().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, scopeBytes.length);
                dos.write(scopeBytes);

                // Dueño (vacío si no tiene)
                String owner = variable.getOwner() != null ? variable.getOwner() : "";
                byte[] ownerBytes = owner.getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, ownerBytes.length);
                dos.write(ownerBytes);

                // Tipo
                byte[] typeBytes = variable.getType().name().getBytes(StandardCharsets.UTF_8);
                VarIntWriter.writeVarInt(dos, typeBytes.length);
                dos.write(typeBytes);

                // Última modificación
                dos.writeLong(variable.getLastModified());
            }

            dos.flush();
            sendPluginMessage(player, "displayer:variable_sync", baos.toByteArray());

            plugin.getLogger().info(String.format("[Variable] Synced %d variables with %s",
                    variables.size(), player.getName()));

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create variable sync packet: " + e.getMessage());
        }
    }

    /**
     * Envía una variable global de texto a todos los jugadores online
     */
    public void sendGlobalVariableUpdate(String name, String value) {
        // One VariableData is built and reused for every recipient. It is persistent and not
        // read-only, with GLOBAL scope, a null owner (sent as "") and TEXT type.
        VariableLimitations tempLimitations = VariableLimitations.builder().persistent(true).readOnly(false).build();
        VariableData tempVariable = new VariableData(name, value, VariableScope.GLOBAL, null, VariableType.TEXT,
                tempLimitations);
        // There is no isOnline check here because sendVariableUpdate performs it for each player.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            sendVariableUpdate(player, tempVariable);
        }
    }

    /**
     * Envía una variable de texto de jugador a ese jugador si está online
     */
    public void sendPlayerVariableUpdate(String name, String value, String playerName) {
        VariableLimitations tempLimitations = VariableLimitations.builder().persistent(true).readOnly(false).build();
        // The player's name becomes the owner, so the owner field carries that name, with PLAYER
        // scope and TEXT type.
        VariableData tempVariable = new VariableData(name, value, VariableScope.PLAYER, playerName, VariableType.TEXT,
                tempLimitations);
        // getPlayer returns null when no matching player is found. In that case nothing is sent
        // and the built variable is discarded.
        Player player = plugin.getServer().getPlayer(playerName);
        if (player != null && player.isOnline()) {
            sendVariableUpdate(player, tempVariable);
        }
    }

}

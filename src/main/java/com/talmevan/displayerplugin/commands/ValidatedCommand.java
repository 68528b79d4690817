package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.LoggerUtil;
import com.talmevan.displayerplugin.utils.ValidationUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Comando base que integra el sistema de validación
 * Extiende CommandBase con validación centralizada
 */
public abstract class ValidatedCommand extends CommandBase {
    
    /**
     * Subclasses implement executeValidated instead of onCommand, so every command runs inside the
     * exception guard below.
     */
    public ValidatedCommand(Main plugin) {
        super(plugin);
    }
    
    /**
     * Any Exception thrown by a subcommand is caught here, including a ClassCastException from the
     * typed results below. Errors that are not Exceptions still propagate.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, 
                           String label, String[] args) {
        try {
            // Ejecutar comando; cualquier excepción se registra y se informa al remitente
            return executeValidated(sender, command, label, args);
        } catch (Exception e) {
            // The label, the exception message and the exception itself go to the log. The sender
            // only sees the generic text.
            LoggerUtil.error("Error executing command {}: {}", label, e.getMessage(), e);
            sender.sendMessage("§cError interno del servidor. Contacta a un administrador.");
            // Returning true stops Bukkit from also printing the usage string after the error
            // message.
            return true;
        }
    }
    
    /**
     * Método abstracto para ejecutar comandos con validación
     * @param sender Remitente del comando
     * @param command Comando ejecutado
     * @param label Alias usado
     * @param args Argumentos del comando
     * @return true si el comando fue manejado correctamente
     */
    protected abstract boolean executeValidated(CommandSender sender, Command command, 
                                             String label, String[] args);
    
    /**
     * Validar si el sender es un jugador y obtenerlo
     * @param sender Remitente del comando
     * @param commandName Nombre del comando para mensajes de error
     * @return Resultado de validación con el jugador si es válido
     */
    protected ValidationUtil.ValidationResult validatePlayer(CommandSender sender, String commandName) {
        return ValidationUtil.validatePlayerSender(sender, commandName);
    }
    
    /**
     * Validar ID con mensajes de error amigables
     * @param id ID a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return ID validado o null si hay error
     */
    protected String validateId(String id, String fieldName, CommandSender sender) {
        // This helper and the ones after it share one contract. On failure they have already sent
        // the error to the sender and return null, so the caller only needs to stop. On success
        // the caller should use the returned value rather than the raw input.
        ValidationUtil.ValidationResult result = ValidationUtil.validateId(id, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        // getValue assumes ValidationUtil stores a String for this check. A mismatch throws inside
        // onCommand and ends up as the generic error.
        return result.getValue();
    }
    
    /**
     * Validar coordenada con mensajes de error amigables
     * @param coordinate Coordenada a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Coordenada validada o null si hay error
     */
    protected Double validateCoordinate(double coordinate, String fieldName, CommandSender sender) {
        // Takes a primitive but returns a boxed Double, so that null can signal failure.
        ValidationUtil.ValidationResult result = ValidationUtil.validateCoordinate(coordinate, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Validar escala con mensajes de error amigables
     * @param scale Escala a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Escala validada o null si hay error
     */
    protected Double validateScale(double scale, String fieldName, CommandSender sender) {
        ValidationUtil.ValidationResult result = ValidationUtil.validateScale(scale, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Validar color con mensajes de error amigables
     * @param color Color a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Color validado o null si hay error
     */
    protected String validateHexColor(String color, String fieldName, CommandSender sender) {
        ValidationUtil.ValidationResult result = ValidationUtil.validateHexColor(color, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Validar duración con mensajes de error amigables
     * @param duration Duración a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Duración validada o null si hay error
     */
    protected String validateDuration(String duration, String fieldName, CommandSender sender) {
        ValidationUtil.ValidationResult result = ValidationUtil.validateDuration(duration, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Validar texto con mensajes de error amigables
     * @param text Texto a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Texto validado o null si hay error
     */
    protected String validateText(String text, String fieldName, CommandSender sender) {
        ValidationUtil.ValidationResult result = ValidationUtil.validateText(text, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Validar boolean con mensajes de error amigables
     * @param value Valor a validar
     * @param fieldName Nombre del campo para mensajes de error
     * @param sender Remitente para enviar mensaje de error
     * @return Boolean validado o null si hay error
     */
    protected Boolean validateBoolean(String value, String fieldName, CommandSender sender) {
        // Null means invalid input and is distinct from a valid false. Callers must check for null
        // before unboxing.
        ValidationUtil.ValidationResult result = ValidationUtil.validateBoolean(value, fieldName);
        if (!result.isValid()) {
            result.sendError(sender);
            return null;
        }
        return result.getValue();
    }
    
    /**
     * Verificar permiso con mensaje de error
     * @param sender Remitente del comando
     * @param permission Permiso requerido
     * @return true si tiene el permiso, false si no
     */
    protected boolean hasPermission(CommandSender sender, String permission) {
        // Sends the denial message itself. Callers should return without sending another one.
        if (!sender.hasPermission(permission)) {
            sender.sendMessage("§cNo tienes permiso para usar este comando.");
            return false;
        }
        return true;
    }
    
    /**
     * Enviar mensaje de éxito
     * @param sender Remitente
     * @param message Mensaje
     */
    protected void sendSuccess(CommandSender sender, String message) {
        // §a is Minecraft's green formatting code, prefixed to the whole message.
        sender.sendMessage("§a" + message);
    }
    
    /**
     * Enviar mensaje informativo
     * @param sender Remitente
     * @param message Mensaje
     */
    protected void sendInfo(CommandSender sender, String message) {
        // §e is Minecraft's yellow formatting code.
        sender.sendMessage("§e" + message);
    }
}

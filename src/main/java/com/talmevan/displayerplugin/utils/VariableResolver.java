/*
 * Expands brace-delimited placeholders in text by looking each name up in a fixed order: the
 * player's stored variable, then a global stored variable, then built-in facts read from the
 * Bukkit Player, then server-level built-ins. resolveVariables scans the text and hands each name
 * to resolveVariable. isVariableAvailable and getVariableInfo repeat the same lookup order, so all
 * three agree on which scope wins. A name nothing resolves is written back with its braces. The
 * VariableManager is fetched from the plugin once at construction, so the plugin must have created
 * it before this object.
 */
package com.talmevan.displayerplugin.utils;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.managers.VariableData;
import com.talmevan.displayerplugin.managers.VariableLimitations;
import com.talmevan.displayerplugin.managers.VariableManager;
import com.talmevan.displayerplugin.managers.VariableScope;
import com.talmevan.displayerplugin.managers.VariableType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class VariableResolver {
    
    /**
     * Captures everything between a "{" and the next "}", with at least one character, so "{}" is
     * never matched; for "{a{b}}" the captured name is "a{b" and the final "}" stays literal.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{([^}]+)\\}");
    private final Main plugin;
    private final VariableManager variableManager;
    private final Map<String, String> serverVariableCache;
    private long lastServerCacheUpdate = 0;
    private static final long SERVER_CACHE_DURATION = 5000; // 5 segundos
    
    public VariableResolver(Main plugin) {
        this.plugin = plugin;
        this.variableManager = plugin.getVariableManager();
        this.serverVariableCache = new ConcurrentHashMap<>();
    }
    
    public String resolveVariables(String text, Player player) {
        // Text without any "{" cannot hold a placeholder, so it is returned unchanged (null
        // included) without building a matcher.
        if (text == null || !text.contains("{")) {
            return text;
        }
        
        StringBuilder result = new StringBuilder();
        Matcher matcher = VARIABLE_PATTERN.matcher(text);
        
        while (matcher.find()) {
            String variableName = matcher.group(1);
            // The resolved value goes through quoteReplacement below, so a value containing "$" or
            // "\" is inserted literally instead of being read as a group reference.
            String replacement = resolveVariable(variableName, player);
            // Each match is replaced where it stands, so "{coins}/{coins}" resolves both in turn.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // appendTail copies whatever follows the last match; without it "{coins} left" would lose
        // " left".
        matcher.appendTail(result);
        
        return result.toString();
    }
    
    /**
     * Returns the first non-null hit in precedence order, so a player variable named "coins"
     * shadows a global "coins". Stored variables are looked up by the name as given, while
     * built-in names are lowercased first, so "{PLAYER_NAME}" still resolves. With a null player,
     * only the global and server lookups run.
     */
    public String resolveVariable(String variableName, Player player) {
        // Prioridade 1: Variáveis do jogador (se especificado)
        if (player != null) {
            VariableData playerVariable = variableManager.getPlayerVariable(variableName, player.getName());
            if (playerVariable != null) {
                return playerVariable.getDisplayValue();
            }
        }
        
        // Prioridade 2: Variáveis globais
        VariableData globalVariable = variableManager.getGlobalVariable(variableName);
        if (globalVariable != null) {
            return globalVariable.getDisplayValue();
        }
        
        // Prioridade 3: Variáveis de sistema (jogador e servidor)
        if (player != null) {
            String playerServerVar = resolvePlayerSystemVariable(variableName, player);
            if (playerServerVar != null) {
                return playerServerVar;
            }
        }
        
        String serverMCVar = resolveServerSystemVariable(variableName);
        if (serverMCVar != null) {
            return serverMCVar;
        }
        
        // Se não encontrou, retorna a variável entre chaves
        return "{" + variableName + "}";
    }
    
    private String resolvePlayerSystemVariable(String variableName, Player player) {
        // Lowercasing makes the built-in names case-insensitive; an unknown name hits default and
        // yields null, so the caller keeps looking.
        switch (variableName.toLowerCase()) {
            case "player_name":
                return player.getName();
            case "player_display_name":
                return player.getDisplayName();
            case "player_uuid":
                return player.getUniqueId().toString();
            case "player_world":
                return player.getWorld().getName();
            case "player_gamemode":
                return player.getGameMode().name();
            default:
                return null;
        }
    }
    
    private String resolveServerSystemVariable(String variableName) {
        // Nenhuma variável de servidor disponível
        return null;
    }
    
    private void updateServerVariableCache() {
    }
    
    /**
     * Runs with no player, so player-scoped variables and player built-ins stay in braces in the
     * output.
     */
    public String resolveGlobalVariables(String text) {
        return resolveVariables(text, null);
    }
    
    /**
     * True whenever any "{name}" pattern remains, whether or not it could be resolved. After
     * resolveVariables, this means a name no scope knew, or a resolved value that itself contains
     * braces.
     */
    public boolean hasUnresolvedVariables(String text) {
        if (text == null) return false;
        return VARIABLE_PATTERN.matcher(text).find();
    }
    
    /**
     * Returns the names in order of appearance, duplicates included and without braces. The list
     * is empty, never null, for null or brace-free text.
     */
    public List<String> extractVariables(String text) {
        List<String> variables = new ArrayList<>();
        if (text == null || !text.contains("{")) {
            return variables;
        }
        
        Matcher matcher = VARIABLE_PATTERN.matcher(text);
        while (matcher.find()) {
            variables.add(matcher.group(1));
        }
        
        return variables;
    }
    
    /**
     * Delegates directly to resolveVariables, so both give identical results.
     */
    public String resolveVariablesAdvanced(String text, Player player) {
        return resolveVariables(text, player);
    }
    
    /**
     * Runs the same checks as resolveVariable but stops at the first scope that knows the name, so
     * true means resolveVariable would not fall back to the braced name.
     */
    public boolean isVariableAvailable(String variableName, Player player) {
        // Verifica se a variável está disponível em qualquer escopo
        if (player != null && variableManager.getPlayerVariable(variableName, player.getName()) != null) {
            return true;
        }
        
        if (variableManager.getGlobalVariable(variableName) != null) {
            return true;
        }
        
        if (player != null && resolvePlayerSystemVariable(variableName, player) != null) {
            return true;
        }
        
        return resolveServerSystemVariable(variableName) != null;
    }
    
    /**
     * Describes the variable from the winning scope: a stored player variable first, then a global
     * one, copying its metadata. A player built-in is described as read-only, non-persistent TEXT
     * in PLAYER scope, and a server built-in the same way in GLOBAL scope. Returns null when
     * nothing matches. The built-in resolver runs twice, once to test and once to fetch the value.
     */
    public VariableInfo getVariableInfo(String variableName, Player player) {
        VariableData varData = null;
        
        // Tenta encontrar a variável em qualquer escopo
        if (player != null) {
            varData = variableManager.getPlayerVariable(variableName, player.getName());
        }
        if (varData == null) {
            varData = variableManager.getGlobalVariable(variableName);
        }
        
        if (varData != null) {
            return new VariableInfo(
                varData.getName(),
                varData.getType(),
                varData.getScope(),
                varData.getValue(),
                varData.getLimitations(),
                varData.isPersistent(),
                varData.isReadOnly()
            );
        }
        
        // Verifica variáveis do sistema
        if (player != null && resolvePlayerSystemVariable(variableName, player) != null) {
            return new VariableInfo(
                variableName,
                VariableType.TEXT,
                VariableScope.PLAYER,
                resolvePlayerSystemVariable(variableName, player),
                VariableLimitations.builder().readOnly(true).build(),
                false,
                true
            );
        }
        
        if (resolveServerSystemVariable(variableName) != null) {
            return new VariableInfo(
                variableName,
                VariableType.TEXT,
                VariableScope.GLOBAL,
                resolveServerSystemVariable(variableName),
                VariableLimitations.builder().readOnly(true).build(),
                false,
                true
            );
        }
        
        return null;
    }
    
    /**
     * Immutable snapshot of a variable's metadata as built by getVariableInfo; for stored
     * variables it holds getValue rather than the display value that resolveVariable returns.
     */
    public static class VariableInfo {
        private final String name;
        private final VariableType type;
        private final VariableScope scope;
        private final String value;
        private final VariableLimitations limitations;
        private final boolean persistent;
        private final boolean readOnly;
        
        public VariableInfo(String name, VariableType type, VariableScope scope, String value, 
                           VariableLimitations limitations, boolean persistent, boolean readOnly) {
            this.name = name;
            this.type = type;
            this.scope = scope;
            this.value = value;
            this.limitations = limitations;
            this.persistent = persistent;
            this.readOnly = readOnly;
        }
        
        public String getName() { return name; }
        public VariableType getType() { return type; }
        public VariableScope getScope() { return scope; }
        public String getValue() { return value; }
        public VariableLimitations getLimitations() { return limitations; }
        public boolean isPersistent() { return persistent; }
        public boolean isReadOnly() { return readOnly; }
        
        @Override
        public String toString() {
            // Limitations and persistence are left out of this text, and getDisplayName is called
            // on type and scope, so both must be non-null here.
            return String.format("VariableInfo{name='%s', type=%s, scope=%s, value='%s', readOnly=%s}",
                name, type.getDisplayName(), scope.getDisplayName(), value, readOnly);
        }
    }
}

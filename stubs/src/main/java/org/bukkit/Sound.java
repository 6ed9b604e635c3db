// Stand-in for Bukkit's API (no registry serves it here): a few of the game's sounds under their
// legacy names, each with its key; a real server knows them all.
package org.bukkit;

import net.kyori.adventure.key.Key;

public enum Sound implements net.kyori.adventure.sound.Sound.Type {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup");

    private final Key key;

    Sound(String key) {
        this.key = Key.key(key);
    }

    @Override
    public Key key() {
        return key;
    }
}

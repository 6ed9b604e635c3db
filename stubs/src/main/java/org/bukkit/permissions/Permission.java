// Stand-in for Bukkit's API (no registry serves it here): a registered permission and its default.
package org.bukkit.permissions;

public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}

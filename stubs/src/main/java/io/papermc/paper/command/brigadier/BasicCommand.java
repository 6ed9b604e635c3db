// Stand-in for Paper's API (no registry serves it here): a command registered by label, with suggestions.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {

    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }
}

/*
 * Lists the file interactions that InteractionLoader offers, and each constant wraps one
 * FileInteraction object created when the enum is initialized. InteractionLoader.create iterates
 * values(), so this declaration order, from COPY to COMPRESS, is the order of the menu items.
 */
package com.dorrelor.explorer.file;

import com.dorrelor.explorer.file.interactions.CompressInteraction;
import com.dorrelor.explorer.file.interactions.CopyInteraction;
import com.dorrelor.explorer.file.interactions.CutInteraction;
import com.dorrelor.explorer.file.interactions.DeleteInteraction;
import com.dorrelor.explorer.file.interactions.OpenInteraction;
import com.dorrelor.explorer.file.interactions.OpenNewInteraction;
import com.dorrelor.explorer.file.interactions.PropertyInteraction;
import com.dorrelor.explorer.file.interactions.RenameInteraction;
import com.dorrelor.explorer.file.interactions.SendInteraction;
import com.dorrelor.explorer.file.interactions.ShareInteraction;

public enum Interactions
{
    COPY(new CopyInteraction()),
    CUT(new CutInteraction()),
    DELETE(new DeleteInteraction()),
    RENAME(new RenameInteraction()),
    SHARE(new ShareInteraction()),
    SEND(new SendInteraction()),
    OPEN_NEW(new OpenNewInteraction()),
    PROPERTY(new PropertyInteraction()),
    OPEN(new OpenInteraction()),
    COMPRESS(new CompressInteraction());

    /**
     * Because constants are singletons, this one instance is reused and changed by every select
     * call from every loader.
     */
    private InteractionLoader.FileInteraction interaction;

    Interactions(InteractionLoader.FileInteraction interaction)
    {
        this.interaction = interaction;
    }

    public InteractionLoader.FileInteraction getInteraction() {
        return interaction;
    }
}

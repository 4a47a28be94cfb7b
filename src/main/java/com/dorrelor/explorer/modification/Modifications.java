/*
 * Lists each file-type modification that ModificationLoader asks, and the declaration order is the
 * lookup priority. The loader's loops stop at the first match that handles an event, so TEXT is
 * asked before FONT and ARCHIVE comes last. Each constant builds its modification once, when the
 * enum is initialized. That single instance serves every item, so its context, item and
 * registrations carry over between calls.
 */
package com.dorrelor.explorer.modification;

import com.dorrelor.explorer.modification.modifications.AppModification;
import com.dorrelor.explorer.modification.modifications.ArchiveModification;
import com.dorrelor.explorer.modification.modifications.DocumentModification;
import com.dorrelor.explorer.modification.modifications.FontModification;
import com.dorrelor.explorer.modification.modifications.ImageModification;
import com.dorrelor.explorer.modification.modifications.MusicModification;
import com.dorrelor.explorer.modification.modifications.PdfModification;
import com.dorrelor.explorer.modification.modifications.PresentationModification;
import com.dorrelor.explorer.modification.modifications.TableModification;
import com.dorrelor.explorer.modification.modifications.TextModification;
import com.dorrelor.explorer.modification.modifications.VideoModification;

public enum Modifications {
    TEXT(new TextModification()),
    FONT(new FontModification()),
    VIDEO(new VideoModification()),
    MUSIC(new MusicModification()),
    IMAGE(new ImageModification()),
    APP(new AppModification()),
    DOCUMENT(new DocumentModification()),
    PRESENTATION(new PresentationModification()),
    TABLE(new TableModification()),
    PDF(new PdfModification()),
    ARCHIVE(new ArchiveModification()),
    ;

    /**
     * The one shared instance handed to every caller; it is never replaced after construction.
     */
    private ModificationLoader.Modification modification;

    Modifications(ModificationLoader.Modification modification){
        this.modification = modification;
    }

    public ModificationLoader.Modification getModification(){
        return modification;
    }
}
